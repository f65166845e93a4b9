/*
 * Tests VervePushUtils and the path taken when a notification is tapped, with the Urban Airship
 * SDK running under Robolectric. The provider and validity checks edit the Properties object that
 * VerveAppConfig keeps in a static field, which is reached by reflection, and restoreSettings sets
 * that field back to null after each test to drop the edits. The tap tests broadcast the SDK's
 * opened-notification intent and wait for the activity it starts. In the routed cases they then
 * build NotificationRoutingActivity with that intent to see which activity it starts next.
 */
package com.obrinor.android.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obrinor.android.v2.NavigationActivity;
import com.obrinor.android.v2.NotificationRoutingActivity;
import com.obrinor.android.v2.VerveAppConfig;
import com.urbanairship.CoreReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.UrbanAirshipProvider;
import com.urbanairship.actions.ActionService;
import com.urbanairship.analytics.EventService;
import com.urbanairship.push.GCMPushReceiver;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushService;
import com.urbanairship.richpush.RichPushUpdateService;

import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Async;
import testsupport.RoboBase;

public class VervePushUtilsTest extends RoboBase {
    private static final String STORY = "https://news.example/news/local/story-1001.html";

    /**
     * The getString call makes VerveAppConfig load its properties before reflection reads the
     * field. The object returned is the one VervePushUtils reads, so the edits below take effect
     * on its next call.
     */
    private static Properties settings() throws Exception {
        VerveAppConfig.getString("push_notification_type", null);
        return (Properties) getStatic(VerveAppConfig.class.getName(), "properties");
    }

    @After
    public void restoreSettings() throws Exception {
        setStatic(VerveAppConfig.class.getName(), "properties", null);
    }

    private static PushManager pushManager() {
        return UAirship.shared().getPushManager();
    }

