package com.obrinor.android.pushnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

/**
 * Receives the push SDK's opened-notification intents and hands their extras to
 * VervePushUtils.handlePushExtras.
 */
public class VerveUAIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()) && intent.getExtras() != null) {
			VervePushUtils.handlePushExtras(intent.getExtras());
		}
	}
}
