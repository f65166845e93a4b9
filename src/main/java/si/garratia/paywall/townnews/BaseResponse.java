package si.garratia.paywall.townnews;

/**
 * What a request gives back: a response of its own kind, or an Error.
 */
public abstract class BaseResponse {
}
