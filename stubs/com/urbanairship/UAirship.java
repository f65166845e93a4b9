/*
 * Stand-in for the push SDK (Urban Airship), which no registry serves: takeOff, shared,
 * getApplicationContext and getPushManager. It keeps what the app sets and sends no push.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;

    private final Application application;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application) {
        this.application = application;
    }

    public static synchronized void takeOff(Application application) {
        shared = new UAirship(application);
    }

    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return shared;
    }

    public static Context getApplicationContext() {
        return shared().application;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
