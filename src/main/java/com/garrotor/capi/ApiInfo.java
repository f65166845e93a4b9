/*
 * Immutable holder of the content API's registration id.
 */
package com.garrotor.capi;

/**
 * The content API's metadata.
 */
public class ApiInfo {
    private final String registrationId;

    public ApiInfo(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
