/*
 * Drives PassportPhotoActivity under Robolectric with a back and a front camera from CameraRig and
 * the PictureCamera shadow, which hands out a configured JPEG. Each test starts a fresh screen and
 * acts through clicks, activity results or window touches. It then checks the camera's parameters,
 * the started intents, the saved photo and the tutorial overlay. PictureCamera's static fields
 * carry the picture and the hold switch across screens within a test.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravanor.android.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/** The camera screen: capture, country, flash, camera switch, focus and the tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		CameraRig.backAndFront();
		// PictureCamera's fields are static and would otherwise carry a held capture over from an
		// earlier test.
		PictureCamera.hold = false;
		PictureCamera.held = null;
	}

	private static int imageOf(View view) {
		// Identifies the shown drawable by the resource id it was created from.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static Intent started(Activity activity, Class<?> type) {
		// Consumes the next for-result start, so a later call sees the one after it.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean greenish(int pixel) {
		// Loose thresholds absorb the colour drift of JPEG compression.
		return Color.green(pixel) > 150 && Color.red(pixel) < 100;
	}

	/** Starts the camera screen with the country as the default setting and a picture in its camera. */
	private PassportPhotoActivity startFor(int country) {
		// commit() stores the country before the screen is started and reads its settings.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("countryPref", Integer.toString(country)).commit();
		PictureCamera.picture = CameraRig.jpeg(1600, 1200);
		return CameraRig.start().get();
	}

	@Test
	public void captureCropsAndScalesToTheCountryAndOpensThePreview() {
		int canada = Media.country(context, "Canada");
		PassportPhotoActivity activity = startFor(canada);
		// The rig offers stabilisation off and on, and the screen has chosen on.
		assertEquals("on", CameraRig.camera(activity).getParameters().get("image-stabilization"));

		activity.findViewById(R.id.capture).performClick();

		Intent preview = started(activity, PreviewActivity.class);
		assertEquals(canada, preview.getIntExtra("selectedIndex", -1));
		// The crop file name ends in the country index, and its path adds .jpg to that name.
		assertTrue(preview.getStringExtra("cropFileName").endsWith(".CI-" + canada));
		assertTrue(preview.getStringExtra("cropFilePath").endsWith(preview.getStringExtra("cropFileName") + ".jpg"));
		File single = new File(preview.getStringExtra("singleImagePath"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "PassportPhoto/PassportPhotoSingle"),
				single.getParentFile());
		Bitmap photo = BitmapFactory.decodeFile(single.getPath());
		ImageManager sizes = new ImageManager(context);
		// The crop leaves a 10 px border of the source out before scaling.
		assertEquals(sizes.getScaledWidth(canada), photo.getWidth(), 10);
		assertEquals(sizes.getScaledHeight(canada), photo.getHeight(), 10);
		// Green at both edges shows the red bands were cropped away: with the 70 by 50
		// height-to-width ratio the frame shows for Canada, a centred crop of the 1200 px tall
		// picture is about 857 px wide, x 371 to 1229, inside the green band from 200 to 1400.
		assertTrue(greenish(photo.getPixel(1, 1)));
		assertTrue(greenish(photo.getPixel(photo.getWidth() - 2, photo.getHeight() / 2)));
	}

	@Test
	public void aFailedCaptureRestartsTheViewfinderAndADoubleTapTakesOnePicture() throws Exception {
		PassportPhotoActivity activity = startFor(Media.country(context, "Canada"));
		View capture = activity.findViewById(R.id.capture);
		// Three bytes that decode as no image; the screen must go back to previewing.
		PictureCamera.picture = new byte[] { 1, 2, 3 };
		capture.performClick();
		assertTrue(shadowOf(CameraRig.camera(activity)).isPreviewing());

		// Storage that takes no photo: a file stands where the single photos' folder goes.
		File folder = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle"));
		folder.getParentFile().mkdirs();
		// createNewFile returning true confirms the path was free before the file took it.
		assertTrue(folder.createNewFile());
		PictureCamera.picture = CameraRig.jpeg(1600, 1200);
		capture.performClick();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(shadowOf(CameraRig.camera(activity)).isPreviewing());
		// Removing the file lets the next capture create the folder.
		folder.delete();

		// hold keeps the picture callback back until deliver(), so the second click lands while a
		// capture is still pending.
		PictureCamera.hold = true;
		capture.performClick();
		capture.performClick();
		assertFalse(activity.isFinishing());
		PictureCamera.deliver();
		started(activity, PreviewActivity.class);
	}

	private static float frameRatio(PassportPhotoActivity activity) {
		ViewGroup.LayoutParams frame = activity.findViewById(R.id.template_frame).getLayoutParams();
		// Height over width of the template frame after taking 20 from each; a 120 by 160 frame
		// gives 140 / 100 = 1.4, Canada's 70 / 50.
		return (frame.height - 20) / (float) (frame.width - 20);
	}

	/** Runs the settings screen, picks a default country unless the index is -1, backs out and gives its result. */
	private static int settingsResult(Intent intent, int pick) {
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		if (pick >= 0) {
			// Row 0 is the country list, the first preference the settings screen adds; clicking
			// it opens its choice dialog.
			shadowOf(settings.getListView()).performItemClick(0);
			AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(countries.getListView()).performItemClick(pick);
			countries.dismiss();
			Screens.idle();
		}
		settings.onBackPressed();
		// RESULT_OK only when a different country was picked; backing out otherwise leaves
		// RESULT_CANCELED.
		return shadowOf(settings).getResultCode();
	}

	@Test
	public void countryPickAndSettingsRedrawTheTemplateAndTheMenuPosts() {
		// Started without startFor, so no countryPref is written first.
		PassportPhotoActivity activity = CameraRig.start().get();
		ImageView face = activity.findViewById(R.id.face);
		// Kept to show that the pick builds a new template bitmap.
		Bitmap before = ((BitmapDrawable) face.getDrawable()).getBitmap();

		activity.findViewById(R.id.country).performClick();
		Intent pick = started(activity, CountryPickerActivity.class);
		int canada = Media.country(context, "Canada");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(PassportPhotoActivity.SELECTED_INDEX_KEY, canada));
		assertEquals(Media.flag(context, canada), imageOf(activity.findViewById(R.id.country)));
		assertEquals(70 / 50f, frameRatio(activity), 0.02);
		assertNotSame(before, ((BitmapDrawable) face.getDrawable()).getBitmap());
		// The pick is also kept under SELECTED_INDEX_KEY in the screen's own preferences file.
		assertEquals(canada, activity.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0)
				.getInt(PassportPhotoActivity.SELECTED_INDEX_KEY, -1));

		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_SETTINGS));
		Intent unchanged = started(activity, Preferences.class);
		// Backing out unchanged returns RESULT_CANCELED, and the screen keeps Canada rather than
		// applying the stored default.
		shadowOf(activity).receiveResult(unchanged, settingsResult(unchanged, -1), null);
		assertEquals(Media.flag(context, canada), imageOf(activity.findViewById(R.id.country)));

		int argentina = Media.country(context, "Argentina");
		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_SETTINGS));
		Intent changed = started(activity, Preferences.class);
		// Picking Argentina returns RESULT_OK, so the screen applies countryPref again; its frame
		// is square.
		shadowOf(activity).receiveResult(changed, settingsResult(changed, argentina), null);
		assertEquals(Media.flag(context, argentina), imageOf(activity.findViewById(R.id.country)));
		assertEquals(1f, frameRatio(activity), 0.02);
		activity.onOptionsItemSelected(new RoboMenuItem(PassportPhotoActivity.MENUITEM_FACEBOOK));
		// The Facebook item from BaseActivity opens the share dialog URL.
		assertEquals("www.facebook.com", shadowOf(activity).getNextStartedActivityForResult().intent.getData().getHost());
	}

	@Test
	public void flashModesAreAppliedAndRemembered() {
		ActivityController<PassportPhotoActivity> first = CameraRig.start();
		PassportPhotoActivity activity = first.get();
		View strip = activity.findViewById(R.id.flipper);
		// Shown because the back camera offers flash modes.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flash).getVisibility());
		activity.findViewById(R.id.flash).performClick();
		Screens.idle();
		assertEquals(View.VISIBLE, strip.getVisibility());

		// Each choice sets the camera's flash mode and the matching icon on the flash button.
		activity.findViewById(R.id.flash_on).performClick();
		assertEquals("on", CameraRig.camera(activity).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_control_flash, imageOf(activity.findViewById(R.id.flash)));
		activity.findViewById(R.id.flash_off).performClick();
		assertEquals("off", CameraRig.camera(activity).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_control_no_flash, imageOf(activity.findViewById(R.id.flash)));
		activity.findViewById(R.id.flash_auto).performClick();
		assertEquals("auto", CameraRig.camera(activity).getParameters().getFlashMode());
		assertEquals(R.drawable.ic_control_auto_flash, imageOf(activity.findViewById(R.id.flash)));
		// Off is the last choice before the screen is destroyed, and the one the next screen must
		// restore.
		activity.findViewById(R.id.flash_off).performClick();
		first.pause().stop().destroy();

		Camera.Parameters reset = CameraRig.camera(activity).getParameters();
		// The camera is put on "on", so reading "off" after the restart shows the mode comes from
		// the remembered choice, not from the camera.
		reset.setFlashMode("on");
		CameraRig.camera(activity).setParameters(reset);
		PassportPhotoActivity again = CameraRig.start().get();
		assertEquals("off", CameraRig.camera(again).getParameters().getFlashMode());

		ShadowCamera.clearCameraInfo();
		// A camera offering only "off" has no real choice, and the flash button is gone.
		CameraRig.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "off");
		PassportPhotoActivity noFlash = CameraRig.start().get();
		assertEquals(View.GONE, noFlash.findViewById(R.id.flash).getVisibility());
	}

	/** Touches the middle of the view through the window, as a finger does. */
	private static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Centre of the view in screen coordinates, where the window's hit testing finds it.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View decor = activity.getWindow().getDecorView();
		// Dispatched through the decor view, so overlapping views and any overlay decide who gets
		// the touch, unlike performClick.
		decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second of idle time runs the click and anything it posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * A 640 by 360 dp landscape phone at xhdpi, so views get real sizes and positions.
	 */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void atPhoneSizeEachControlTakesATapAndTheWindowLiesOverTheCrop() {
		int germany = Media.country(context, "Germany");
		PassportPhotoActivity activity = startFor(germany);
		Screens.idle();

		// The clear part of the template against the centred crop of a 4:3 picture on the preview.
		ImageView face = activity.findViewById(R.id.face);
		Bitmap template = ((BitmapDrawable) face.getDrawable()).getBitmap();
		// The loops below scan in from both ends of the middle row to the first fully transparent
		// pixel, the template's window; the row must hold one or the scan runs off the bitmap.
		int row = template.getHeight() / 2, first = 0, last = template.getWidth() - 1;
		while (Color.alpha(template.getPixel(first, row)) != 0) first++;
		while (Color.alpha(template.getPixel(last, row)) != 0) last--;
		// last + 1 is the right edge of the last clear pixel; mapPoints turns both edges into view
		// coordinates.
		float[] window = { first, row, last + 1, row };
		face.getImageMatrix().mapPoints(window);
		int[] faceAt = new int[2], surfaceAt = new int[2];
		face.getLocationOnScreen(faceAt);
		View surface = activity.findViewById(R.id.surface_camera);
		surface.getLocationOnScreen(surfaceAt);
		ImageManager sizes = new ImageManager(context);
		// The 4:3 picture fills the surface's width, so its shown height is width * 0.75 and the
		// crop takes the required width-to-height ratio of that height; a 1280 px surface and a 35
		// by 45 size would give 1280 * 0.75 * 35 / 45 ≈ 747 px.
		float crop = surface.getWidth() * 0.75f * sizes.getRequiredWidth(germany) / sizes.getRequiredHeight(germany);
		float cropLeft = surfaceAt[0] + (surface.getWidth() - crop) / 2;
		// 3 px allows for rounding in the layout and the matrix.
		assertEquals(cropLeft, faceAt[0] + window[0], 3);
		assertEquals(cropLeft + crop, faceAt[0] + window[2], 3);

		tap(activity, R.id.country);
		assertEquals(CountryPickerActivity.class.getName(), nextStarted(activity));
		tap(activity, R.id.autofocus);
		assertTrue(shadowOf(CameraRig.camera(activity)).hasRequestedAutoFocus());
		int[] choices = { R.id.flash_on, R.id.flash_off, R.id.flash_auto };
		String[] modes = { "on", "off", "auto" };
		// Each round opens the strip with the flash button, then taps one mode.
		for (int i = 0; i < choices.length; i++) {
			tap(activity, R.id.flash);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.flipper).getVisibility());
			tap(activity, choices[i]);
			assertEquals(modes[i], CameraRig.camera(activity).getParameters().getFlashMode());
		}
		tap(activity, R.id.switch_camera_button);
		// Switching from back to front opens id 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		tap(activity, R.id.capture);
		assertEquals(PreviewActivity.class.getName(), nextStarted(activity));
		tap(activity, R.id.post_process_view);
		// post_process_view opens GridViewActivity.
		assertEquals(GridViewActivity.class.getName(), nextStarted(activity));
	}

	@Test
	public void switchCameraOnlyWithBothFacings() {
		PassportPhotoActivity activity = CameraRig.start().get();
		View switchCamera = activity.findViewById(R.id.switch_camera_button);
		// Visible because both a back and a front camera are registered.
		assertEquals(View.VISIBLE, switchCamera.getVisibility());
		Camera back = CameraRig.camera(activity);
		switchCamera.performClick();
		// The old camera is released, id 1 is opened, and the new one is previewing.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(CameraRig.camera(activity)).isPreviewing());

		ShadowCamera.clearCameraInfo();
		CameraRig.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "off,on,auto");
		PassportPhotoActivity backOnly = CameraRig.start().get();
		// With only a back camera the switch is gone.
		assertEquals(View.GONE, backOnly.findViewById(R.id.switch_camera_button).getVisibility());
	}

	@Test
	public void onlyASuccessfulFocusSetsTheFocusIcon() {
		PassportPhotoActivity activity = CameraRig.start().get();
		activity.findViewById(R.id.autofocus).performClick();
		Camera camera = CameraRig.camera(activity);
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// A failed focus leaves the plain icon.
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertEquals(R.drawable.ic_control_auto_focus, imageOf(activity.findViewById(R.id.autofocus)));
		activity.findViewById(R.id.autofocus).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A second request that succeeds sets the focus-set icon.
		assertEquals(R.drawable.ic_control_auto_focus_set, imageOf(activity.findViewById(R.id.autofocus)));
	}

	private static ViewGroup overlay(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The tutorial overlay is the decor view's second child; without it there is none and this
		// returns null.
		return decor.getChildCount() > 1 ? (ViewGroup) decor.getChildAt(1) : null;
	}

	private static String step(Activity activity) {
		return ((TextView) overlay(activity).findViewById(R.id.help_text)).getText().toString();
	}

	private static boolean letsThrough(ViewGroup overlay, View target) {
		// The next frame lays the overlay out, which takes the touchable areas.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Rect rect = new Rect();
		target.getGlobalVisibleRect(rect);
		// The touch lands at the centre of the target's visible area in window coordinates.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
		// onInterceptTouchEvent returning false means the overlay lets the touch reach the view
		// under it.
		return !overlay.onInterceptTouchEvent(touch);
	}

	@Test
	public void tutorialStepsAcrossCameraAndPreviewEndAtTheGridButton() {
		PictureCamera.picture = CameraRig.jpeg(1600, 1200);
		PassportPhotoActivity activity = CameraRig.start().get();
		// On a first start the screen offers the tutorial in a dialog; its neutral button begins
		// it.
		AlertDialog start = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.tutorial_dialog_title), shadowOf(start).getTitle());
		Screens.press(start, DialogInterface.BUTTON_NEUTRAL);

		assertEquals(context.getString(R.string.tutorial_step_1), step(activity));
		ViewGroup overlay = overlay(activity);
		assertTrue(overlay instanceof SelectiveTouchAreaLayout);
		// Step 1 opens only the country button to touches; capture is blocked.
		assertTrue(letsThrough(overlay, activity.findViewById(R.id.country)));
		assertFalse(letsThrough(overlay, activity.findViewById(R.id.capture)));

		activity.findViewById(R.id.country).performClick();
		// Returning a country advances the tutorial to step 2.
		shadowOf(activity).receiveResult(started(activity, CountryPickerActivity.class), Activity.RESULT_OK,
				new Intent().putExtra(PassportPhotoActivity.SELECTED_INDEX_KEY, 3));
		assertEquals(context.getString(R.string.tutorial_step_2), step(activity));
		activity.findViewById(R.id.autofocus).performClick();
		assertEquals(context.getString(R.string.tutorial_step_3), step(activity));
		// At step 3 capture is let through.
		assertTrue(letsThrough(overlay(activity), activity.findViewById(R.id.capture)));

		activity.findViewById(R.id.capture).performClick();
		Intent previewIntent = started(activity, PreviewActivity.class);
		// The preview is told the tutorial is running, so it continues at step 4 with Save open to
		// touches and Discard blocked.
		assertTrue(previewIntent.getBooleanExtra("tutorialInProgress", false));
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
		assertEquals(context.getString(R.string.tutorial_step_4), step(preview));
		assertTrue(letsThrough(overlay(preview), preview.findViewById(R.id.save)));
		assertFalse(letsThrough(overlay(preview), preview.findViewById(R.id.Discard)));

		// RESULT_OK from the preview brings the camera screen to step 5.
		shadowOf(activity).receiveResult(previewIntent, Activity.RESULT_OK, null);
		assertEquals(context.getString(R.string.tutorial_step_5), step(activity));
		activity.findViewById(R.id.post_process_view).performClick();
		// The grid button ends the tutorial and removes the overlay.
		assertEquals(null, overlay(activity));

		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		CameraRig.start();
		// A new camera screen shows no further dialog, so the finished tutorial is remembered.
		assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
	}
}
