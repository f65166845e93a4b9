/*
 * Answers capability queries by name. sms, tel and calendar are supported when some installed app
 * can handle the matching intent, storePicture needs the storage write permission and mounted
 * external storage, and inlineVideo reflects the enabled flag. Any other name returns false.
 */
package com.garrotor.advert.internal.capabilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import com.garrotor.advert.internal.ContextChecks;

public class DeviceCapabilities {

	private Context context;
	/**
	 * Starts from the configuration file value and can be replaced by setEnabled; only inlineVideo
	 * reads it.
	 */
	private boolean enabled;

	public DeviceCapabilities(Context context, boolean enabledByConfigurationFile) {
		this.context = context;
		this.enabled = enabledByConfigurationFile;
	}

	public boolean isSupported(String capabilityName) {
		// Names are matched exactly and case-sensitively, and the name must not be null because
		// equals is called on it.
		if (capabilityName.equals("sms")) {
			return canSendSms();
		}
		if (capabilityName.equals("tel")) {
			return canDial();
		}
		if (capabilityName.equals("calendar")) {
			return canInsertCalendarEvent();
		}
		if (capabilityName.equals("storePicture")) {
			return canStorePicture();
		}
		if (capabilityName.equals("inlineVideo")) {
			return isEnabled();
		}

		return false;
	}

	public void setEnabled(boolean enableByRegisterParameter) {
		enabled = enableByRegisterParameter;
	}

	public boolean canSendSms() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
		return ContextChecks.canHandleIntent(context, intent);
	}

	public boolean canDial() {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
		return ContextChecks.canHandleIntent(context, intent);
	}

	public boolean canStorePicture() {
		int permissionGranted = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		String state = Environment.getExternalStorageState();

		// A read-only mount fails the MEDIA_MOUNTED check even when the permission is granted.
		return permissionGranted == PackageManager.PERMISSION_GRANTED && state.equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressLint("NewApi")
	public boolean canInsertCalendarEvent() {
		// CalendarContract needs Ice Cream Sandwich, so older versions return false before it is
		// used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return false;
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType("vnd.android.cursor.item/event");
		intent.setData(CalendarContract.Events.CONTENT_URI);
		return ContextChecks.canHandleIntent(context, intent);
	}

	public boolean isEnabled() {
		return enabled;
	}

}
