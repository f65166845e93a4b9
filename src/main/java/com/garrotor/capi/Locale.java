package com.garrotor.capi;

/**
 * A locale that content is requested from.
 */
public class Locale {
    private final String name;

    public Locale(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
