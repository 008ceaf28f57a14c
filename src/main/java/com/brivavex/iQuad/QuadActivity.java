package com.brivavex.iQuad;

import android.app.Activity;

// Base of the app's screens: keeps whether one of them is visible
public class QuadActivity extends Activity {

	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityPaused();
	}
}
