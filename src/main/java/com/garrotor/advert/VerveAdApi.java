package com.garrotor.advert;

/**
 * The ads API, named in the content API's signatures only.
 */
public interface VerveAdApi {
}
