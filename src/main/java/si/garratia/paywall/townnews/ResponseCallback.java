/*
 * Receives the outcome of one paywall request: either an Error or the parsed result.
 */
package si.garratia.paywall.townnews;

public interface ResponseCallback {
    void onError(Error error);

    void onSuccess(Object object);
}
