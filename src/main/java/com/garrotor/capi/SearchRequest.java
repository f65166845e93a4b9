package com.garrotor.capi;

/**
 * Named in the content API's signatures only.
 */
public class SearchRequest {
}
