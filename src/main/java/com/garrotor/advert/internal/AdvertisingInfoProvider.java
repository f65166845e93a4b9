package com.garrotor.advert.internal;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising info from Google Play services. Must not run on the main thread.
 */
public class AdvertisingInfoProvider {

	/**
	 * Null where the info can't be had (no Google Play services, or an error).
	 */
	public AdvertisingIdClient.Info getInfo(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			Logger.warn("Advertising info not available: " + e);
			return null;
		}
	}
}
