/*
 * Checks which capability names DeviceCapabilities reports as supported. sms, tel and calendar
 * need an activity that resolves the matching intent. storePicture needs the write permission for
 * external storage and storage mounted writable. inlineVideo follows the constructor flag and
 * setEnabled, and unknown names are unsupported.
 */
package com.garrotor.advert.internal.capabilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.RoboBase;

public class DeviceCapabilitiesTest extends RoboBase {

    private static void installHandlerFor(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        // Registers the handler for this exact intent, so the package manager resolves the intent
        // to an activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    @Test
    public void intentCapabilitiesNeedAnActivityThatHandlesThem() {
        DeviceCapabilities capabilities = new DeviceCapabilities(app(), false);
        assertFalse(capabilities.isSupported("sms"));
        assertFalse(capabilities.isSupported("tel"));
        assertFalse(capabilities.isSupported("calendar"));

        installHandlerFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")));
        installHandlerFor(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
        installHandlerFor(new Intent(Intent.ACTION_INSERT).setDataAndType(CalendarContract.Events.CONTENT_URI,
                "vnd.android.cursor.item/event"));

        assertTrue(capabilities.isSupported("sms"));
        assertTrue(capabilities.isSupported("tel"));
        assertTrue(capabilities.isSupported("calendar"));
        // Names are matched case-sensitively, so "Calendar" is not the calendar capability.
        assertFalse(capabilities.isSupported("Calendar"));
    }

    @Test
    public void storePictureNeedsTheWritePermissionAndMountedStorage() {
        DeviceCapabilities capabilities = new DeviceCapabilities(app(), false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertFalse(capabilities.isSupported("storePicture"));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(capabilities.isSupported("storePicture"));

        // Read-only storage fails the check even with the permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(capabilities.isSupported("storePicture"));
    }

    @Test
    public void inlineVideoFollowsTheFlagAndSetEnabled() {
        DeviceCapabilities capabilities = new DeviceCapabilities(app(), true);
        assertTrue(capabilities.isSupported("inlineVideo"));
        // setEnabled(false) turns inlineVideo off after the constructor's true turned it on.
        capabilities.setEnabled(false);
        assertFalse(capabilities.isSupported("inlineVideo"));
        assertFalse(capabilities.isSupported("unknown"));
    }
}
