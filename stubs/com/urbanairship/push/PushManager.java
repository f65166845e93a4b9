/*
 * Stand-in for the push SDK's PushManager: keeps the values the app sets and reads.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    /** The action of the intent the SDK sends the app's receiver when a notification is opened. */
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";

    private boolean pushEnabled;
    private boolean userNotificationsEnabled;
    private boolean vibrateEnabled;
    private boolean soundEnabled;
    private boolean deviceTagsEnabled;
    private Set<String> tags = new HashSet<String>();

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public Set<String> getTags() {
        return new HashSet<String>(tags);
    }

    public void setTags(Set<String> tags) {
        this.tags = new HashSet<String>(tags);
    }

    public boolean getDeviceTagsEnabled() {
        return deviceTagsEnabled;
    }

    public void setDeviceTagsEnabled(boolean enabled) {
        deviceTagsEnabled = enabled;
    }
}
