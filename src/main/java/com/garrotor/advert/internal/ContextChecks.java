/*
 * Permission and intent checks against a context.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ContextChecks {

	public static boolean hasPermission(Context context, String permission) {
		// Granted when either the calling process or this app holds the permission.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when some activity on the device handles the intent.
	 */
	public static boolean canHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
