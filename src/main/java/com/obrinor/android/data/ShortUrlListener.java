/*
 * Callback for one short-id lookup: either the long URL or the failure.
 */
package com.obrinor.android.data;

public interface ShortUrlListener {
	void onResolved(String longUrl);

	void onFailed(Exception e);
}
