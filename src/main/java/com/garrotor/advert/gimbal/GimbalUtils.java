/*
 * Static checks for Bluetooth Low Energy support and the adapter's on state, used before Gimbal
 * monitoring starts.
 */
package com.garrotor.advert.gimbal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class GimbalUtils {

	@SuppressLint("NewApi")
	public static boolean isBLESupported(Context context) {
		// Needs both KitKat or later and the BLE system feature.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isBluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without a Bluetooth adapter counts as off.
		return adapter!=null && adapter.isEnabled();
	}

}
