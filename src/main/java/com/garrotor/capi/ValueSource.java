package com.garrotor.capi;

/**
 * Named string values, such as a stored row or the user's preferences.
 */
public interface ValueSource {
    String getValue(String key, String def);
}
