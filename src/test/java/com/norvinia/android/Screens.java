/*
 * Robolectric helpers that move a test from one activity to the next, install another app's
 * package, press dialog buttons and run the main looper. next takes the Intent that an activity
 * started last and builds that activity through its start-up steps. press and await both drain the
 * main looper, so work the app posted there has run before the test asserts.
 */
package com.norvinia.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Follows the app from screen to screen the way the platform does. */
final class Screens {
	private Screens() {
	}

	/** Creates, starts and resumes the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		// getNextStartedActivity removes the intent from the queue, so a second call for the same
		// start finds nothing and the assert fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// The class is loaded by the component's name, and the unchecked cast relies on the caller
		// asking for the right T.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Installs another app's package on the phone. */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Presses a button of a dialog and lets its handler run. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work that the app hands to another thread, running the main looper meanwhile. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds. The looper is drained every round so
		// that results posted back to the main thread can land.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// The condition is checked once more after the loop, so one met on the last round still
		// passes.
		assertTrue("timed out", done.getAsBoolean());
	}
}
