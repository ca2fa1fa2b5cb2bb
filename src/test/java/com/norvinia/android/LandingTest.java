/*
 * Checks the landing screen with Robolectric: the licence dialog shown on first start, the upgrade
 * prompt that follows acceptance unless the PLUS package is installed, the two buttons, the
 * promote dialog opened by Back, and the options menus of the landing and grid screens. Each test
 * builds fresh activities through landing() and reads what they started from the shadow's queues,
 * where each get call consumes one intent. Dialogs are found as the latest one created, so tests
 * compare identities to tell whether a new dialog appeared. Config.SHOW_UPGRADE_DIALOG is a static
 * flag and is set before every test.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dravanor.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The landing screen: licence, upgrade prompt, its buttons, Back and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {
	/**
	 * Its presence on the device hides the upgrade prompt and menu item; without it, upgrade opens
	 * the store page for it.
	 */
	private static final String PLUS = "com.dravanor.android.passportphotoplus";

	@Before
	public void upgradesOn() {
		// Static config outlives a test, so it is set back to true each time.
		Config.SHOW_UPGRADE_DIALOG = true;
	}

	private static MainLandingActivity landing() {
		return Robolectric.buildActivity(MainLandingActivity.class).setup().get();
	}

	/**
	 * Consumes the next plainly started intent and returns its data Uri, failing with a message
	 * when nothing was started.
	 */
	private static Uri nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return next.getData();
	}

	@Test
	public void acceptedLicenceIsRememberedAndBringsTheUpgradePrompt() {
		MainLandingActivity first = landing();
		// On first start the latest dialog is the licence, an EulaDialog.
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(licence instanceof EulaDialog);
		Screens.press(licence, DialogInterface.BUTTON_POSITIVE);

		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting opens a second dialog, the upgrade prompt, with the upgrade title.
		assertNotSame(licence, upgrade);
		assertEquals(first.getString(R.string.upgrade), shadowOf(upgrade).getTitle());
		Screens.press(upgrade, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=" + PLUS), nextStarted(first));

		// A second landing shows no licence, so the acceptance was stored.
		landing();
		assertFalse(ShadowDialog.getLatestDialog() instanceof EulaDialog);
	}

	@Test
	public void refusingTheLicenceClosesTheLanding() {
		MainLandingActivity activity = landing();
		Screens.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withThePlusPackageThereIsNoPromptAndNoUpgradeItem() {
		Screens.install(PLUS);
		MainLandingActivity activity = landing();
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		Screens.press(licence, DialogInterface.BUTTON_POSITIVE);
		// No new dialog after accepting: the licence is still the latest, so no upgrade prompt
		// opened.
		assertSame(licence, ShadowDialog.getLatestDialog());

		// One RoboMenu is prepared by both screens, and neither adds an upgrade item; the grid is
		// checked at Menu.FIRST + 2.
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(PassportPhotoActivity.MENUITEM_UPGRADE));
		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class).setup().get();
		grid.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(Menu.FIRST + 2));
	}

	@Test
	public void buttonsOpenTheCameraAndTheSheets() {
		MainLandingActivity activity = landing();
		activity.findViewById(R.id.new_photo).performClick();
		assertEquals(PassportPhotoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.photosheets).performClick();
		assertEquals(GridViewActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Presses Back and returns the latest alert dialog, which is an older one if Back opened none.
	 */
	private static AlertDialog promote(MainLandingActivity activity) {
		activity.onBackPressed();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void backPromotesTheAppUntilNoThanks() {
		MainLandingActivity rate = landing();
		AlertDialog dialog = promote(rate);
		ListView rows = (ListView) dialog.findViewById(R.id.promote_options_list);
		// Two rows: row 0 rates the app and row 1 shares it.
		assertEquals(2, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		assertEquals(Uri.parse("market://details?id=" + rate.getPackageName()), nextStarted(rate));
		// Rating finishes the landing straight away.
		assertTrue(rate.isFinishing());

		MainLandingActivity post = landing();
		rows = (ListView) promote(post).findViewById(R.id.promote_options_list);
		shadowOf(rows).performItemClick(1);
		Intent facebook = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals("www.facebook.com", facebook.getData().getHost());
		// Sharing is started for result and the landing waits; it finishes once the result
		// arrives, even a cancel.
		assertFalse(post.isFinishing());
		shadowOf(post).receiveResult(facebook, Activity.RESULT_CANCELED, null);
		assertTrue(post.isFinishing());

		MainLandingActivity later = landing();
		// The positive button finishes without further action, and the dialog comes back on the
		// next landing.
		Screens.press(promote(later), DialogInterface.BUTTON_POSITIVE);
		assertTrue(later.isFinishing());
		MainLandingActivity never = landing();
		AlertDialog again = promote(never);
		// A new dialog object is built each time Back is pressed.
		assertNotSame(dialog, again);
		// The negative button is remembered: the next landing's Back closes the screen with no
		// dialog, so the latest alert stays the same.
		Screens.press(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(never.isFinishing());

		MainLandingActivity closes = landing();
		// Captured before Back, so the unchanged identity proves that Back opened nothing.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		closes.onBackPressed();
		assertTrue(closes.isFinishing());
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void optionsMenuItems() {
		MainLandingActivity activity = landing();
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		// Upgrade is offered because PLUS is not installed here.
		assertNotNull(menu.findItem(PassportPhotoActivity.MENUITEM_UPGRADE));

		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_SETTINGS));
		assertEquals(Preferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_INFO));
		// The info dialog's content holds a WebView as its first child, loading the help page from
		// assets.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_RATE));
		assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), nextStarted(activity));

		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_UPGRADE));
		assertEquals(Uri.parse("market://details?id=" + PLUS), nextStarted(activity));

		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_FACEBOOK));
		// The share item's Uri carries Config.FACEBOOK_APP_ID as app_id.
		assertEquals(Config.FACEBOOK_APP_ID, nextStarted(activity).getQueryParameter("app_id"));

		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class).setup().get();
		// The grid's Menu.FIRST + 3 item opens a share dialog whose href points at this app's
		// store id.
		grid.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 3));
		Uri share = nextStarted(grid);
		assertEquals("/dialog/share", share.getPath());
		assertTrue(share.getQueryParameter("href").endsWith("id=" + grid.getPackageName()));
	}
}
