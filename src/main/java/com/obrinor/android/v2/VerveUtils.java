package com.obrinor.android.v2;

import android.content.res.Configuration;

public class VerveUtils {

	/**
	 * True on a large or extra-large screen.
	 */
	public static boolean isTablet() {
		int size = VerveApplication.getInstance().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