    /**
     * Extras are given as key/value pairs, and an odd count throws on the last key.
     */
    private static Intent openedNotification(String... keysAndValues) {
        Intent intent = new Intent(PushManager.ACTION_NOTIFICATION_OPENED);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /** Sends the push SDK's opened-notification intent to the app and waits for the activity it opens. */
    private static Intent tap(Intent opened) {
        app().sendBroadcast(opened);
        // Peeking keeps the started intent queued until the next line takes it and returns it; the
        // wait covers the time the broadcast receiver takes to react.
        Async.waitFor("the tapped notification's activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void providerAndConfigValidityComeFromTheSettings() throws Exception {
        // The default settings select Urban Airship with a complete configuration, and "ua_tags"
        // as the tags key.
        assertEquals(VervePushUtils.PushNotificationType.TYPE_URBAN_AIRSHIP, VervePushUtils.getPushNotificationType());
        assertTrue(VervePushUtils.isPushConfigured());
        assertEquals("ua_tags", VervePushUtils.getTagsKeyString());

        // Removing only GCM_ID is enough to make the Urban Airship configuration incomplete.
        settings().remove(VervePushUtils.GCM_ID);
        assertFalse(VervePushUtils.isPushConfigured());

        // " Parse ", with spaces and a capital letter, still maps to TYPE_PARSE. Parse counts as
        // configured only once both the app id and the client key are present.
        settings().setProperty("push_notification_type", " Parse ");
        assertEquals(VervePushUtils.PushNotificationType.TYPE_PARSE, VervePushUtils.getPushNotificationType());
        assertFalse(VervePushUtils.isPushConfigured());
        settings().setProperty("parse_push_app_id", "app");
        settings().setProperty("parse_push_client_key", "client");
        assertTrue(VervePushUtils.isPushConfigured());

        // With no type set the result is TYPE_NONE, which never counts as configured.
        settings().remove("push_notification_type");
        assertEquals(VervePushUtils.PushNotificationType.TYPE_NONE, VervePushUtils.getPushNotificationType());
        assertFalse(VervePushUtils.isPushConfigured());
    }

    @Test
    public void enableVibrationAndSoundReachTheSdkAndTheLocalSettings() {
        // Enabling or disabling updates both the SDK and the "push_enabled" flag in the "settings"
        // preferences, and disabling also turns off user notifications in the SDK.
        VervePushUtils.enablePushNotifications(true);
        assertTrue(pushManager().isPushEnabled());
        VervePushUtils.enablePushNotifications(false);
        assertFalse(pushManager().isPushEnabled());
        assertFalse(pushManager().getUserNotificationsEnabled());
        assertFalse(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("push_enabled", true));

        // Vibration starts enabled, and each setter changes the SDK and the value read back
        // through VervePushUtils together.
        assertTrue(VervePushUtils.isVibrationEnabled());
        VervePushUtils.setVibrateEnabled(false);
        assertFalse(pushManager().isVibrateEnabled());
        assertFalse(VervePushUtils.isVibrationEnabled());

        VervePushUtils.setSoundEnabled(true);
        assertTrue(pushManager().isSoundEnabled());
        VervePushUtils.setSoundEnabled(false);
        assertFalse(VervePushUtils.isSoundEnabled());
    }

    @Test
    public void updatePushTagsSendsTheEnabledTagsAndTheVersionTag() {
        // Turning off push_tag_sports removes "sports", while breaking and weather stay. The extra
        // tag is the app version, 3.2.1, with its dots replaced by underscores.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("push_tag_sports", false).commit();

        VervePushUtils.updatePushTags();

        assertEquals(Set.of("breaking", "weather", "v3_2_1"), VervePushUtils.getPushTags());
        assertTrue(pushManager().getDeviceTagsEnabled());
    }

    @Test
    public void tappedStoryOpensNotificationRoutingWhichOpensTheStory() {
        // The keys "EID" and "Cat" are upper or mixed case, while the other tests use lower case,
        // so the routing accepts either spelling.
        Intent routing = tap(openedNotification("EID", STORY, "Cat", "12"));

        assertEquals(NotificationRoutingActivity.class.getName(), routing.getComponent().getClassName());
        // setup runs the routing activity's creation, which starts NavigationActivity with the
        // story URL as EXTRA_ITEM and the category as EXTRA_CATEGORY.
        Robolectric.buildActivity(NotificationRoutingActivity.class, routing).setup();
        Intent navigation = shadowOf(app()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        assertEquals(STORY, navigation.getStringExtra(NavigationActivity.EXTRA_ITEM));
        assertEquals("12", navigation.getStringExtra(NavigationActivity.EXTRA_CATEGORY));
    }

    @Test
    public void knownShortIdIsResolvedAndAnUnknownOneFallsBackToTheEid() {
        // A known short id in "seid" is resolved to the full story URL. An unknown one, here under
        // "SEID", falls back to the "eid" value unchanged.
        Intent resolved = tap(openedNotification("seid", "x7Kp2", "eid", "story-1", "cat", "12"));
        Robolectric.buildActivity(NotificationRoutingActivity.class, resolved).setup();
        assertEquals(STORY, shadowOf(app()).getNextStartedActivity().getStringExtra(NavigationActivity.EXTRA_ITEM));

        Intent fallback = tap(openedNotification("SEID", "nope", "eid", "story-1", "cat", "12"));
        Robolectric.buildActivity(NotificationRoutingActivity.class, fallback).setup();
        assertEquals("story-1", shadowOf(app()).getNextStartedActivity().getStringExtra(NavigationActivity.EXTRA_ITEM));
    }

    @Test
    public void videoAndCategoryTaps() {
        // A video tap ("vdo" set to "Y") opens the "eid" URL with ACTION_VIEW. The intent needs
        // FLAG_ACTIVITY_NEW_TASK because Android requires it for activities started from a
        // non-activity context such as a broadcast receiver.
        Intent video = tap(openedNotification("vdo", "Y", "eid", "https://news.example/video/clip-2002.mp4"));
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://news.example/video/clip-2002.mp4", video.getDataString());
        assertTrue((video.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A tap carrying only a category goes straight to NavigationActivity, without the routing
        // activity in between.
        Intent category = tap(openedNotification("cat", "7"));
        assertEquals(NavigationActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("7", category.getStringExtra(NavigationActivity.EXTRA_CATEGORY));
    }

    @Test
    public void componentsAreDisabledAndRestored() {
        PackageManager packageManager = app().getPackageManager();
        // These are the components that setUAComponentsEnabled switches, checked by name so a
        // failure shows which one differs.
        Class<?>[] components = {CoreReceiver.class, GCMPushReceiver.class, PushService.class, EventService.class,
                VerveUAIntentReceiver.class, UrbanAirshipProvider.class, ActionService.class, RichPushUpdateService.class};

        VervePushUtils.setUAComponentsEnabled(app(), false);
        for (Class<?> component : components) {
            assertEquals(component.getName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    packageManager.getComponentEnabledSetting(new ComponentName(app(), component)));
        }
        // Enabling again reports COMPONENT_ENABLED_STATE_DEFAULT rather than ENABLED, so the
        // components return to whatever the manifest declares.
        VervePushUtils.setUAComponentsEnabled(app(), true);
        for (Class<?> component : components) {
            assertEquals(component.getName(), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    packageManager.getComponentEnabledSetting(new ComponentName(app(), component)));
        }
    }
}
