/*
 * Runs a full-screen camera viewfinder for passport-style photos and draws a per-country face
 * template and head guide lines over the preview. The SurfaceHolder callbacks open a camera in
 * surfaceCreated, size and start the preview in surfaceChanged, and release it in
 * surfaceDestroyed. startCameraPreview also lays out the template through setOverlayTemplate. A
 * capture runs from the button or camera key through takePicture to the JPEG callback, which crops
 * and scales the image in showImagePreview, writes it with saveBitmap and opens PreviewActivity
 * with the file paths. The country index, launch flag, version and flash mode live in one private
 * SharedPreferences file, and button handlers and activity results advance a HelpTutorial session.
 */
package com.norvinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravanor.android.R;
import com.norvinia.android.HelpTutorial.OnHelpScreenLoaded;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PassportPhotoActivity extends BaseActivity implements
		SurfaceHolder.Callback, OnClickListener, ImageManagerData, Debug,
		OnHelpScreenLoaded
{
	private static final String	TAG								= PassportPhotoActivity.class
																		.getSimpleName();

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on RESULT_PICK_COUNTRY,
	 * RESULT_SETTINGS and RESULT_PREVIEW.
	 */
	private static final int	RESULT_PICK_COUNTRY				= 0;
	protected static final int	RESULT_GALLERY					= 1;

	public static final String	FROM_GALLERY					= "from_gallery";
	public static final String	FROM_CAMERA						= "from_camera";
	public static final String	FROM_LANDING					= "from_landing";

	private static final int	CHECK_FOR_NEWFILE				= 1;
	private static final int	RESULT_PREVIEW					= 3;
	private static final int	ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET		= 3;
	private static final int	ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE	= 4;

	/**
	 * Filled in by surfaceCreated from Camera.getCameraInfo; when several cameras face the same
	 * way, the last id found is the one kept.
	 */
	private boolean				mBackFacingCamera;
	private boolean				mFrontFacingCamera;
	private int					mFrontCameraId;
	private int					mBackCameraId;

	private static final int	MENUITEM_CHANGE_COUNTRY			= 0;
	static final int			MENUITEM_INFO					= 1;
	public static final int		MENUITEM_SETTINGS				= 2;
	private static final int	RESULT_SETTINGS					= 2;
	public static final int		MENUITEM_UPGRADE				= 3;
	public static final int		MENUITEM_FACEBOOK				= 4;
	public static final int		MENUITEM_RATE					= 5;
	public static final int		MENUITEM_TUTORIAL				= 6;

	/**
	 * Static flag read by onPrepareOptionsMenu to decide whether the upgrade item is added.
	 */
	public static boolean		PLUS_VERSION_INSTALLED;

	public static final boolean	CAMERA_SWITCH_ENABLED			= true;
	public static final String	SELECTED_INDEX_KEY				= "SELECTED_INDEX";

	/**
	 * Name of the private SharedPreferences file shared by savePreferences, getPreferenceValue and
	 * the flash-mode helpers.
	 */
	public static String		PREFS_NAME						= "com.norvinia.android.prefs";
	private static final String	COUNTRY_SELECTED				= "current_selection";
	private static final String	VERSION							= "version";
	public static final int		HELP_DIALOG						= 101;
	private static final int	TIP_DIALOG						= 102;
	protected static final long	PREVIEW_TIME					= 5000;
	static final String			HELP_FILE_URL					= "file:///android_asset/help.html";

	/**
	 * Country index used when no stored or settings value exists; it indexes the R.array resources
	 * read in setOverlayTemplate.
	 */
	public static int			DEFAULT_COUNTRY					= 65;

	private static final String	FLASH_MODE						= "FLASH_MODE";
	private static final int	SUCCESS							= 0;
	private static final int	ERROR							= -1;

	private float				mScale;

	private static final float	HELP_ANIMATION_DELTA			= 18;
	private static final long	HELP_ANIMATION_PERIOD			= 500;

	/**
	 * mPreviewRunning tells surfaceChanged and finish whether stopPreview is needed;
	 * mCaptureInProgress blocks a second takePicture until startCameraPreview clears it.
	 */
	private boolean				mPreviewRunning					= false;
	private boolean				mCaptureInProgress				= false;

	private boolean				mFromGallery;
	private CameraView			mSurfaceView;
	private SurfaceHolder		mSurfaceHolder;
	private ImageButton			mCountryButton;
	private ImageButton			mPostProcessImageButton;
	private ImageButton			mCaptureButton;
	private RelativeLayout		mPostCaptureButtonsContainer;
	private ImageButton			mEditButton;
	private ImageButton			mSaveButton;
	private ImageButton			mDiscardButton;

	private ImageButton			mSwitchCamera;

	private ImageButton			mFocusButton;
	private ImageButton			mRotateButton;
	private ImageButton			mFlashButton;
	private ImageView			mFlashDivider;
	private LinearLayout		mFlipper;
	private Animation			mInAnimation;
	private Animation			mOutAnimation;
	private FrameLayout			mFullTemplate;
	private ImageView			mHeadTop;
	private ImageView			mHeadBottom;

	private ImageView			mTemplateFrame;
	private ImageView			mQuickTipsImage;
	private Context				mContext;
	private TextView			mQuickTipsDismissText;
	protected String[]			mPrevList;
	private ImageManager		mImageManager;
	/**
	 * Index of the chosen country into the template, head-line and icon arrays; it is stored under
	 * SELECTED_INDEX_KEY on every setOverlayTemplate call and in onPause.
	 */
	int							selected_index				= DEFAULT_COUNTRY;

	private ImageView			mOverlayTemplate;

	private ProgressBar			mProgressBar;
	private RelativeLayout		mViewfinderButtonsContainer;
	private ImageView			mLeftShadow;
	private ImageView			mRightShadow;

	private ProgressDialog		mProgressDialog;

	private int					mDispHeight					= 0;
	private int					mDispWidth;
	/**
	 * Required height divided by required width for the selected country, set in
	 * setOverlayTemplate; showImagePreview divides by it to size the crop, so a template must be
	 * laid out before a capture is processed.
	 */
	private float				mTemplateAspectRatio;
	private Uri					mCroppedImageUri			= null;
	private boolean				mEditAfterSave				= false;
	/**
	 * 0 selects the back camera and 1 the front camera; surfaceCreated keeps this choice across
	 * surface recreation when that camera exists.
	 */
	private int					mCurrentCamera				= 0;

	private AlertDialog			mQuickTipsDialog;

	private ImageView			mPostCaptureImageFrame;
	private ImageView			mPostCaptureImage;
	private WeakReference<Bitmap>	mPreviewBitmap;
	private int					mVersion;
	/**
	 * Set by saveBitmap and passed to PreviewActivity; saveBitmap itself writes only the file at
	 * mSingleFilePath.
	 */
	private String				mCropFilePath;
	private String				mCropFileName;
	/**
	 * 1 on first launch, because getPreferenceValue returns 1 for an unsaved LAUNCH key, and 0
	 * once any onPause has written LAUNCH.
	 */
	private int					mLaunch;
	private String				mSingleFilePath;
	/**
	 * Set only when the photo grid is opened, so that onPause releases the camera in that case;
	 * onResume resets it.
	 */
	protected boolean			mReleaseCamera;
	private boolean				mIsSmallScreen;
	private HelpTutorial		mHelp;
	private int					mHelpSessionCurrentLayout	= R.layout.help_1;
	/**
	 * Control currently pulsing for the tutorial, so that showNextHelp can stop its animation
	 * before it shows the next step.
	 */
	private View				mViewBeingAnimated;
	private int					countryPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// requestWindowFeature must come before setContentView, which is why the window is
		// configured first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mScale = getResources().getDisplayMetrics().density;

		setContentView(R.layout.camera_surface);
		mContext = this;

		mSurfaceView = (CameraView) findViewById(R.id.surface_camera);

		mSurfaceView.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Tapping the preview triggers autofocus; mAutoFocusCallback swaps the focus icon
				// when focus succeeds.
				mCamera.autoFocus(mAutoFocusCallback);

			}
		});

		mFromGallery = getIntent().getBooleanExtra(FROM_GALLERY, false);

		
		mViewfinderButtonsContainer = (RelativeLayout) findViewById(R.id.viewfinder_buttons_container);

		mLeftShadow = (ImageView) findViewById(R.id.left_shadow);
		mRightShadow = (ImageView) findViewById(R.id.right_shadow);

		mQuickTipsImage = (ImageView) findViewById(R.id.quick_tips);
		mQuickTipsDismissText = (TextView) findViewById(R.id.textView1);
		mQuickTipsImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				hideQuickTips();
			}

		});

		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBar);

		mFlipper = (LinearLayout) findViewById(R.id.flipper);
		mFlipper.setVisibility(View.GONE);
		// The flash-mode strip slides in and out. The in-animation makes it visible when the slide
		// starts and the out-animation hides it when the slide ends, so the strip stays visible
		// for the whole slide.
		mInAnimation = AnimationUtils.makeInAnimation(mContext, false);
		mOutAnimation = AnimationUtils.makeOutAnimation(mContext, true);
		mInAnimation.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation arg0)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationStart(Animation animation)
			{

				mFlipper.setVisibility(View.VISIBLE);

			}

		});
		mOutAnimation.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				mFlipper.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

		});

		ImageButton flashOn = (ImageButton) findViewById(R.id.flash_on);
		ImageButton flashOff = (ImageButton) findViewById(R.id.flash_off);
		ImageButton flashAuto = (ImageButton) findViewById(R.id.flash_auto);

		mSwitchCamera = (ImageButton) findViewById(R.id.switch_camera_button);
		// Hidden until surfaceCreated finds both a front and a back camera.
		hideSwitchCamera();

		mSwitchCamera.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				switchCamera();

			}

		});

		// Each flash choice closes the strip, updates the flash icon and applies the mode;
		// setFlashMode stores the mode only if the camera accepts it.
		flashOn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mFlipper.startAnimation(mOutAnimation);
				mFlashButton.setImageResource(R.drawable.ic_control_flash);
				setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			}
		});
		flashOff.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mFlipper.startAnimation(mOutAnimation);
				mFlashButton.setImageResource(R.drawable.ic_control_no_flash);
				setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

			}
		});
		flashAuto.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mFlipper.startAnimation(mOutAnimation);
				mFlashButton.setImageResource(R.drawable.ic_control_auto_flash);
				setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

			}
		});

		mFlashDivider = (ImageView) findViewById(R.id.flash_divider);
		mFlashButton = (ImageButton) findViewById(R.id.flash);
		mFlashButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				// Toggles the strip according to its current visibility.
				if (mFlipper.getVisibility() == View.VISIBLE)
				{
					mFlipper.startAnimation(mOutAnimation);
				}
				else
				{
					mFlipper.startAnimation(mInAnimation);
				}

			}
		});

		mCaptureButton = (ImageButton) findViewById(R.id.capture);
		mCaptureButton.setOnClickListener(this);

		mFocusButton = (ImageButton) findViewById(R.id.autofocus);
		mFocusButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				mCamera.autoFocus(mAutoFocusCallback);
				// Focusing moves the tutorial from the focus step to the capture step;
				// showNextHelp does nothing when no session is running.
				showNextHelp(R.layout.help_3);

			}
		});

		mCountryButton = (ImageButton) findViewById(R.id.country);
		mCountryButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				showCountryDialog();

			}
		});

		mFullTemplate = (FrameLayout) findViewById(R.id.template);

		mHeadTop = (ImageView) findViewById(R.id.head_top_line);
		mHeadBottom = (ImageView) findViewById(R.id.head_bottom_line);

		mOverlayTemplate = (ImageView) findViewById(R.id.face);
		mTemplateFrame = (ImageView) findViewById(R.id.template_frame);

		// Index from the private preferences; onResume may replace it with the settings value.
		selected_index = getPreferenceValue(this, SELECTED_INDEX_KEY);

		mLaunch = getPreferenceValue(this, "LAUNCH");

		// first launch starts with automatic flash
		if (mLaunch == 1)
		{
			saveFlashModePreference(Camera.Parameters.FLASH_MODE_AUTO);
		}

		mPostProcessImageButton = (ImageButton) findViewById(R.id.post_process_view);

		mPostProcessImageButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				// Flags the camera for release in onPause, since the grid activity is about to
				// cover this one; onResume hides the progress bar again. Passing layout -1 ends
				// any tutorial session.
				mReleaseCamera = true;
				mProgressBar.setVisibility(View.VISIBLE);
				Intent i = new Intent(PassportPhotoActivity.this,
						GridViewActivity.class);
				i.putExtra(android.content.Intent.EXTRA_TEXT, "PassportPhoto");
				i.putExtra(PassportPhotoActivity.FROM_CAMERA, true);
				startActivity(i);
				showNextHelp(-1);

			}
		});

		mImageManager = new ImageManager(this);

		determineScreenSize();

		getVersion();
	}

	private void getVersion()
	{
		// Reads versionCode into mVersion for showQuickTips; if the package lookup fails, mVersion
		// keeps its default of 0.
		PackageManager pm = getPackageManager();
		try
		{
			android.content.pm.PackageInfo pi = pm.getPackageInfo(
					getPackageName(), 0);
			mVersion = pi.versionCode;
		}
		catch (NameNotFoundException e)
		{
		}

	}

	private void determineScreenSize()
	{
		// Marks the screen small when its size class is small, or when it is normal with density
		// at or below DENSITY_MEDIUM (160 dpi); large and xlarge screens never count as small. A
		// normal 240 dpi screen, for example, is not small.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			if (determineScreenDensity() <= DisplayMetrics.DENSITY_MEDIUM)
			{
				mIsSmallScreen = true;
			}
		}
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
		{
			mIsSmallScreen = true;
		}

	}

	private int determineScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int logicalDensity = metrics.densityDpi;

		return logicalDensity;
	}

	private void setupCameraViewfinderLayout()
	{
		// Lays out the template for the current index before applying the small or large styling.
		setOverlayTemplate(selected_index);

		// Small screens get a solid control background instead of the right scroll shadow.
		if (mIsSmallScreen)
		{
			mViewfinderButtonsContainer
					.setBackgroundResource(R.drawable.passport_viewfinder_control_bg);
		}
		else
		{

			mRightShadow.setImageResource(R.drawable.passport_right_shadow_scroll);
			mRightShadow.setVisibility(View.VISIBLE);

		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

	}

	@Override
	protected void onStop()
	{
		super.onStop();

	}

	@Override
	protected void onPause()
	{
		// Persists the index and clears the first-launch flag, so the next getPreferenceValue for
		// LAUNCH returns 0.
		savePreferences(this, SELECTED_INDEX_KEY, selected_index);
		savePreferences(this, "LAUNCH", 0);

		// The camera is released here only when the photo grid was opened; in other cases this
		// method leaves the camera to surfaceDestroyed.
		if (mReleaseCamera)
		{
			mCamera.stopPreview();
			mCamera.release();
		}
		System.gc();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// The callback and the 4:3 aspect are set on every resume, so a recreated surface again
		// reaches surfaceCreated and surfaceChanged.
		mSurfaceView.setAspectRatio(4, 3);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mReleaseCamera = false;

		// A launch from the gallery skips the country from settings.
		if (!mFromGallery)
			getSettings();

		mLaunch = getPreferenceValue(this, "LAUNCH");
		showQuickTips();

		// After the first launch, the index stored in the private preferences overrides the
		// settings value just read; on first launch the settings value, or DEFAULT_COUNTRY,
		// stands.
		if (mLaunch != 1)
		{
			selected_index = getPreferenceValue(this, SELECTED_INDEX_KEY);
		}
		mProgressBar.setVisibility(View.GONE);

		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

	}

	@Override
	protected void onDestroy()
	{

		mImageManager = null;
		super.onDestroy();
	}

	private void getSettings()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		// countryPref is stored as a string and parsed to an int; when it is absent, the value
		// falls back to DEFAULT_COUNTRY.
		countryPreference = Integer.parseInt(prefs.getString(
				"countryPref",
				Integer.toString(DEFAULT_COUNTRY)));
		selected_index = countryPreference;

		Log.d(TAG, "countryPreference = " + countryPreference);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(COUNTRY_SELECTED, selected_index);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish()
	{
		// Stops a running preview before finishing and clears the flag, so the preview is not
		// stopped twice.
		if (mPreviewRunning)
		{
			mCamera.stopPreview();
			mPreviewRunning = false;
		}

		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = true;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_CAMERA:
				if (mCaptureInProgress == false)
				{
					takePicture();
					mCaptureInProgress = true;
					break;
				}
			case KeyEvent.KEYCODE_BACK:
				if (mQuickTipsImage.getVisibility() == View.VISIBLE)
				{
					hideQuickTips();
					break;
				}

			default:
				retval = super.onKeyDown(keyCode, event);
				break;
		}
		return retval;
	}

	/**
	 * Called when options menu is about to be shown. Updates options menu to
	 * the latest state according to system status.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// The menu is cleared and rebuilt each time, so items are not added twice and the upgrade
		// item follows the current PLUS_VERSION_INSTALLED state.
		menu.clear();

		menu.add(0, MENUITEM_CHANGE_COUNTRY, 0, R.string.change_country)
				.setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(0, MENUITEM_TUTORIAL, 0, R.string.tutorial).setIcon(
				android.R.drawable.ic_menu_help);

		// Add Rate in market Option
		menu.add(0, MENUITEM_RATE, 0, R.string.rate).setIcon(
				android.R.drawable.btn_star);

		// Add Facebook Option
		menu.add(0, MENUITEM_FACEBOOK, 0, R.string.facebook).setIcon(
				R.drawable.ic_menu_facebook);

		// Add Upgrade app Option menu
		if (Config.SHOW_UPGRADE_DIALOG && !PLUS_VERSION_INSTALLED)
		{
			menu.add(0, MENUITEM_UPGRADE, 0, R.string.upgrade).setIcon(
					R.drawable.android_market);
		}
		menu.add(0, MENUITEM_SETTINGS, 0, R.string.settings).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, MENUITEM_INFO, 0, R.string.info).setIcon(
				android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item; onActivityResult applies the settings result under
		// RESULT_SETTINGS.
		switch (item.getItemId())
		{
			case MENUITEM_CHANGE_COUNTRY:

				showCountryDialog();
				break;

			case MENUITEM_INFO:

				showDialog(HELP_DIALOG);
				break;

			case MENUITEM_SETTINGS:

				Intent settingsActivity = new Intent(getBaseContext(),
						Preferences.class);

				startActivityForResult(settingsActivity, RESULT_SETTINGS);
				break;
			case MENUITEM_UPGRADE:

				Utils.buyFromMarket(this);
			case MENUITEM_FACEBOOK:
				super.onOptionsItemSelected(item);
				break;
			case MENUITEM_RATE:
				Utils.rateAppInMarket(this);
				break;
			case MENUITEM_TUTORIAL:
				startHelp();
			default:
				break;
		}

		return true;

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Only HELP_DIALOG is built here; any other id yields null.
		Dialog dialog = null;
		switch (id)
		{
			case HELP_DIALOG:
				dialog = createHelpDialog();
				break;
		}

		return dialog;
	}

	private void setOverlayTemplate(int position)
	{
		// The display size is read again on each call, so the head lines and frame follow the
		// current screen height.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDispHeight = dm.heightPixels;
		mDispWidth = dm.widthPixels;

		selected_index = position;
		
		savePreferences(this, SELECTED_INDEX_KEY, selected_index);
		
		mTemplateAspectRatio = mImageManager.getRequiredHeight(selected_index)
				/ mImageManager.getRequiredWidth(selected_index);

		try
		{
			// The overlay bitmap spans the display width. On any failure a toast appears and the
			// method returns, leaving the head lines, frame and icon as they were.
			Bitmap bitmap = ImageManager.createOverlayTemplateBitmap(mDispWidth,
					mTemplateAspectRatio);
			mOverlayTemplate.setImageBitmap(bitmap);
		}
		catch (OutOfMemoryError oome)
		{
			Toast.makeText(this,
					"Unable to show the template\n Low memory",
					Toast.LENGTH_SHORT).show();
			return;
		}
		catch (Exception e)
		{
			Toast.makeText(this,
					"Unable to show the template\n Low memory",
					Toast.LENGTH_SHORT).show();
			return;
		}

		FrameLayout.LayoutParams pt = (FrameLayout.LayoutParams) mHeadTop.getLayoutParams();
		// Head guide lines sit at per-country percentages of the display height. With a 480 px
		// display and values of 10 and 80, the top line gets a 48 px top margin and the bottom
		// line a 96 px bottom margin.
		pt.topMargin = (mDispHeight * getResources().getIntArray(R.array.head_top_pc)[selected_index]) / 100;
		mHeadTop.setLayoutParams(pt);

		FrameLayout.LayoutParams pb = (FrameLayout.LayoutParams) mHeadBottom.getLayoutParams();
		pb.bottomMargin = (mDispHeight * (100 - getResources().getIntArray(R.array.head_bottom_pc)[selected_index])) / 100;
		mHeadBottom.setLayoutParams(pb);

		float aspectRatio = 1.3333334f;

		int imgheight = mDispHeight;
		int imgwidth = (int) (mDispHeight * aspectRatio);

		// The frame matches a crop as tall as the display and is 20 px larger each way. A 480 px
		// display with a ratio of 1.25 gives a 384 px crop width and a 404 x 500 frame.
		int cropHeight = imgheight;
		int cropWidth = (int) (cropHeight / mTemplateAspectRatio);

		FrameLayout.LayoutParams pf = (FrameLayout.LayoutParams) mTemplateFrame.getLayoutParams();
		pf.width = cropWidth + 20;
		pf.height = cropHeight + 20;
		mTemplateFrame.setLayoutParams(pf);

		int icon_res_id;

		// The country button icon is looked up by drawable name from the icons array at the same
		// index.
		icon_res_id = getResources().getIdentifier(
				getResources().getStringArray(R.array.icons)[selected_index],
				"drawable", getPackageName());

		mCountryButton.setImageResource(icon_res_id);

	}

	/**
	 * Picks the supported preview size with the largest area that fits within both width and
	 * height, or null when none fits. For an 800 x 480 surface offered 640 x 480, 800 x 480 and
	 * 1280 x 720, the code skips 1280 x 720 and picks 800 x 480 over 640 x 480 (384000 vs 307200
	 * pixels).
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters)
	{
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			if ((size.width <= width) && (size.height <= height))
			{
				if (result == null)
				{
					result = size;
				}
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return (result);
	}

	/**
	 * Returns an exact PICTURE_WIDTH x PICTURE_HEIGHT match as soon as one is seen. Otherwise it
	 * returns the largest-area size within both bounds, or null when every size is larger.
	 */
	private Camera.Size getPictureSize(Camera.Parameters parameters)
	{
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPictureSizes())
		{
			if (size.width == PICTURE_WIDTH && size.height == PICTURE_HEIGHT)
			{
				result = size;
				break;
			}
			else if ((size.width <= PICTURE_WIDTH) && (size.height <= PICTURE_HEIGHT))
			{
				if (result == null)
				{
					result = size;
				}
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return (result);
	}

	private Camera	mCamera;

	/**
	 * Stops and releases the current camera, opens the other one by its recorded id, reapplies the
	 * settings and restarts the preview on the same holder; mCurrentCamera toggles between 0 and
	 * 1.
	 */
	protected void switchCamera()
	{
		try
		{
			mCamera.stopPreview();
			mCamera.release();
			if (mCurrentCamera == 1)
			{
				mCamera = Camera.open(mBackCameraId);
				mCurrentCamera = 0;

			}
			else
			{
				mCamera = Camera.open(mFrontCameraId);
				mCurrentCamera = 1;
			}
			applyCameraSettings(mCamera);
			mCamera.setPreviewDisplay(mSurfaceHolder);

			startCameraPreview();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0)
	{
		try
		{
			// Scans all cameras, then opens the one named by mCurrentCamera if it exists, or else
			// whichever kind exists, back first. The preview itself starts later, in
			// surfaceChanged, and any failure shows an error dialog.
			int numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo camInfo = new Camera.CameraInfo();
			for (int i = 0; i < numberOfCameras; i++)
			{
				Camera.getCameraInfo(i, camInfo);
				if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					mFrontFacingCamera = true;
					mFrontCameraId = i;
				}
				else if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					mBackFacingCamera = true;
					mBackCameraId = i;
				}
			}

			if (mCurrentCamera == 0 && mBackFacingCamera)
			{
				mCamera = Camera.open(mBackCameraId);
				mCurrentCamera = 0;
			}
			else if (mCurrentCamera == 1 && mFrontFacingCamera)
			{
				mCamera = Camera.open(mFrontCameraId);
				mCurrentCamera = 1;
			}
			else if (mBackFacingCamera)
			{
				mCamera = Camera.open(mBackCameraId);
				mCurrentCamera = 0;
			}
			else if (mFrontFacingCamera)
			{
				mCamera = Camera.open(mFrontCameraId);
				mCurrentCamera = 1;
			}

			// Switching is offered only when both a front and a back camera were found.
			if (mBackFacingCamera && mFrontFacingCamera)
			{

				if (CAMERA_SWITCH_ENABLED)
				{
					showSwitchCamera();
				}
			}
			else
			{
				hideSwitchCamera();
			}

			applyCameraSettings(mCamera);

			mCamera.setPreviewDisplay(arg0);

		}
		catch (Exception e)
		{
			showErrorDialog("Failed to start Camera");
		}
	}

	private void hideSwitchCamera()
	{
		mSwitchCamera.setVisibility(View.GONE);

	}

	private void showSwitchCamera()
	{
		mSwitchCamera.setVisibility(View.VISIBLE);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		if (mCamera != null)
		{
			try
			{
				// The preview is stopped before its size is changed. When no supported size fits,
				// the camera keeps its current size, and any exception is ignored.
				if (mPreviewRunning == true)
					mCamera.stopPreview();

				Parameters parameters = mCamera.getParameters();

				Camera.Size size = getBestPreviewSize(w, h, parameters);

				if (size != null)
				{

					parameters.setPreviewSize(size.width, size.height);
					mCamera.setParameters(parameters);
				}

				startCameraPreview();

			}

			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0)
	{
		if (mCamera != null)
		{
			try
			{
				// The flag is cleared first, so finish does not call stopPreview on the released
				// camera.
				mPreviewRunning = false;
				mCamera.release();
			}

			catch (Exception e)
			{
			}
		}
	}

	private void applyCameraSettings(Camera camera)
	{
		// Sets the picture size and auto white balance, then calls the scene, flash and
		// stabilisation helpers. The flash button and divider are shown only when the camera
		// supports flash, and the saved mode is applied (auto when none is saved).
		Camera.Parameters params = camera.getParameters();

		Camera.Size picSize = getPictureSize(params);

		params.setPictureSize(picSize.width, picSize.height);
		params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		mCamera.setParameters(params);

		CameraSettings.setCameraAutoScene(camera);
		CameraSettings.setCameraAutoWhiteBalance(camera);

		if (CameraSettings.isFlashSupported(camera))
		{
			String mode = getFlashModePreference();
			CameraSettings.setFlashMode(camera, mode);
			mFlashButton.setVisibility(View.VISIBLE);
			mFlashDivider.setVisibility(View.VISIBLE);
		}
		else
		{
			mFlashButton.setVisibility(View.GONE);
			mFlashDivider.setVisibility(View.GONE);
		}

		CameraSettings.setImageStabilization(camera);

	}

	public void setFlashMode(String mode)
	{
		try
		{

			Parameters params = mCamera.getParameters();
			params.setFlashMode(mode);
			mCamera.setParameters(params);

			// The preference is written only after setParameters succeeds, so an unsupported mode
			// is not remembered.
			saveFlashModePreference(mode);
		}
		catch (Exception e)
		{
			Toast.makeText(this,
					"Sorry, this flash mode is not supported on your device",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void saveFlashModePreference(String mode)
	{
		SharedPreferences.Editor prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE).edit();
		prefs.putString(FLASH_MODE, mode);
		prefs.commit();
	}

	private String getFlashModePreference()
	{
		String mode = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(
				FLASH_MODE, Camera.Parameters.FLASH_MODE_AUTO);
		return mode;
	}

	@Override
	public void onClick(View arg0)
	{
			// Guards against double taps: the flag stays set until startCameraPreview runs again.
			if (mCaptureInProgress == false)
			{
				mCaptureInProgress = true;
				takePicture();
			}
		

	}

	protected void launchPreviewActivity()
	{
		// Passes the paths set by saveBitmap and whether the tutorial is running; the result comes
		// back as RESULT_PREVIEW.
		Intent i = new Intent(this, PreviewActivity.class);
		i.putExtra("selectedIndex", selected_index);
		i.putExtra("singleImagePath", mSingleFilePath);
		i.putExtra("cropFilePath", mCropFilePath);
		i.putExtra("cropFileName", mCropFileName);
		i.putExtra("tutorialInProgress", mHelp.sessionInProgress());
		startActivityForResult(i, RESULT_PREVIEW);
	}

	protected void startCameraPreview()
	{
		// Lays out the template again on every start, so the aspect ratio used for the next crop
		// matches the selected country. If startPreview throws, the activity finishes, but the
		// flags below are still set.
		setupCameraViewfinderLayout();

		try
		{
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Unable to start preview", Toast.LENGTH_SHORT).show();
			finish();
		}

		mPreviewRunning = true;
		mCaptureInProgress = false;
	}

	Camera.PictureCallback	mPictureCallbackJpeg	= new Camera.PictureCallback()
													{
														@Override
														public void onPictureTaken(
																final byte[] data,
																Camera camera)
														{
															// The preview stays stopped while the image is
															// processed and the preview activity runs; a
															// failed capture restarts it.
															mCamera.stopPreview();
															// Cleared so that deleteSavedImage removes only a
															// file written for this capture.
															mSingleFilePath = null;
															
															// On failure the written file is removed and the
															// viewfinder resumes; on success the preview
															// activity opens and the focus icon returns to its
															// unset state.
															if (!showImagePreview(data))
															{
																deleteSavedImage();
																startCameraPreview();
															}
															else
															{
																launchPreviewActivity();
																mFocusButton.setImageResource(R.drawable.ic_control_auto_focus);
															}

														}
													};

	/**
	 * Crops the JPEG to the template's aspect ratio, centred, then scales it to the per-country
	 * size from ImageManager. Returns false on low memory or any exception, and the caller then
	 * deletes the single file. A photo that saveBitmap could not write also returns false.
	 */
	protected boolean showImagePreview(byte[] data)
	{
		boolean success = true;

		try
		{
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			
			WeakReference<Bitmap> weakBM = new WeakReference<Bitmap>(bm);

			int cropWidth;
			int cropHeight;
			int cropX;
			int cropY;

			int srcHeight = bm.getHeight();
			int srcWidth = bm.getWidth();
			// rotate only selects the axis to crop. A portrait frame keeps its full width and is
			// cropped at top and bottom; nothing is rotated here.
			boolean rotate = (srcHeight > srcWidth);

			if (rotate)
			{

				// Portrait example: 960 x 1280 with a ratio of 1.25 gives a 960 x 768 crop
				// starting at y = 256.
				cropWidth = srcWidth;
				cropHeight = (int) (cropWidth / mTemplateAspectRatio);

				cropX = 0;
				cropY = (srcHeight - cropHeight) / 2;

			}
			else
			{

				// Landscape example: 1280 x 960 with a ratio of 1.25 gives a 768 x 960 crop
				// starting at x = 256.
				cropHeight = srcHeight;
				cropWidth = (int) (cropHeight / mTemplateAspectRatio);

				cropX = (srcWidth - cropWidth) / 2;
				cropY = 0;

			}

			int sw = mImageManager.getScaledWidth(selected_index);
			int sh = mImageManager.getScaledHeight(selected_index);

			Matrix matrix = new Matrix();
			// The scale factors map the crop, less its 10 px border, onto the target pixel size.
			// For example, a 960-wide crop (950 kept) with a target width of 600 gives 0.632.
			float swf = (float) sw / (float) (cropWidth - BORDER);
			float shf = (float) sh / (float) (cropHeight - BORDER);
			matrix.postScale(swf, shf);

			Bitmap croppedBM = Bitmap
					.createBitmap(bm, 
							cropX, cropY, cropWidth - BORDER, cropHeight - BORDER,
							matrix, true);

			// The result of saveBitmap becomes this method's result, so a failed write also leads
			// the caller to delete the file and restart the preview.
			success = saveBitmap(croppedBM);

			// Only the decoded source bitmap is recycled here.
			releaseBitmap(weakBM);

		}
		catch (OutOfMemoryError err)
		{
			Toast.makeText(this,
					"Unable to show preview\n Low memory",
					Toast.LENGTH_SHORT).show();
			success = false;
			err.printStackTrace();
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	private boolean saveBitmap(Bitmap bitmap)
	{
		// Builds a time-stamped name, derives the crop path without writing it, and writes the
		// bitmap as a quality-100 JPEG with the single_ prefix into the PassportPhotoSingle
		// folder. Returns false when the folder can't be created, the file can't be opened or
		// compress fails.
		boolean saved = false;

		Date d = new Date(System.currentTimeMillis());
		Calendar c = Calendar.getInstance();
		c.setTime(d);

		// Calendar.MONTH is zero-based and Calendar.HOUR_OF_DAY uses a 24-hour clock. The selected
		// index is appended after ".CI-".
		String title = "PPP-" + c.get(Calendar.MONTH) + "-"
				+ c.get(Calendar.DATE) + "-" + c.get(Calendar.YEAR) + "_"
				+ c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "-"
				+ c.get(Calendar.SECOND) + ".CI-" + selected_index;

		mCropFileName = title;
		mCropFilePath = Utils.getFullPath("PassportPhoto/"
				+ mCropFileName + ".jpg");

		String singleFileDirPath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle");
		mSingleFilePath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle/single_"
				+ mCropFileName + ".jpg");

		File dir = new File(singleFileDirPath);
		// Proceeds only if the folder already exists or was just created.
		if (dir.exists() || dir.mkdirs())
		{
			File f = new File(mSingleFilePath);
			try (OutputStream fos = new FileOutputStream(f))
			{
				saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				saved = false;
				e.printStackTrace();
			}
		}
		return saved;
	}

	private void deleteSavedImage()
	{
		// Nothing to delete when no path was set for this capture.
		if (mSingleFilePath == null)
			return;
		File f = new File(mSingleFilePath);
		if (f.exists())
			f.delete();
	}

	private void releaseBitmap(WeakReference<Bitmap> weakBitmap)
	{
		// The referent may already have been cleared; only a live bitmap is recycled.
		if (weakBitmap != null && weakBitmap.get() != null)
		{
			weakBitmap.get().recycle();

			System.gc();

		}
	}

	private void takePicture()
	{
		try
		{
			// Only the JPEG callback is registered; if takePicture throws, the activity finishes.
			mCamera.takePicture(null, null, mPictureCallbackJpeg);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Failed to take picture", Toast.LENGTH_SHORT)
					.show();

			finish();
		}
	}

	/**
	 * Rounds by formatting to at most two decimals and parsing back, with DecimalFormat's default
	 * HALF_EVEN rounding. For example, 3.14159 gives 3.14, and 2.0 formats as "2" and returns 2.0.
	 */
	double roundTwoDecimals(double d)
	{
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		return Double.valueOf(twoDForm.format(d));
	}

	private void showCountryDialog()
	{
		// The picker returns the chosen index under SELECTED_INDEX_KEY, which onActivityResult
		// reads.
		Intent countryIntent = new Intent(this, CountryPickerActivity.class);
		startActivityForResult(countryIntent, RESULT_PICK_COUNTRY);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case RESULT_PICK_COUNTRY:
					// A missing extra falls back to index 0; choosing a country advances the
					// tutorial to the focus step.
					setOverlayTemplate(data.getIntExtra(SELECTED_INDEX_KEY, 0));
					showNextHelp(R.layout.help_2);
					break;
				case RESULT_SETTINGS:
				{
					// The template is redrawn only when the settings actually changed the index.
					int prev_index = selected_index;
					getSettings();
					if (prev_index != selected_index)
						setOverlayTemplate(selected_index);
					break;
				}
				case RESULT_PREVIEW:

					// Returning from the preview moves the tutorial to its last step, the photo
					// grid button.
					showNextHelp(R.layout.help_5);
					break;

				default:
					break;
			}
		}

	}

	private Dialog createHelpDialog()
	{
		// Shows the bundled help page in a WebView with JavaScript enabled, inside a dialog that
		// uses the full-screen platform theme.
		WebView w = new WebView(this);
		w.getSettings().setJavaScriptEnabled(true);
		w.loadUrl(HELP_FILE_URL);

		Dialog d = new Dialog(this, android.R.style.Theme);
		d.setContentView(w);
		d.setTitle(R.string.help_title);
		return d;
	}

	private void showErrorDialog(String errorMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error").setCancelable(true).setMessage(errorMessage)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void savePreferences(Context context, String key, int value)
	{
		// commit writes synchronously, so the values saved in onPause are stored before it
		// returns.
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE).edit();
		prefs.putInt(key, value);
		prefs.commit();
	}

	public int getPreferenceValue(Context context, String key)
	{
		// Defaults differ per key: SELECTED_INDEX_KEY gives DEFAULT_COUNTRY, VERSION gives 0, and
		// any other key, such as LAUNCH, gives 1. That last default is what makes an unsaved
		// LAUNCH read as a first launch.
		int value = 1;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (key.equals(SELECTED_INDEX_KEY))
		{
			value = prefs.getInt(key, DEFAULT_COUNTRY);
		}
		else
			
		if (key.equals(VERSION))
		{
			value = prefs.getInt(key, 0);
		}
		else
			value = prefs.getInt(key, 1);

		return value;
	}

	private void showQuickTips()
	{

		// Records the running versionCode when it differs from the stored one, then offers the
		// tutorial.
		int savedVersion = getPreferenceValue(this, VERSION);
		if (mVersion != savedVersion)
		{
			savePreferences(getApplicationContext(), VERSION, mVersion);
		}

		showHelpTutorialIfNeeded();

	}

	protected void hideQuickTips()
	{
		// Clearing the drawable lets its bitmap be collected.
		mQuickTipsImage.setVisibility(View.GONE);
		mQuickTipsDismissText.setVisibility(View.GONE);
		mQuickTipsImage.setImageDrawable(null);
		System.gc();
	}

	private void showHelpTutorialIfNeeded()
	{
		// The tutorial object is created once per activity instance, so the start dialog is
		// offered at most once per instance, on the first onResume.
		if (mHelp == null)
		{
			mHelp = new HelpTutorial(this, this);
			if (mHelp.isHelpSessionNeeded())
				showStartTutorialDialog();
		}
	}

	private void showStartTutorialDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog can't be cancelled; its only button dismisses it and begins the tutorial.
		builder.setTitle(R.string.tutorial_dialog_title)
				.setCancelable(false)
				.setMessage(R.string.tutorial_dialog_message)
				.setNeutralButton(R.string.tutorial_dialog_start,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								startHelp();

							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onHelpScreenLoaded(View view, int layout)
	{
		// HelpTutorial calls this with each inflated help screen. The method sets the screen's
		// text, pulses the control for that step and records the control in mViewBeingAnimated;
		// the capture step also fades the head guide lines.
		TextView tv = (TextView) view.findViewById(R.id.help_text);
		if (layout == R.layout.help_1)
		{
			mViewBeingAnimated = mCountryButton;
			tv.setText(R.string.tutorial_step_1);
			mCountryButton.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.scale));
		}
		else if (layout == R.layout.help_2)
		{
			mViewBeingAnimated = mFocusButton;
			tv.setText(R.string.tutorial_step_2);
			mFocusButton.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.scale));
		}
		else if (layout == R.layout.help_3)
		{
			mViewBeingAnimated = mCaptureButton;
			tv.setText(R.string.tutorial_step_3);
			mCaptureButton.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.scale));
			mHeadTop.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade));
			mHeadBottom.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade));
		}
		else if (layout == R.layout.help_5)
		{
			mViewBeingAnimated = mPostProcessImageButton;
			tv.setText(R.string.tutorial_step_5);
			mPostProcessImageButton.startAnimation(AnimationUtils.loadAnimation(
					mContext, R.anim.scale));
		}

	}

	private void showNextHelp(int layout)
	{
		// Acts only during a tutorial session. It cancels the previous control's pulse and starts
		// a 1 ms identity scale to redraw that control at normal size; after the capture step it
		// also cancels the head-line fades and sets their alpha back to 255. Layout -1 ends the
		// session, and any other value shows that screen.
		if (mHelp != null && mHelp.sessionInProgress())
		{
			if (mViewBeingAnimated != null)
			{
				mViewBeingAnimated.getAnimation().cancel();
				mViewBeingAnimated.getAnimation().reset();
				Animation resetAnim = new ScaleAnimation(1f, 1f, 1f, 1f);
				resetAnim.setDuration(1);
				mViewBeingAnimated.startAnimation(resetAnim);
				if (mViewBeingAnimated == mCaptureButton)
				{
					mHeadTop.getAnimation().cancel();
					mHeadBottom.getAnimation().cancel();
					mHeadTop.setAlpha(255);
					mHeadBottom.setAlpha(255);
				}

			}
			if (layout == -1)
			{
				mHelp.endHelp();
			}
			else
				mHelp.show(layout);
		}
	}

	private void startHelp()
	{
		// Steps are listed in tutorial order (country, focus, capture, photo grid), each with the
		// one control it may touch. The flow then advances through showNextHelp from those
		// controls' handlers and onActivityResult; mHelp must already exist, which showQuickTips
		// in onResume ensures.
		List<HelpData> helpDataList = new ArrayList<HelpData>();

		HelpData h1 = new HelpData();
		h1.setLayout(R.layout.help_1);
		h1.addTouchable(mCountryButton);
		helpDataList.add(h1);

		HelpData h2 = new HelpData();
		h2.setLayout(R.layout.help_2);
		h2.addTouchable(mFocusButton);
		helpDataList.add(h2);

		HelpData h3 = new HelpData();
		h3.setLayout(R.layout.help_3);
		h3.addTouchable(mCaptureButton);
		helpDataList.add(h3);

		HelpData h4 = new HelpData();
		h4.setLayout(R.layout.help_5);
		h4.addTouchable(mPostProcessImageButton);
		helpDataList.add(h4);
		
		mHelp.setAllOverlayAndTouchableViews(helpDataList);
		mHelp.show(R.layout.help_1);

	}

	AutoFocusCallback	mAutoFocusCallback	= new AutoFocusCallback()
													{

														@Override
														public void onAutoFocus(
																boolean success,
																Camera camera)
														{
															// Only a successful focus changes the icon; the icon
															// is reset after a capture reaches the preview
															// activity.
															if (success)
															{

																mFocusButton.setImageResource(R.drawable.ic_control_auto_focus_set);
															}
														}

													};

}
