/*
 * Robolectric tests with native graphics of the preview, the sheet grid and the whole-sheet
 * screen. They read images through RealMediaBitmaps. setUp calls Media.register and looks up
 * Germany's country index. preview builds PreviewActivity with the extras the camera screen sends,
 * and save clicks Save, waits until the activity finishes and checks RESULT_OK. Results are then
 * read back from Media.bucket rows, using column 0 as the id and column 1 as the file path. They
 * are checked by size and by pixel colour.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Preview Save, Rotate and Discard; the sheet grid; the whole sheet view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealMediaBitmaps.class)
public class SheetsTest {
	private Context context;
	/**
	 * Germany's index in the country list. It goes into the extras and the file names and selects
	 * the expected flag.
	 */
	private int germany;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		Media.register();
		germany = Media.country(context, "Germany");
	}

	/** PreviewActivity started as the camera screen starts it. */
	private PreviewActivity preview(String single) {
		// The crop name carries the country index after "CI-", as in test.CI-<index>.
		Intent intent = new Intent(context, PreviewActivity.class)
				.putExtra("selectedIndex", germany)
				.putExtra("singleImagePath", single)
				.putExtra("cropFilePath", Utils.getFullPath("PassportPhoto/test.CI-" + germany + ".jpg"))
				.putExtra("cropFileName", "test.CI-" + germany);
		return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
	}

	private void save(boolean watermark) throws Exception {
		// The static switch is set and then written to shared preferences before the preview is
		// built.
		com.norvinia.android.Config.WATERMARK_ENABLED = watermark;
		Utils.saveConfigInSharedPrefs(context);
		PreviewActivity activity = preview(Media.single(context, germany));
		activity.findViewById(R.id.save).performClick();
		// Save finishes the activity from work on another thread. await polls isFinishing while
		// draining the main looper.
		Screens.await(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/**
	 * Counts pixels whose red and green are both below 80. The watermarked single has some, and
	 * the one saved with the switch off has none.
	 */
	private static int darkPixels(Bitmap bitmap) {
		int dark = 0;
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.red(bitmap.getPixel(x, y)) < 80 && Color.green(bitmap.getPixel(x, y)) < 80)
					dark++;
		return dark;
	}

	/**
	 * A pixel within 20 of Media.PHOTO in both red and green counts as photo. Blue is not
	 * compared.
	 */
	private static boolean isPhoto(int pixel) {
		return Math.abs(Color.red(pixel) - Color.red(Media.PHOTO)) < 20
				&& Math.abs(Color.green(pixel) - Color.green(Media.PHOTO)) < 20;
	}

	/**
	 * Decodes the file of the first row that Media.bucket returns for the folder name. The row's
	 * column 1 is its path.
	 */
	private Bitmap newest(String bucket) {
		Cursor rows = Media.bucket(context, bucket);
		assertTrue(rows.moveToFirst());
		Bitmap bitmap = BitmapFactory.decodeFile(rows.getString(1));
		rows.close();
		return bitmap;
	}

	@Test
	public void saveMakesTheSheetAndTheSingleImageWithTheSavedWatermarkSwitch() throws Exception {
		save(true);
		Cursor sheets = Media.bucket(context, "PassportPhoto");
		// One save gives exactly one row in the PassportPhoto bucket.
		assertEquals(1, sheets.getCount());
		sheets.moveToFirst();
		String path = sheets.getString(1);
		// The sheet's path starts with PPP- under PassportPhoto, and the country index can be read
		// back from it.
		assertTrue(path.startsWith(Utils.getFullPath("PassportPhoto/PPP-")));
		assertEquals(germany, Utils.getCountryIndexFromFilepath(path));
		Bitmap sheet = BitmapFactory.decodeFile(path);
		// The sheet is 1800 x 1200 px.
		assertEquals(1800, sheet.getWidth());
		assertEquals(1200, sheet.getHeight());

		// 35 x 45 mm is 413 x 531 px: three across the 1350 px photo area, two down.
		ImageManager sizes = new ImageManager(context);
		int w = sizes.getScaledWidth(germany), h = sizes.getScaledHeight(germany);
		// The photos are centred in the area. With w 413 and h 531, startX is (1350 - 1239) / 2 =
		// 55 and startY is (1200 - 1062) / 2 = 69.
		int startX = (1350 - 3 * w) / 2, startY = (1200 - 2 * h) / 2;
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 3; col++)
				assertTrue(isPhoto(sheet.getPixel(startX + col * w + w / 2, startY + row * h + h / 3)));
		// These samples fall 20 px past the grid: x 1314 right of the third column, and y 1151
		// below the second row. Neither may have the photo colour.
		assertFalse(isPhoto(sheet.getPixel(startX + 3 * w + 20, 600)));
		assertFalse(isPhoto(sheet.getPixel(600, startY + 2 * h + 20)));

		Bitmap marked = newest("PassportPhotoSingle");
		assertTrue(darkPixels(marked) > 0);
		// The single-image path derived from the sheet path must exist on disk.
		assertTrue(new File(ImageManager.getSingleImageFileNameFromPhotosheetPath(path)).exists());

		// The provider stub stamps date_added in whole seconds, and Media.nextSecond runs between
		// the two saves.
		Media.nextSecond();
		save(false);
		// With the switch off, the newest single has no dark pixels at all.
		assertEquals(0, darkPixels(newest("PassportPhotoSingle")));
	}

	@Test
	public void withoutAnSdCardNothingIsWritten() throws Exception {
		PreviewActivity activity = preview(Media.single(context, germany));
		// Storage is removed only after the preview is built, so only the save sees it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		activity.findViewById(R.id.save).performClick();
		Screens.idle();
		assertTrue(activity.isFinishing());
		assertEquals(0, Media.bucket(context, "PassportPhoto").getCount());
		// Only the PassportPhotoSingle folder is left under PassportPhoto. No sheet file was
		// written beside it.
		assertEquals(Arrays.asList("PassportPhotoSingle"), Arrays.asList(new File(Utils.getFullPath("PassportPhoto")).list()));
	}

	@Test
	public void aPhotoThatIsNotThereClosesThePreview() {
		// The path lies in the singles folder but has no file. The preview finishes during setup
		// and shows the toast.
		PreviewActivity activity = preview(Utils.getFullPath("PassportPhoto/PassportPhotoSingle/gone.jpg"));
		assertTrue(activity.isFinishing());
		assertEquals("Input values are invalid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotateTurnsThePreviewAndDiscardDeletesAfterYes() throws Exception {
		String single = Media.single(context, germany);
		PreviewActivity activity = preview(single);
		ImageView shown = activity.findViewById(R.id.post_capture_view);
		Bitmap before = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		int width = before.getWidth(), height = before.getHeight();
		activity.findViewById(R.id.rotate).performClick();
		Bitmap turned = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// One turn swaps width and height.
		assertEquals(height, turned.getWidth());
		assertEquals(width, turned.getHeight());
		activity.findViewById(R.id.rotate).performClick();
		// A second turn brings the original width back.
		assertEquals(width, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		activity.findViewById(R.id.Discard).performClick();
		// No keeps both the file and the screen.
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(single).exists());
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.Discard).performClick();
		// Yes deletes the single and finishes the screen.
		Screens.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(single).exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gridShowsTheSheetsNewestFirstWithFlags() throws Exception {
		// With no sheet rows, the empty-gallery view shows and the grid is gone.
		GridViewActivity empty = Robolectric.buildActivity(GridViewActivity.class).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_gallery).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.gridview).getVisibility());

		int canada = Media.country(context, "Canada");
		// Germany is added before Canada, so newest-first puts Canada at position 0.
		Media.sheet(context, germany);
		Media.sheet(context, canada);
		ActivityController<GridViewActivity> controller = Robolectric.buildActivity(GridViewActivity.class).setup();
		GridViewActivity grid = controller.get();
		GridView cells = grid.findViewById(R.id.gridview);
		assertEquals(View.GONE, grid.findViewById(R.id.empty_gallery).getVisibility());
		assertEquals(2, cells.getAdapter().getCount());
		int[] countries = { canada, germany };
		for (int i = 0; i < 2; i++) {
			View cell = cells.getAdapter().getView(i, null, cells);
			ImageView flag = cell.findViewById(R.id.flag);
			assertEquals(Media.flag(context, countries[i]), shadowOf(flag.getDrawable()).getCreatedFromResId());
			ImageView thumb = cell.findViewById(R.id.gridImage);
			// Each thumbnail is awaited until its cell holds a BitmapDrawable, with the main
			// looper drained in between.
			Screens.await(() -> thumb.getDrawable() instanceof BitmapDrawable);
		}

		// Clicking position 1 starts the detail screen with 1 under "intial_position".
		cells.performItemClick(null, 1, 0);
		Intent detail = shadowOf(grid).getNextStartedActivity();
		assertEquals(PassportPhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("intial_position", -1));
		// The private imageCursor is read by reflection so the test can check that destroy closes
		// it.
		Cursor rows = ReflectionHelpers.getField(grid, "imageCursor");
		controller.destroy();
		assertTrue(rows.isClosed());
	}

	@Test
	public void aNameWithoutACountryIndexHasNoFlag() throws Exception {
		File plain = new File(Media.single(context, germany));
		// The row's path, plain.jpg, has no CI- country index in its name.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, Utils.getFullPath("PassportPhoto/plain.jpg"));
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The single file is moved to that path first, so the inserted row points to a real file.
		plain.renameTo(new File(Utils.getFullPath("PassportPhoto/plain.jpg")));
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class).setup().get();
		GridView cells = grid.findViewById(R.id.gridview);
		View cell = cells.getAdapter().getView(0, null, cells);
		// A name without an index leaves the flag view GONE.
		assertEquals(View.GONE, cell.findViewById(R.id.flag).getVisibility());
	}

	@Test
	public void wholeSheetShowsTheSheetAndCloses() throws Exception {
		Media.sheet(context, germany);
		Cursor sheets = Media.bucket(context, "PassportPhoto");
		sheets.moveToFirst();
		// The sheet is opened by its _id, column 0 of the bucket cursor.
		ShowPhotosheetActivity whole = Robolectric.buildActivity(ShowPhotosheetActivity.class,
				new Intent().putExtra("imageId", sheets.getLong(0))).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) whole.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(1800, shown.getWidth());
		whole.findViewById(R.id.close).performClick();
		assertTrue(whole.isFinishing());
		// The screen may still draw once before it goes.
		whole.findViewById(R.id.image).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

		// An id 100 past the real one names no row. The screen finishes and shows the low-memory
		// toast.
		ShowPhotosheetActivity missing = Robolectric.buildActivity(ShowPhotosheetActivity.class,
				new Intent().putExtra("imageId", sheets.getLong(0) + 100)).setup().get();
		assertTrue(missing.isFinishing());
		assertEquals("Unable to show the Sheet\n Low memory", ShadowToast.getTextOfLatestToast());
	}
}
