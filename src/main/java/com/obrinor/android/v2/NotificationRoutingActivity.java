/*
 * Turns a notification's story id and category into a NavigationActivity launch, then closes
 * itself at once.
 */
package com.obrinor.android.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Routes a tapped story notification: opens NavigationActivity on the story and its category.
 */
public class NotificationRoutingActivity extends Activity {
	private static final String EXTRA_EID = "eid";
	private static final String EXTRA_CAT = "cat";

	public static Intent createIntent(String eid, String cat, Context context) {
		return new Intent(context, NotificationRoutingActivity.class).putExtra(EXTRA_EID, eid).putExtra(EXTRA_CAT, cat);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The story id becomes NavigationActivity's item and the category its category; note that
		// the arguments come in the opposite order.
		startActivity(NavigationActivity.createIntent(getIntent().getStringExtra(EXTRA_CAT),
				getIntent().getStringExtra(EXTRA_EID), this));
		finish();
	}
}
