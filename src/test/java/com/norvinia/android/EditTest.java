/*
 * Drives the edit paths with Robolectric and native graphics: the external editor's ACTION_EDIT
 * request from the preview, detail and fullscreen screens, the store search when that editor is
 * missing, and EditImageActivity's sliders, save and discard. setUp registers the media store
 * provider, looks up Japan's row in the country arrays and saves an edit-enabled config before any
 * screen is built. Tests play the editor's part either by building EditImageActivity from a copy
 * of the captured intent or by copying files into PassportPhotoSingle. They then hand the result
 * back with receiveResult and count the PassportPhoto bucket. Sheets are ordered by the second, so
 * Media.nextSecond separates files whose order matters.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dravanor.android.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing through the external editor from the preview and detail screens, and EditImageActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {
	/**
	 * Package the edit intent is addressed to; tests that need the editor install it with
	 * Screens.install, and without it the screens start a store search for this name.
	 */
	private static final String EDITOR = "com.adobe.psmobile";
	private Context context;
	private int japan;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Must run before anything queries the content resolver, since it registers the media
		// store provider and mounts external storage.
		Media.register();
		// Japan's index sets the single photo's size and the file names, and tests read it back
		// from sheet paths with getCountryIndexFromFilepath.
		japan = Media.country(context, "Japan");
		// Switched on before the config is written to shared preferences, so the saved config
		// carries edit as enabled.
		Config.EDIT_ENABLED = true;
		Utils.saveConfigInSharedPrefs(context);
	}

	/**
	 * Writes a single photo for Japan, opens PreviewActivity on it with the crop name and path a
	 * sheet would get, and presses edit. It waits only until some activity has been started for
	 * result, and it peeks rather than takes it, so the request stays queued for the caller's
	 * getNextStartedActivityForResult.
	 */
	private PreviewActivity previewEdit() throws Exception {
		String single = Media.single(context, japan);
		Intent intent = new Intent(context, PreviewActivity.class).putExtra("selectedIndex", japan)
				.putExtra("singleImagePath", single).putExtra("cropFileName", "test.CI-" + japan)
				.putExtra("cropFilePath", Utils.getFullPath("PassportPhoto/test.CI-" + japan + ".jpg"));
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
		preview.findViewById(R.id.edit).performClick();
		Screens.await(() -> shadowOf(preview).peekNextStartedActivityForResult() != null);
		return preview;
	}

	/**
	 * Counts the PassportPhoto bucket's rows and closes the cursor, so repeated calls inside await
	 * loops leave nothing open.
	 */
	private int sheets() {
		Cursor rows = Media.bucket(context, "PassportPhoto");
		int count = rows.getCount();
		rows.close();
		return count;
	}

	/**
	 * Copies the matrix out of the image drawable's colour filter; it throws if the drawable
	 * carries no ColorMatrixColorFilter.
	 */
	private static ColorMatrix filterOf(ImageView image) {
		ColorMatrix matrix = new ColorMatrix();
		((ColorMatrixColorFilter) image.getDrawable().getColorFilter()).getColorMatrix(matrix);
		return matrix;
	}

	@Test
	public void withoutTheEditorBothScreensSearchTheStore() throws Exception {
		// With no install of EDITOR, both screens fall back to this store search.
		Uri search = Uri.parse("market://search?q=pname:" + EDITOR);
		PreviewActivity preview = previewEdit();
		// Preview starts the search for result and also shows the failure toast; the detail screen
		// below starts it as a plain activity, so each is read from its own queue.
		assertEquals(search, shadowOf(preview).getNextStartedActivityForResult().intent.getData());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to launch editor"));

		PassportPhotoDetailActivity detail = Robolectric.buildActivity(PassportPhotoDetailActivity.class).setup().get();
		detail.findViewById(R.id.edit).performClick();
		assertEquals(search, shadowOf(detail).getNextStartedActivity().getData());
	}

	@Test
	public void previewEditThroughEditImageActivityMakesANewSheet() throws Exception {
		Screens.install(EDITOR);
		PreviewActivity preview = previewEdit();
		// Taking the request consumes it from the for-result queue; this same Intent object is
		// later the key for receiveResult.
		Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(EDITOR, edit.getPackage());
		assertEquals("image/jpeg", edit.getType());
		// The editor gets a media store Uri, not a file path; its _data row points at a single
		// with the single_PPP- prefix inside PassportPhotoSingle.
		Cursor single = context.getContentResolver().query(edit.getData(), new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		assertTrue(single.moveToFirst());
		assertTrue(single.getString(0).contains("/PassportPhotoSingle/single_PPP-"));
		single.close();
		// One sheet exists before the editor answers, so the count of two below shows that the
		// result added exactly one.
		assertEquals(1, sheets());

		// Moves to the next whole second so the editor's output is dated after the earlier files.
		Media.nextSecond();
		// A copy of the request, so the editor run cannot change the Intent later used as the
		// receiveResult key.
		EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, new Intent(edit)).setup().get();
		ImageView shown = editor.findViewById(R.id.imageView);
		((SeekBar) editor.findViewById(R.id.seekBarBrightness)).setProgress(270);
		ColorMatrix brightness = filterOf(shown);
		((SeekBar) editor.findViewById(R.id.seekBarContrast)).setProgress(90);
		// Contrast moved after brightness must change the matrix again, which shows the two
		// sliders together build one filter.
		assertFalse(Arrays.equals(brightness.getArray(), filterOf(shown).getArray()));
		editor.findViewById(R.id.edit_save).performClick();
		// Save finishes the activity asynchronously, hence the wait before reading the result
		// code.
		Screens.await(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent saved = shadowOf(editor).getResultIntent();
		Cursor row = context.getContentResolver().query(saved.getData(), new String[] { MediaStore.Images.Media.DATA },
				null, null, null);
		assertTrue(row.moveToFirst());
		File output = new File(row.getString(0));
		row.close();
		// The saved picture lands beside the singles, not in the PassportPhoto folder, and it must
		// not be empty.
		assertEquals(new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle")), output.getParentFile());
		assertTrue(output.length() > 0);

		// Another second boundary, so the sheet made from the result sorts first in the DATE_ADDED
		// DESC bucket.
		Media.nextSecond();
		// Preview receives the editor's Uri as if the editor had returned; it makes a sheet from
		// it and finishes.
		shadowOf(preview).receiveResult(edit, Activity.RESULT_OK, saved);
		Screens.await(preview::isFinishing);
		assertEquals(2, sheets());
		Cursor newest = Media.bucket(context, "PassportPhoto");
		newest.moveToFirst();
		// Column 1 is _data; the newest sheet's path must still encode Japan's index.
		assertEquals(japan, Utils.getCountryIndexFromFilepath(newest.getString(1)));
		newest.close();

		EditImageActivity cancelled = Robolectric.buildActivity(EditImageActivity.class, new Intent(edit)).setup().get();
		// Discard finishes at once, with no wait, and reports a cancel.
		cancelled.findViewById(R.id.edit_discard).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	/** The middle pixel of the picture as the editor's screen draws it. */
	private static int shown(EditImageActivity editor) {
		// Draws the drawable itself into a bitmap of its intrinsic size, so the pixel read
		// includes the colour filter; createBitmap throws if that size is not positive.
		Drawable drawable = ((ImageView) editor.findViewById(R.id.imageView)).getDrawable();
		Bitmap screen = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_8888);
		// Bounds are saved and restored because setBounds changes the drawable that the ImageView
		// still lays out.
		Rect bounds = drawable.copyBounds();
		drawable.setBounds(0, 0, screen.getWidth(), screen.getHeight());
		drawable.draw(new Canvas(screen));
		drawable.setBounds(bounds);
		// Any inner pixel would do, since the photo is one flat colour; the middle one stays clear
		// of the edges.
		return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
	}

	/**
	 * Compares red, green and blue within 4 each to absorb JPEG and rounding error; alpha is not
	 * compared.
	 */
	private static void assertColour(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 4);
		assertEquals(Color.green(expected), Color.green(actual), 4);
		assertEquals(Color.blue(expected), Color.blue(actual), 4);
	}

	@Test
	public void editorSavesThePictureAsTheSlidersShowItAndEachStartsClean() throws Exception {
		// No editor package is involved here: the test builds the ACTION_EDIT intent itself from a
		// media store row for the single.
		String single = Media.single(context, japan);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, single);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(
				context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values), "image/jpeg");

		// Media.PHOTO is (250, 200, 50). The contrast slider sets the offset, the brightness slider the scale.
		EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
		((SeekBar) editor.findViewById(R.id.seekBarContrast)).setProgress(90);
		// Worked: an offset of 64 takes 250 and 200 past 255, where they clamp, and takes 50 to
		// 114.
		assertColour(Color.rgb(255, 255, 114), shown(editor));
		((SeekBar) editor.findViewById(R.id.seekBarBrightness)).setProgress(270);
		int screen = shown(editor);
		// Blue now reads 139, which fits 50 scaled by about 1.5 and then offset by 64; red and
		// green stay clamped.
		assertColour(Color.rgb(255, 255, 139), screen);
		editor.findViewById(R.id.edit_save).performClick();
		Screens.await(editor::isFinishing);
		Cursor row = context.getContentResolver().query(shadowOf(editor).getResultIntent().getData(),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		Bitmap saved = BitmapFactory.decodeFile(row.getString(0));
		row.close();
		Bitmap input = BitmapFactory.decodeFile(single);
		// Save keeps the input's dimensions, and its middle pixel must match what the screen
		// showed, within the same tolerance.
		assertEquals(input.getWidth(), saved.getWidth());
		assertEquals(input.getHeight(), saved.getHeight());
		assertColour(screen, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

		// A new editor on the same intent. Brightness 120 alone gives about two thirds of 250, 200
		// and 50, that is 167, 133 and 33 with no offset, so the first run's contrast did not
		// carry over.
		EditImageActivity second = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
		((SeekBar) second.findViewById(R.id.seekBarBrightness)).setProgress(120);
		assertColour(Color.rgb(167, 133, 33), shown(second));
	}

	/** A sheet whose single photo is gone is edited whole; coming back makes no sheet of that sheet. */
	@Test
	public void aWholeSheetEditComesBackWithoutASheetMadeOfTheSheet() throws Exception {
		// The editor must be installed, so the screens send ACTION_EDIT instead of a store search.
		Screens.install(EDITOR);
		Media.sheet(context, japan);
		Cursor rows = Media.bucket(context, "PassportPhoto");
		rows.moveToFirst();
		// The newest row's _data is the sheet just made.
		File sheet = new File(rows.getString(1));
		rows.close();
		// Deleting its single forces the screens to edit the whole sheet; asserting the delete
		// also proves that single existed.
		assertTrue(new File(ImageManager.getSingleImageFileNameFromPhotosheetPath(sheet.getPath())).delete());
		// Both screens run against the same one sheet, so the count must stay one across both
		// iterations.
		for (Class<? extends Activity> type : Arrays.asList(PassportPhotoDetailActivity.class, FullscreenPhotoActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			Activity screen = controller.get();
			// The fullscreen screen edits only after a photo is picked from its grid.
			if (screen instanceof FullscreenPhotoActivity) {
				((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
			}
			screen.findViewById(R.id.edit).performClick();
			Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
			// The editor comes to the front, so the screen is paused and stopped first.
			controller.pause().stop();
			// Named per screen type because Files.copy fails when the target exists, and the two
			// iterations would otherwise collide.
			File output = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle/" + type.getSimpleName() + ".jpg"));
			java.nio.file.Files.copy(sheet.toPath(), output.toPath());

			// Back from the editor as the platform does it: restart, the result (extras only), resume.
			controller.restart();
			// The result Intent carries no data Uri.
			shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent());
			controller.resume();
			// Waits until no dialog is showing, so any work the result started has ended before
			// counting.
			Screens.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
			// Still one: the whole sheet copied into PassportPhotoSingle was not turned into a
			// sheet of its own.
			assertEquals(1, sheets());
		}
	}

	@Test
	public void detailEditMakesANewSheetShownFirst() throws Exception {
		Screens.install(EDITOR);
		Media.sheet(context, japan);
		// Two sheets a second apart; newest first, India's is page 0 and Japan's is page 1.
		Media.sheet(context, Media.country(context, "India"));
		// intial_position 1 opens Japan's sheet, so the edit request concerns it.
		PassportPhotoDetailActivity detail = Robolectric.buildActivity(PassportPhotoDetailActivity.class,
				new Intent().putExtra("intial_position", 1)).setup().get();
		detail.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(EDITOR, edit.getPackage());

		// The editor writes its output beside the single image and adds it to the media store.
		File output = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle/edited.jpg"));
		java.nio.file.Files.copy(new File(Media.single(context, japan)).toPath(), output.toPath());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, output.getPath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// Records the id of the newest PassportPhoto row before the result arrives, for comparison
		// after the discard.
		Cursor before = Media.bucket(context, "PassportPhoto");
		before.moveToFirst();
		long old = before.getLong(0);
		before.close();

		// With a null result Intent, nothing in the reply names the edited file.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, null);
		// Both conditions matter: the third sheet exists and the pager is shown.
		Screens.await(() -> sheets() == 3 && detail.findViewById(R.id.photo_viewpager).isShown());
		ViewPager pager = detail.findViewById(R.id.photo_viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// The new sheet is page 0, the newest-first position.
		assertEquals(0, pager.getCurrentItem());
		Cursor after = Media.bucket(context, "PassportPhoto");
		after.moveToFirst();
		assertTrue(after.getLong(0) != old);
		assertEquals(japan, Utils.getCountryIndexFromFilepath(after.getString(1)));
		after.close();
		// The editor's output file is gone once the sheet has been made from it.
		assertFalse(output.exists());

		// Discard acts on the page shown, the new sheet.
		detail.findViewById(R.id.discard).performClick();
		// Confirming discard removes the newest sheet, so the newest row becomes the one recorded
		// before the edit.
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Cursor left = Media.bucket(context, "PassportPhoto");
		left.moveToFirst();
		assertEquals(old, left.getLong(0));
		left.close();
	}
}
