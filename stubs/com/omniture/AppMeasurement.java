/*
 * Stand-in for the analytics SDK's AppMeasurement, which no registry serves. It keeps the
 * variables the app sets; track() and trackLink() build the hit from the variables that are set,
 * keep it as the last hit and return it. Nothing is sent. Without an account or a tracking server
 * there is no hit.
 */
package com.omniture;

import android.app.Application;

import java.lang.reflect.Field;

public class AppMeasurement {
    /** The page variables of a hit, in the order the hit lists them; clearVars() clears them. */
    private static final String[] HIT_VARIABLES = {
            "pageName", "channel", "events", "hier1", "linkType", "linkName",
            "prop1", "prop2", "prop3", "prop7", "prop8", "prop20", "prop21", "prop22", "prop23", "prop24", "prop30"};

    public boolean debugTracking;
    public String account;
    public String trackingServer;
    public String trackingServerSecure;
    public String visitorID;
    public boolean ssl;
    public boolean trackOffline;
    public int offlineThrottleDelay;
    public String dc;
    public String server;

    public String pageName;
    public String channel;
    public String events;
    public String hier1;
    public String linkType;
    public String linkName;
    public String prop1;
    public String prop2;
    public String prop3;
    public String prop7;
    public String prop8;
    public String prop20;
    public String prop21;
    public String prop22;
    public String prop23;
    public String prop24;
    public String prop30;

    private String lastHit;

    public AppMeasurement(Application application) {
    }

    public void clearVars() {
        for (String name : HIT_VARIABLES) {
            set(name, null);
        }
    }

    public String track() {
        return send(null);
    }

    public String trackLink(String url, String type, String name) {
        linkType = type;
        linkName = name;
        return send(url);
    }

    public String getLastHit() {
        return lastHit;
    }

    private String send(String url) {
        if (account == null || trackingServer == null) {
            return null;
        }
        StringBuilder hit = new StringBuilder((ssl ? trackingServerSecure : trackingServer) + "/" + account
                + "?vid=" + visitorID + "&server=" + server);
        if (url != null) {
            hit.append("&url=").append(url);
        }
        for (String name : HIT_VARIABLES) {
            String value = get(name);
            if (value != null) {
                hit.append('&').append(name).append('=').append(value);
            }
        }
        lastHit = hit.toString();
        return lastHit;
    }

    private String get(String name) {
        try {
            return (String) field(name).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(String name, String value) {
        try {
            field(name).set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(String name) {
        try {
            return AppMeasurement.class.getField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
