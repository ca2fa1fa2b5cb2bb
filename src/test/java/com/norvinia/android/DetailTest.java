/*
 * Three sheets are stored through Media in the PassportPhoto bucket, with sharing, editing and
 * printing switched on through saved Config. Row ids are read once in bucket order, so position i
 * in either screen means ids.get(i), countries[i] and uri(i). The checks page through the sheets,
 * share and print the shown one, discard it and watch the screens follow the shrinking store.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dravanor.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sheet detail screen and the older FullscreenPhotoActivity browser, on sheets the app's Save made. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {
	private Context context;
	/**
	 * Row ids of the three sheets in the bucket's order, filled before each test.
	 */
	private final List<Long> ids = new ArrayList<Long>();
	private int[] countries;

	@Before
	public void threeSheets() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Media.register();
		List<String> names = Arrays.asList(context.getResources().getStringArray(R.array.countries));
		countries = new int[] { names.indexOf("India"), names.indexOf("Canada"), names.indexOf("Japan") };
		// Stored in reverse, Japan first, so that the bucket's order lines position i up with
		// countries[i], as the flag checks rely on.
		for (int i = countries.length - 1; i >= 0; i--) {
			Media.sheet(context, countries[i]);
		}
		Cursor rows = Media.bucket(context, "PassportPhoto");
		while (rows.moveToNext()) {
			ids.add(rows.getLong(0));
		}
		rows.close();
		// The screens read these switches from shared preferences, so they must be saved after
		// being set.
		Config.SHARE_ENABLED = Config.EDIT_ENABLED = Config.PRINT_ENABLED = true;
		Utils.saveConfigInSharedPrefs(context);
	}

	private Uri uri(int position) {
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ids.get(position));
	}

	private static void assertShareAndPrint(Activity activity, Uri sheet) {
		activity.findViewById(R.id.share).performClick();
		// Share goes through a chooser wrapping ACTION_SEND whose stream is the shown sheet's URI.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(sheet, send.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.print).performClick();
		// Print starts PrinterPickerActivity with the sheet as JPEG data.
		Intent print = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrinterPickerActivity.class.getName(), print.getComponent().getClassName());
		assertEquals(sheet, print.getData());
		assertEquals("image/jpeg", print.getType());
	}

	private static void discard(Activity activity) {
		activity.findViewById(R.id.discard).performClick();
		// The confirmation dialog's positive button carries out the delete.
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void detailPagesActsOnTheShownSheetAndFinishesWhenNoneIsLeft() {
		// The intial_position extra opens the pager on position 1.
		PassportPhotoDetailActivity detail = Robolectric.buildActivity(PassportPhotoDetailActivity.class,
				new Intent().putExtra("intial_position", 1)).setup().get();
		ViewPager pager = detail.findViewById(R.id.photo_viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.prev_container).getVisibility());
		// Both the arrow buttons and their text labels page; at either end that side's container
		// turns INVISIBLE.
		detail.findViewById(R.id.next_button).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.next_container).getVisibility());
		detail.findViewById(R.id.prev_text).performClick();
		assertEquals(1, pager.getCurrentItem());
		detail.findViewById(R.id.prev_button).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.prev_container).getVisibility());
		detail.findViewById(R.id.next_text).performClick();
		assertEquals(1, pager.getCurrentItem());

		assertShareAndPrint(detail, uri(1));
		// Tapping the page's photo opens ShowPhotosheetActivity with the sheet's row id.
		pager.findViewById(R.id.fullscreen_photo_1).performClick();
		Intent whole = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShowPhotosheetActivity.class.getName(), whole.getComponent().getClassName());
		assertEquals((long) ids.get(1), whole.getLongExtra("imageId", -1));

		// Discarding position 1 deletes its row; the pager stays at index 1, now showing the sheet
		// that was at 2.
		discard(detail);
		Cursor left = Media.bucket(context, "PassportPhoto");
		assertEquals(2, left.getCount());
		left.moveToPosition(1);
		assertEquals((long) ids.get(2), left.getLong(0));
		left.close();
		assertEquals(1, pager.getCurrentItem());
		assertFalse(detail.isFinishing());
		discard(detail);
		// Two more discards empty the store and the screen finishes.
		discard(detail);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void detailHidesTheActionsThatWereSavedOff() {
		Config.SHARE_ENABLED = Config.EDIT_ENABLED = Config.PRINT_ENABLED = false;
		Utils.saveConfigInSharedPrefs(context);
		// With every action switched off and saved, their buttons are GONE.
		PassportPhotoDetailActivity detail = Robolectric.buildActivity(PassportPhotoDetailActivity.class).setup().get();
		assertEquals(View.GONE, detail.findViewById(R.id.share).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.print).getVisibility());
	}

	private static void fling(Activity activity, float fromX, float toX) {
		// Down, move and up over 20 ms at y 200; a toX larger than fromX is a rightward swipe.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void fullscreenBrowserShowsTheTappedSheetAndMovesBetweenSheets() {
		FullscreenPhotoActivity browser = Robolectric.buildActivity(FullscreenPhotoActivity.class).setup().get();
		GridView grid = browser.findViewById(R.id.gridview);
		// All three sheets fill the grid.
		assertEquals(3, grid.getAdapter().getCount());
		// Tapping item 1 hides the grid and shows that sheet with Canada's flag in the flipper.
		grid.performItemClick(null, 1, 0);
		assertEquals(View.GONE, browser.findViewById(R.id.gridview_container).getVisibility());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.flipper).getVisibility());
		assertTrue(((ImageView) browser.findViewById(R.id.single_image_1)).getDrawable() != null);
		assertEquals(Media.flag(context, countries[1]), shadowOf(((ImageView) browser.findViewById(R.id.flag_1)).getDrawable()).getCreatedFromResId());

		browser.findViewById(R.id.next_button).performClick();
		assertEquals(Media.flag(context, countries[2]), shadowOf(((ImageView) browser.findViewById(R.id.flag_2)).getDrawable()).getCreatedFromResId());
		// Next reaches Japan, the last sheet, so the next container hides.
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.next_container).getVisibility());
		// A rightward fling goes back to position 1, a leftward one forward to 2.
		fling(browser, 100, 400);
		assertShareAndPrint(browser, uri(1));
		fling(browser, 400, 100);
		assertShareAndPrint(browser, uri(2));
		browser.findViewById(R.id.prev_button).performClick();

		// After prev the shown sheet is position 1; discarding it leaves ids 0 and 2, and the
		// browser now shows the latter.
		discard(browser);
		Cursor left = Media.bucket(context, "PassportPhoto");
		assertEquals(2, left.getCount());
		assertTrue(left.moveToPosition(1));
		assertEquals((long) ids.get(2), left.getLong(0));
		left.close();
		assertShareAndPrint(browser, uri(2));

		browser.onBackPressed();
		// The first back leaves the single view for the grid; only the second finishes.
		assertFalse(browser.isFinishing());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.gridview_container).getVisibility());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());

		// With the store emptied, a new browser hides both paging containers.
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
		FullscreenPhotoActivity empty = Robolectric.buildActivity(FullscreenPhotoActivity.class).setup().get();
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.prev_container).getVisibility());
		assertEquals(View.INVISIBLE, empty.findViewById(R.id.next_container).getVisibility());
	}
}
