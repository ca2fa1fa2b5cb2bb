/*
 * Robolectric test of the start path. The launcher activity finishes and leads to the splash
 * screen, which finishes and leads to the landing screen, where the licence dialog shows.
 * Screens.next builds each screen from the intent the one before it started. The test then checks
 * the switches stored under PREFS_NAME: watermark, edit, print and share true, ads false.
 */
package com.norvinia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.dravanor.android.PassportPhotoLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start job: launcher, splash screen, landing screen. The README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsToLandingWithLicenceAndStoredSwitches() throws Exception {
		Activity launcher = Robolectric.buildActivity(PassportPhotoLite.class).setup().get();
		assertTrue(launcher.isFinishing());

		Activity splash = Screens.next(launcher);
		assertTrue(splash instanceof SplashScreenActivity);
		assertTrue(splash.isFinishing());

		Activity landing = Screens.next(splash);
		assertTrue(landing instanceof MainLandingActivity);
		Dialog licence = ShadowDialog.getLatestDialog();
		assertTrue(licence instanceof EulaDialog);
		assertTrue(licence.isShowing());

		SharedPreferences prefs = landing.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		// Each getBoolean default is the opposite of the expected value, so a missing key fails
		// the test.
		assertTrue(prefs.getBoolean("watermark", false));
		assertTrue(prefs.getBoolean("edit", false));
		assertTrue(prefs.getBoolean("print", false));
		assertTrue(prefs.getBoolean("share", false));
		assertFalse(prefs.getBoolean("ads", true));
		System.out.println("Started " + launcher.getClass().getSimpleName() + " -> "
				+ splash.getClass().getSimpleName() + " -> " + landing.getClass().getSimpleName());
	}
}
