/*
 * Sets no layout: it saves the switches first, then starts the landing screen and finishes.
 */
package com.norvinia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stores the switches that the launcher set in Config, so that screens started later read them from
 * the shared preferences, then opens the landing screen.
 */
public class SplashScreenActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utils.saveConfigInSharedPrefs(this);

		startActivity(new Intent(this, MainLandingActivity.class));
		// Finishing removes the splash from the back stack, so back from the landing screen does
		// not return here.
		finish();
	}
}
