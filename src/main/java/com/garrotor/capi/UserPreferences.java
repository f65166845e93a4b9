/*
 * Answers preference lookups from a copy of the map it was built with.
 */
package com.garrotor.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's preferences as the content service gives them.
 */
public class UserPreferences implements ValueSource {
    private final Map<String, String> values;

    public UserPreferences(Map<String, String> values) {
        this.values = new HashMap<String, String>(values);
    }

    @Override
    public String getValue(String key, String def) {
        // A missing key and a key mapped to null both give def.
        String value = values.get(key);
        return value == null ? def : value;
    }
}
