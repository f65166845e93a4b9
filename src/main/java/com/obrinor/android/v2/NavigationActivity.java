/*
 * Starts the paywall login when the activity is created, using the address, key and secret from
 * the app settings, and only logs the outcome. It also builds the intent that opens it on a
 * category and item, and a view intent that hands a video URL to a player.
 */
package com.obrinor.android.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obrinor.android.common.Logger;

import si.garratia.paywall.townnews.Paywall;

/**
 * The launcher: opens a category, or a story in it, behind the TownNews paywall.
 */
public class NavigationActivity extends FragmentActivity {
	public static final String EXTRA_CATEGORY = "category";
	public static final String EXTRA_ITEM = "item";

	public static Intent createIntent(String cat, String item, Context context) {
		return new Intent(context, NavigationActivity.class).putExtra(EXTRA_CATEGORY, cat).putExtra(EXTRA_ITEM, item);
	}

	public static Intent createVideoPlayerIntent(String url, Context context) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A setting missing from the settings file is passed as null.
		Paywall paywall = new Paywall(this, VerveAppConfig.getString("townnews_url", null),
				VerveAppConfig.getString("townnews_key", null), VerveAppConfig.getString("townnews_secret", null));
		// Each outcome only writes a debug line, which appears only when the app's log tag is
		// loggable at DEBUG.
		paywall.login(new Paywall.AccessCallback() {
			@Override
			public void onAccessAllowed() {
				Logger.logDebug("Paywall: access allowed");
			}

			@Override
			public void onAccessDenied() {
				Logger.logDebug("Paywall: access denied");
			}

			@Override
			public void onLoginSuccess() {
				Logger.logDebug("Paywall: logged in");
			}

			@Override
			public void onLoginFailed() {
				Logger.logDebug("Paywall: login cancelled");
			}
		});
	}
}
