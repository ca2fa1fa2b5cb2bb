/*
 * Shows the images of the "PassportPhoto" media-store bucket, newest first, as a thumbnail grid,
 * and switches to a swipeable fullscreen view when a cell is tapped. One shared Cursor,
 * imageCursor, feeds both modes: the grid adapter reads rows from it, and the fullscreen views
 * follow its current position, which the arrows, swipes and deletes move. The fullscreen page
 * alternates between two sets of views inside a ViewFlipper, so one set slides out while the other
 * slides in. Discard, share, print and edit act on whichever row the cursor is on. After the
 * external editor returns, a listing of the single-image folder is compared with a snapshot taken
 * before launch to detect a new file, and a new single image is turned into a photosheet on a
 * background task.
 */
package com.norvinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.dravanor.android.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class FullscreenPhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, ImageManagerData, Debug {
	protected static final int TIMER_EXPIRED = 0;
	public static final int GRID_IMAGE_HEIGHT = 170;
	public static final int GRID_IMAGE_WIDTH = 255;
	private static final long OPTIONS_TIMER_PERIOD = 5 * 1000; 
	public static final String INITIAL_POSITION = "intial_position";
	/**
	 * Result codes returned by CreatePassportPhotosheetTask.doInBackground and checked in
	 * onPostExecute.
	 */
	public static final int ERROR = 0;
	public static final int SUCCESS = 1;

	/**
	 * Each value serves three roles: request code for startActivityForResult, message code for
	 * messageHandler, and the value kept in mLastEditMode; -1 in mLastEditMode means no edit is
	 * pending.
	 */
	private static final int ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET = 0;
	private static final int ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE = 1;
	
	private static final String TAG = FullscreenPhotoActivity.class.getSimpleName();
	/**
	 * Cursor position of the image last shown fullscreen; only setImageFromTNImage writes it, and
	 * refreshes, edit handling and the arrow visibility read it back.
	 */
	private int mSelectedPosition = 0;

	// Top part
	private ImageView mHeading;

	// middle area
	private GridView mGridView;
	private RelativeLayout mGridviewContainer;
	private Button mEmptyButton;
	private TextView mEmptyTextView;
	/**
	 * Holds two pages; page 1 is mImage1, mSingleImage1, mSingleImageFrame1 and mFlag1, page 2 the
	 * matching "2" views.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * Whichever of mImage1 or mImage2 is on the visible page; showNext and showPrevious compare it
	 * by identity to choose the other page.
	 */
	private ImageView mImage;
	private ImageView mImage1;
	private ImageView mImage2;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private TextView mPrevText;
	private TextView mNextText;
	private ImageView mPrev;
	private ImageView mNext;
	private LinearLayout mPrevContainer;
	private LinearLayout mNextContainer;
	private RelativeLayout mBottomOptionsContainer;
	private ImageView mDiscard;
	private ImageView mShare;
	private ImageView mEdit;
	private ImageView mPrint;

	private ImageAdapter mAdapter;

	// Not public
	private boolean mFromCamera;
	/**
	 * Query result with _ID in column 0 and DATA in column 1; it is closed and replaced on every
	 * refresh, and its current position is the image every fullscreen action works on.
	 */
	private Cursor imageCursor;
	private ImageLoader mImageLoader;
	private int mDisplayWidth;
	private int mDisplayHeight;
	/**
	 * These three un-numbered fields alias the page-1 or page-2 views of the visible page and are
	 * always swapped together with mImage.
	 */
	private ImageView mSingleImage1;
	private ImageView mSingleImage2;
	private ImageView mSingleImage;
	private ImageView mSingleImageFrame1;
	private ImageView mSingleImageFrame2;
	private ImageView mSingleImageFrame;
	private ImageView mFlag1;
	private ImageView mFlag2;
	private ImageView mFlag;
	/**
	 * Set once the editor has been started and cleared in onRestart, so only a return from the
	 * editor triggers the edit handlers there.
	 */
	private boolean imageEditorLaunched;
	/**
	 * Names in the single-image folder captured just before the editor opens; null means there is
	 * no snapshot, so both edit handlers skip the comparison, and it is reset to null once a new
	 * name is found.
	 */
	protected String[] mPrevList;
	private int mLastEditMode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window calls come before setContentView, since a window feature can't be requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photo_fullscreen);

		// Whether we were launched from the camera
		mFromCamera = getIntent().getBooleanExtra("from_camera", false);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mDisplayWidth = metrics.widthPixels;
		mDisplayHeight = metrics.heightPixels;
		float density  = metrics.density;

		// The query can yield null; the adapter, updatePrevNextButtonStates and
		// refreshCursorAndViews all check for that.
		imageCursor = getImageCursor(this, "PassportPhoto");
		mImageLoader = new ImageLoader(this);

		mHeading = (ImageView) findViewById(R.id.heading);
		mGridviewContainer = (RelativeLayout) findViewById(R.id.gridview_container);
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new ImageAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setColumnWidth((int) getResources().getDimension(R.dimen.grid_column_width));
		// The view switch comes first, then the refresh moves the freshly queried cursor to the
		// tapped row so the fullscreen page shows that row.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showFullscreenView();
				refreshCursorAndViews(position);
			}
		});

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		// One detector serves the activity's own onTouchEvent and both flipper images, so a swipe
		// is recognized wherever it lands.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		mBottomOptionsContainer = (RelativeLayout) findViewById(R.id.photofullscreenactivity_bottom_container);
		mImage = (ImageView) findViewById(R.id.fullscreen_photo_1);
		mImage1 = (ImageView) findViewById(R.id.fullscreen_photo_1);
		mImage2 = (ImageView) findViewById(R.id.fullscreen_photo_2);
		// The flipper images would otherwise take touches without a swipe being seen; forwarding
		// them lets flings and taps over a photo reach MyGestureDetector.
		mImage1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}

		});
		mImage2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		mPrev = (ImageView) findViewById(R.id.prev_button);
		mNext = (ImageView) findViewById(R.id.next_button);
		mPrevText = (TextView) findViewById(R.id.prev_text);
		mNextText = (TextView) findViewById(R.id.next_text);
		mPrevContainer = (LinearLayout) findViewById(R.id.prev_container);
		mNextContainer = (LinearLayout) findViewById(R.id.next_container);
		mDiscard = (ImageView) findViewById(R.id.discard);
		mShare = (ImageView) findViewById(R.id.share);
		mEdit = (ImageView) findViewById(R.id.edit);
		mPrint = (ImageView) findViewById(R.id.print);

		// Stored preferences decide which action buttons appear; a hidden button takes no space
		// because GONE is used.
		if (Utils.getShareConfigFromSharedPrefs(this)) {
            mShare.setVisibility(View.VISIBLE);
		} else {
            mShare.setVisibility(View.GONE);		    
		}
		
        if (Utils.getEditConfigFromSharedPrefs(this)) {
            mEdit.setVisibility(View.VISIBLE);
        } else {
            mEdit.setVisibility(View.GONE);         
        }
        
        if (Utils.getPrintConfigFromSharedPrefs(this)) {
            mPrint.setVisibility(View.VISIBLE);
        } else {
            mPrint.setVisibility(View.GONE);         
        }
        
		mPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoPreviousImage();
			}
		});

		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNextImage();
			}
		});

		// The labels reuse the arrow's handler, showing the pressed state only for the duration of
		// the click.
		mPrevText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPrev.setPressed(true);
				mPrev.performClick();
				mPrev.setPressed(false);
			}
		});

		mNextText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNext.setPressed(true);
				mNext.performClick();
				mNext.setPressed(false);
			}
		});

		// With a single row both arrows stop taking clicks; with more rows gotoNextImage and
		// gotoPreviousImage still stop at the ends through isLast and isFirst.
		if (imageCursor != null) {
			if (imageCursor.getCount() == 1) {
				mNext.setClickable(false);
				mPrev.setClickable(false);
			}
		}


		mDiscard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenPhotoActivity.this);
				builder.setTitle(R.string.discard).setCancelable(false).setMessage(R.string.discardwarning)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Column 0 is _ID, per the projection in getImageCursor.
							long imageId = imageCursor.getLong(0);
							int deletedPosition = imageCursor.getPosition();
							// if the last image is deleted, move to the previous one, otherwise stay at the same position
							int newPosition = (deletedPosition + 1 == imageCursor.getCount() ? deletedPosition-1 : deletedPosition) ;
							// A row's content URI is the external images URI with its id appended;
							// the same pattern is used by share, print and edit.
							Uri deleteImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ imageId);
							getContentResolver().delete(deleteImage, null, null);
							refreshCursorAndViews(newPosition);

						} catch (Exception e) {
						}
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		mShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					long imageId = imageCursor.getLong(0);

					Uri shareImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ imageId);

					startShareMediaActivity(shareImageUri);				

				} catch (Exception e) {
					// Something wrong with the reading of the imageId from imageCursor - do we want to propagate this
					// to the user?
				}

			}
		});

		mEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					boolean isSingleImage = false;
					// First we figure out if this is a passport photo or a photo sheet
					String photosheetPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					Log.d(TAG, "photosheetPath = " + photosheetPath);
					String singleImagePath = ImageManager.getSingleImageFileNameFromPhotosheetPath(photosheetPath);
					Log.d(TAG, "singleImagePath = " + singleImagePath);
					File tmp = new File(singleImagePath);
					Uri uri = null;
					if (tmp.exists()) {
						File prevDirFile = tmp.getParentFile();
						Log.d(TAG, "parentDir = " + prevDirFile.getAbsolutePath());
						// The folder listing is saved before the editor opens so
						// handleSingleImageEdit and handlePhotoSheetEdit can later spot a file the
						// editor added.
						mPrevList = prevDirFile.list();

						// Edit of single photo
						uri = getImageUriFromFilepath(singleImagePath);
						Log.d(TAG, "Edit image Uri = " + uri.toString());
						Log.d(TAG, "Single image folder count = " + mPrevList.length);
						isSingleImage = true;
					} else {
						// Edit of photosheet
						String filepath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle/.");
						Log.d(TAG, "singleImagePath = " + filepath);
						File prevDirFile = new File(filepath);
						if (prevDirFile.exists()) {
							prevDirFile = prevDirFile.getParentFile();
							Log.d(TAG, "parentDir = " + prevDirFile.getAbsolutePath());
							mPrevList = prevDirFile.list();
						}
						long imageId = imageCursor.getLong(0);
						uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ imageId);
						// If that folder does not exist, mPrevList keeps whatever it held before,
						// possibly null, and the later comparison is skipped in that case.
						if (mPrevList != null) {
							Log.d(TAG, "Photosheet image folder count = " + mPrevList.length);
						}
					}
					// The flag picks the request code and therefore which edit handler runs on
					// return.
					startEditMediaActivity(uri, isSingleImage);	
				} catch (CursorIndexOutOfBoundsException e) {
					// Something is wrong, recover!
				}
			}	
		});

		mPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					long imageId = imageCursor.getLong(0);

					Uri shareImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ imageId);
					ContentResolver cr = getContentResolver();
					// The MIME type comes from the content resolver, and the URI goes both as
					// EXTRA_STREAM and as the intent data to the picker activity.
					String imageType = cr.getType(shareImageUri);

					final Intent intent = new Intent(
							FullscreenPhotoActivity.this,
							PrinterPickerActivity.class);
					intent.setType(imageType);

					intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
					intent.setDataAndType(shareImageUri, imageType);
					try{
						startActivity(intent);
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(FullscreenPhotoActivity.this,"No way to print image",Toast.LENGTH_SHORT).show();
					}

				} catch (CursorIndexOutOfBoundsException e) {
					// Something is wrong, recover!
				}
			}

		});

		mEmptyTextView = (TextView) findViewById(R.id.empty_gallery);

		mSingleImage1 = (ImageView) findViewById(R.id.single_image_1);
		mSingleImage2 = (ImageView) findViewById(R.id.single_image_2);
		mFlag1 = (ImageView) findViewById(R.id.flag_1);
		mSingleImageFrame1 = (ImageView) findViewById(R.id.single_image_frame_1);
		mSingleImageFrame2 = (ImageView) findViewById(R.id.single_image_frame_2);
		mFlag2 = (ImageView) findViewById(R.id.flag_2);

		// Page 1 is active first, matching mImage starting as mImage1.
		mSingleImage = mSingleImage1; // easier than doing everything twice all the time
		mSingleImageFrame = mSingleImageFrame1;
		mFlag = mFlag1;

		// The activity always opens in grid mode.
		showGridView();
	}

	/**
	 * Preload the thumbnails being probably shown 
	 */
    private void preloadThumbnails() {
        // Besides caching the first thumbnail, this leaves the shared cursor on row 0.
        if (imageCursor != null && imageCursor.getCount() > 0) {
        if (imageCursor.moveToFirst()) {
                mImageLoader.loadPhotoInCache(imageCursor.getLong(0));
            }
        }
    }

    /**
     * The current row's id goes to the photosheet screen as the "imageId" extra.
     */
    protected void showPhotosheet() {
		long imageId = imageCursor.getLong(0);
		Intent photoSheetActivity = new Intent(
				FullscreenPhotoActivity.this,
				ShowPhotosheetActivity.class);
		photoSheetActivity.putExtra("imageId", imageId);
		startActivity(photoSheetActivity);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Each mode loads its drawables on entry and the other mode's bitmaps are dropped, so only one
	 * mode's images are held at a time.
	 */
	private void setGridViewResources() {
		mHeading.setImageResource(R.drawable.titlebar_bg_passport_photo_sheets_landscape);
	}

	private void setFullscreenViewResources() {
		mSingleImageFrame1.setImageResource(R.drawable.passport_photo_frame);
		mSingleImageFrame2.setImageResource(R.drawable.passport_photo_frame);
		mDiscard.setImageResource(R.drawable.ic_control_delete);
        mShare.setImageResource(R.drawable.ic_control_share);
		mEdit.setImageResource(R.drawable.ic_control_edit_photo);
		mPrint.setImageResource(R.drawable.ic_control_print);
		viewFlipper.setVisibility(View.VISIBLE);
		mBottomOptionsContainer.setVisibility(View.VISIBLE);
	}

	private void releaseGridViewResource() {
		mHeading.setImageBitmap(null);
		System.gc();
	}

	/**
	 * Besides clearing bitmaps this hides the flipper and action bar; setFullscreenViewResources
	 * is the counterpart that reloads icons and shows them again.
	 */
	private void releaseFullscreenViewResource() {
		mSingleImage1.setImageBitmap(null);
		mSingleImage2.setImageBitmap(null);
		mSingleImageFrame1.setImageBitmap(null);
		mSingleImageFrame2.setImageBitmap(null);
		mImage1.setImageBitmap(null);
		mImage2.setImageBitmap(null);
		mImage1.setBackgroundDrawable(null);
		mImage2.setBackgroundDrawable(null);
		mDiscard.setImageBitmap(null);
		mShare.setImageBitmap(null);
		mEdit.setImageBitmap(null);
		mPrint.setImageBitmap(null);
		viewFlipper.setVisibility(View.GONE);
		mBottomOptionsContainer.setVisibility(View.GONE);
		System.gc();
	}

	/**
	 * Loads the heading first, then frees the fullscreen bitmaps; the arrows are hidden because
	 * the grid has no current image.
	 */
	private void showGridView() {
		setGridViewResources();
		releaseFullscreenViewResource();
		mGridviewContainer.setVisibility(View.VISIBLE);
		mHeading.setVisibility(View.VISIBLE);
		viewFlipper.setVisibility(View.GONE);
		mBottomOptionsContainer.setVisibility(View.GONE);
		mPrev.setVisibility(View.GONE);
		mNext.setVisibility(View.GONE);
	}

	/**
	 * Reverse of showGridView, plus a short swipe hint each time fullscreen opens.
	 */
	private void showFullscreenView() {
		setFullscreenViewResources();
		releaseGridViewResource();
		mGridviewContainer.setVisibility(View.GONE);
		mHeading.setVisibility(View.GONE);
		viewFlipper.setVisibility(View.VISIBLE);
		mBottomOptionsContainer.setVisibility(View.VISIBLE);
		mPrev.setVisibility(View.VISIBLE);
		mNext.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(), "Swipe to move between pictures", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onRestart() {
		// True when an edit handler has already refreshed the cursor, so the refresh below would
		// be redundant.
		boolean sheetEdited = false;
		if (imageEditorLaunched) {
			imageEditorLaunched = false;

			// Do what needs to be done when editor is quit
			if (mLastEditMode == ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET) {
				sheetEdited = handlePhotoSheetEdit();
			} else {
				sheetEdited = handleSingleImageEdit();
			}

			mLastEditMode = -1;
		}
		// Without an edit result the cursor is re-queried at the last shown position so changes
		// made while away, such as a deleted image, become visible.
		if (!sheetEdited) {
			refreshCursorAndViews(mSelectedPosition);
		}
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult, requestCode = " + requestCode + " resultCode = " + resultCode);
		if (data != null && data.getDataString() != null) {
			Log.d(TAG, "onActivityResult, intent data = " + Uri.parse(data.getDataString()).toString());
		}
		if (requestCode == ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET) {
			Log.d(TAG, "onActivityResult, sending delayed message for PhotoSheet edit");
			mLastEditMode = ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET;
			// The message is handled after this callback returns; whichever of this message or
			// onRestart runs second finds mPrevList null if the first found a new file, so the
			// rebuild is not started twice.
			messageHandler.sendEmptyMessage(ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET);
		} else if (requestCode == ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE) {
			// Single Image edit
			Log.d(TAG, "onActivityResult, sending delayed message for Single Image edit");
			mLastEditMode = ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE;
			messageHandler.sendEmptyMessage(ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE);
		} 
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity from the grid or the empty view; from fullscreen it returns to
		// the grid, first notifying the adapter so rows added or deleted meanwhile are shown.
		if (mGridviewContainer.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		} else if (mEmptyTextView.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
		} else {
			mAdapter.notifyDataSetChanged();
			showGridView();
		}
	}

	@Override
	protected void onDestroy() {
		// The loader's cache and context are released before the views and cursor so nothing is
		// left holding this activity.
		if (mImageLoader != null ){
			mImageLoader.clearCache();
			mImageLoader.releaseContext();
			mImageLoader = null;
		}
		releaseFullscreenViewResource();
		releaseGridViewResource();
		if (imageCursor != null)
			imageCursor.close();
		System.gc();
		super.onDestroy();
	}

	/**
	 * INVISIBLE keeps each arrow's space. With 3 rows, position 0 hides prev and shows next, and
	 * position 2 shows prev and hides next; with 1 row both are hidden, and with 0 rows next is
	 * hidden because 0 >= -1.
	 */
	public void updatePrevNextButtonStates() {
		if (imageCursor == null) {
			mPrevContainer.setVisibility(View.INVISIBLE);
			mNextContainer.setVisibility(View.INVISIBLE);
		} else {
			int total = imageCursor.getCount();
			if (mSelectedPosition == 0) {
				mPrevContainer.setVisibility(View.INVISIBLE);
			} else {
				mPrevContainer.setVisibility(View.VISIBLE);
			}
			if (mSelectedPosition >= total - 1) {
				mNextContainer.setVisibility(View.INVISIBLE);
			} else {
				mNextContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void startEditMediaActivity(Uri uri, boolean isSingleImage) {
		Log.d(TAG, "startEditMediaActivity: uri = " + uri + " isSingleImage = " + isSingleImage);

		try {
			// A missing editor takes the same path as a failed launch: a toast, then a market
			// search for the editor's package; if no market app exists either, nothing more
			// happens.
			if (Utils.IsEditorAppInstalled(getApplicationContext()) == false) {
			    throw new ActivityNotFoundException();
			}
			
			Intent i = new Intent();
			// The intent is bound to one editor package and carries the image both as EXTRA_STREAM
			// and as data.
			i.setPackage(Utils.PREFERRED_EDITOR_PACKAGE_NAME);
			i.setAction(Intent.ACTION_EDIT);
			i.setType("image/jpeg");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.setDataAndType(uri, "image/jpeg");
			startActivityForResult(i, isSingleImage?ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE:ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET);
			// Set only after startActivityForResult returns without throwing, so a failed launch
			// never makes onRestart run an edit handler.
			imageEditorLaunched = true;
			// onRestart runs before onActivityResult, so the mode is known from here.
			mLastEditMode = isSingleImage?ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE:ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET;
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Failed to launch editor. Please make sure PhotoShop Express 1.1 or above is installed", Toast.LENGTH_LONG).show();
			Intent gotoMarket = new Intent();
            gotoMarket.setAction(Intent.ACTION_VIEW);
            String uriString = "market://search?q=pname:" + Utils.PREFERRED_EDITOR_PACKAGE_NAME;
            Uri marketUri = Uri.parse(uriString);
            gotoMarket.setData(marketUri);
            try {
                startActivity(gotoMarket);
            } catch (ActivityNotFoundException e1) {
            }
		}
	}

	/**
	 * Wraps the send in a chooser; a missing handler shows a toast instead of crashing.
	 */
	protected void startShareMediaActivity(Uri shareImageUri) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);

		try{
			startActivity(Intent.createChooser(intent, "Send Image"));
		}
		catch(ActivityNotFoundException e)
		{
			Toast.makeText(this,"No way to share image",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called when the state of content changes (when a new image is created or an existing one is deleted/changed).
	 * @param newPosition the cursor position to show
	 */
	protected void refreshCursorAndViews(int newPosition) {
		// Nothing happens when no cursor exists, so a failed first query is not retried here.
		if (imageCursor != null) {
			imageCursor.close();
			imageCursor = null;
			imageCursor = getImageCursor(this, "PassportPhoto");

			if (imageCursor.getCount() > 0) {
				imageCursor.moveToPosition(newPosition);
				// The row is drawn into the view of the currently visible page; pages are not
				// swapped here.
				setImageFromTNImage(mImage,imageCursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND);
				setSingleImage();
			} else {
				showGalleryEmptyView();
			}
		}
	}

	/**
	 * Only hides the fullscreen parts and shows the empty text; onBackPressed then lets back close
	 * the activity.
	 */
	private void showGalleryEmptyView() {
		mBottomOptionsContainer.setVisibility(View.GONE);
		viewFlipper.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.VISIBLE);
		mPrev.setVisibility(View.GONE);
		mNext.setVisibility(View.GONE);
	}

	/**
	 * Sets an ImageView from a thumbnail image which has already been created
	 * @param iv the ImageView to set
	 * @param id the id for the MediaStore image
	 * @param kind either Images.Thumbnails.MICRO_KIND or Images.Thumbnails.MINI_KIND
	 */
	private void setImageFromTNImage(ImageView iv, long id, int kind) {
		// The cursor must already be on the row to show; this is the only place mSelectedPosition
		// is updated.
		mSelectedPosition = imageCursor.getPosition();
		// The view is tagged with the media id before the loader is asked to fill it.
		iv.setTag(id);
		mImageLoader.DisplayImage(id, iv, true,ImageLoader.INVALID_PLACEHOLDER);
		// update the prev and next buttons
		updatePrevNextButtonStates();
	}

	/**
	 * Sizes the visible page's frame and photo to the single image's aspect ratio, then sets the
	 * country flag, or falls back to a placeholder when the image is missing or undecodable.
	 */
	private void setSingleImage() {
		// Need to check image dimensions as we do not want to fill up the screen with a portrait image, for example
		WeakReference<Bitmap> mWeakSingleImageBitmap = null;
		String photosheetPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
		String singleImagePath = ImageManager.getSingleImageFileNameFromPhotosheetPath(photosheetPath);
		File tmp = new File(singleImagePath);
		if (tmp.exists()) {
			mWeakSingleImageBitmap = new WeakReference<Bitmap>(ImageManager.decodeFile(tmp));
		}
		if (mWeakSingleImageBitmap != null && mWeakSingleImageBitmap.get() != null) {
			RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) mSingleImageFrame.getLayoutParams();
			// Landscape or square images take half the screen width, portrait ones the full
			// height. Example: on an 800x480 display a 600x400 image gets a 400x266 frame, and a
			// 300x400 image gets a 360x480 frame.
			if (mWeakSingleImageBitmap.get().getWidth() >= mWeakSingleImageBitmap.get().getHeight()) {
				frameLayoutParams.width = mDisplayWidth / 2;
				frameLayoutParams.height = (int) (((float) frameLayoutParams.width * mWeakSingleImageBitmap.get().getHeight() ) / mWeakSingleImageBitmap.get().getWidth());
			} else {
				frameLayoutParams.height = mDisplayHeight;
				frameLayoutParams.width = (int) (((float) frameLayoutParams.height * mWeakSingleImageBitmap.get().getWidth() ) / mWeakSingleImageBitmap.get().getHeight());
			}
			mSingleImageFrame.setLayoutParams(frameLayoutParams);

			FrameLayout.LayoutParams singleImageLayoutParams = (FrameLayout.LayoutParams) mSingleImage.getLayoutParams();
			if (mWeakSingleImageBitmap.get().getWidth() >= mWeakSingleImageBitmap.get().getHeight()) {
				// The photo is the frame size minus frame_delta, scaled the same way so it sits
				// inside the frame.
				singleImageLayoutParams.width = (int) (mDisplayWidth / 2 - getResources().getDimension(R.dimen.frame_delta));
				singleImageLayoutParams.height = (int) (((float) singleImageLayoutParams.width * mWeakSingleImageBitmap.get().getHeight() ) / mWeakSingleImageBitmap.get().getWidth());
			} else {
				singleImageLayoutParams.height = (int) (mDisplayHeight - getResources().getDimension(R.dimen.frame_delta));
				singleImageLayoutParams.width = (int) (((float) singleImageLayoutParams.height * mWeakSingleImageBitmap.get().getWidth() ) / mWeakSingleImageBitmap.get().getHeight());
			}
			mSingleImage.setLayoutParams(singleImageLayoutParams);

			// The previous drawing cache is recycled before the new bitmap is assigned.
			if (mSingleImage.getDrawingCache() != null) {
				mSingleImage.getDrawingCache().recycle();
				System.gc();
			}
			mSingleImage.setImageBitmap(mWeakSingleImageBitmap.get());

			int countryIndex = Utils.getCountryIndexFromFilepath(photosheetPath);
			Log.d(TAG, "country index = " + countryIndex);
			// The flag drawable is looked up by name from the R.array.icons string array; an index
			// outside that array hides the flag.
			if (countryIndex >= 0 && countryIndex < getResources().getStringArray(R.array.icons).length) {
				mFlag.setVisibility(View.VISIBLE);
				int icon_res_id = getResources().getIdentifier(getResources().getStringArray(R.array.icons)[countryIndex], "drawable", getPackageName());
				mFlag.setImageResource(icon_res_id);
			} else {
				mFlag.setVisibility(View.GONE);
			}
		} else {
			// No usable single image from PassportPhotoSingle for this photosheet.
			if (!tmp.exists()) {
				Log.v(TAG, "photosheet single image does not exist");
			} else {
				Log.e(TAG, "photosheet single image decode failed");
			}
			mSingleImage.setImageResource(R.drawable.ic_control_camera_roll);
			RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) mSingleImageFrame.getLayoutParams();
			// The placeholder frame is square at 95% of the display height, e.g. 456x456 on a
			// 480-pixel-high display.
			frameLayoutParams.height = (int) (0.95 * mDisplayHeight);
			frameLayoutParams.width = frameLayoutParams.height;
			mSingleImageFrame.setLayoutParams(frameLayoutParams);
			mFlag.setVisibility(View.GONE);
		}
	}

	/**
	 * Gets a Cursor for a <code>Uri</code> created for the name of this gallery.
	 * @param c
	 * @param galleryFolder bucket name to query; null for the default gallery
	 */
	public Cursor getImageCursor (Context c, String galleryFolder) {
		String[] proj = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA
		};
		Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String dateAdded = MediaStore.Images.Media.DATE_ADDED;
		String s = (galleryFolder == null) ? "PassportPhoto" : galleryFolder;

		return getContentResolver().query(mediaUri, proj, MediaStore.Images.Media.BUCKET_DISPLAY_NAME+"=?", new String[] {s}, dateAdded +" DESC");
	}

    /**
     * Looks up the media-store row whose DATA equals the path; if none is found, a plain file URI
     * for the path is returned instead.
     */
    public Uri getImageUriFromFilepath(String filepath) {
        Uri fileUri = null;
        String[] proj = {
                MediaStore.Images.Media._ID
        };
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor localCursor = getContentResolver().query(mediaUri, proj, MediaStore.Images.Media.DATA+"=?", new String[] {filepath}, null); 
        if (localCursor != null && localCursor.getCount() > 0 && localCursor.moveToFirst()) {
            long id = localCursor.getLong(0);    
            fileUri =  Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Long.toString(id));
        } else {
            File file = new File(filepath);
            fileUri = Uri.fromFile(file);
        }
        localCursor.close();
        return fileUri;
    }
    
	/**
	 * Reads the shared imageCursor directly, so drawing a cell moves the cursor; this is why the
	 * click listener re-queries and repositions it before showing fullscreen.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ImageAdapter(Context c) {
		}

		public int getCount() {
			return imageCursor != null ? imageCursor.getCount() : 0;
		}

		/**
		 * Item and id are placeholders; the click listener works from the position alone.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			// A recycled cell is reused; only when none is offered is grid_item inflated.
			if (convertView == null) {
				mInflater = LayoutInflater.from(FullscreenPhotoActivity.this);
				try {
					convertView = mInflater.inflate(R.layout.grid_item, null);
				} catch (InflateException exp) {
					exp.printStackTrace();
					return convertView;
				} catch (Exception exp) {
					exp.printStackTrace();
					return convertView;
				}
			}
			iv = (ImageView) (convertView.findViewById(R.id.gridImage));
			ImageView flag = (ImageView) (convertView.findViewById(R.id.flag));
			if (imageCursor.moveToPosition(position)) {
				long id = imageCursor.getLong(0);
				iv.setTag(id);
				// The camera-roll drawable stands in until the loader fills the cell.
				mImageLoader.DisplayImage(id, iv, true,R.drawable.ic_control_camera_roll);
				
				String photosheetPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				int countryIndex = Utils.getCountryIndexFromFilepath(photosheetPath);
				// Same flag lookup as in setSingleImage, based on the photosheet's file path.
				if (countryIndex >= 0 && countryIndex < getResources().getStringArray(R.array.icons).length) {
					flag.setVisibility(View.VISIBLE);
					int icon_res_id = getResources().getIdentifier(getResources().getStringArray(R.array.icons)[countryIndex], "drawable", getPackageName());
					flag.setImageResource(icon_res_id);
				} else {
					flag.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Turns taps on the photo into opening the photosheet screen and horizontal flings into moving
	 * between images.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			//used for for identifying tap on imageView contained inside the viewFlipper
			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect r1 = new Rect(); 
			Rect r2 = new Rect(); 
			mImage1.getGlobalVisibleRect(r1);
			mImage2.getGlobalVisibleRect(r2);
			boolean o;
			// Both page rects are checked so a tap on whichever image is visible counts.
			if (r1.contains(x,y) || r2.contains(x,y)) {
				showPhotosheet();
				o = true;
			}
			else o = super.onSingleTapUp(event);
			return o;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Thresholds are in pixels and pixels per second. Example: a fling from x=300 to
				// x=200 with 40 pixels of vertical drift and a speed of 500 moves 100 > 50
				// leftward, so the next image is shown; a vertical drift of 300 cancels it.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					gotoNextImage();
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					gotoPreviousImage();
				}
			} catch (Exception e) {
				// nothing
			}
			// Always reports the fling as unhandled, whether or not the image changed.
			return false;
		}
	}

	public void gotoNextImage() {
		// The cursor moves first because showNext reads the current row; at the last row nothing
		// happens.
		if (!imageCursor.isLast()) {
			imageCursor.moveToNext();
			showNext();
			updatePrevNextButtonStates();
		}
	}   

	/**
	 * Switches the aliases to the hidden page, loads the new current row into it, and only then
	 * animates the flip so the incoming page already has its image.
	 */
	public void showNext() {
		viewFlipper.setInAnimation(slideLeftIn);
		viewFlipper.setOutAnimation(slideLeftOut);
		if (mImage == mImage1) {
			mImage = mImage2;
			mSingleImage = mSingleImage2;
			mSingleImageFrame = mSingleImageFrame2;
			mFlag = mFlag2;
			setImageFromTNImage(mImage2, imageCursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND);
			setSingleImage();
		} else {
			mImage = mImage1;
			mSingleImage = mSingleImage1;
			mSingleImageFrame = mSingleImageFrame1;
			mFlag = mFlag1;
			setImageFromTNImage(mImage1, imageCursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND);
			setSingleImage();
		}
		viewFlipper.showNext();
	}

	public void gotoPreviousImage() {
		// Mirror of gotoNextImage; at the first row nothing happens.
		if (!imageCursor.isFirst()) {
			imageCursor.moveToPrevious();
			showPrevious();
			updatePrevNextButtonStates();
		}
	}

	/**
	 * With only two pages the "other" page serves for both directions; only the animations and the
	 * flip direction differ from showNext.
	 */
	public void showPrevious() {
		viewFlipper.setInAnimation(slideRightIn);
		viewFlipper.setOutAnimation(slideRightOut);
		if (mImage == mImage1) {
			mImage = mImage2;
			mSingleImage = mSingleImage2;
			mSingleImageFrame = mSingleImageFrame2;
			mFlag = mFlag2;
			setImageFromTNImage(mImage2, imageCursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND);
			setSingleImage();
		} else {
			mImage = mImage1;
			mSingleImage = mSingleImage1;
			mSingleImageFrame = mSingleImageFrame1;
			mFlag = mFlag1;
			setImageFromTNImage(mImage1, imageCursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND);
			setSingleImage();
		}
		viewFlipper.showPrevious();
	}	

	private static final int SWIPE_MIN_DISTANCE = 50;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Touches that no child consumes reach the same detector, so swipes also work over the
	 * background.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Created when the activity is built, so messages are handled on the main thread where views
	 * may be touched.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET:
				Log.d(TAG, "ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET");
				handlePhotoSheetEdit();
				break;

			case ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE:
				Log.d(TAG, "ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE");
				handleSingleImageEdit();
				break;
			}
		}
	};

	/**
	 * Returns true when a new file was found, in which case the cursor has been refreshed and a
	 * photosheet rebuild started.
	 */
	private boolean handleSingleImageEdit() {
		Log.d(TAG, "handleSingleImageEdit START");
		boolean status = false;
		if (mPrevList != null) {
			File file = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle"));
			String[] newList = file.list();
			Log.d(TAG, "newList size = " + newList.length + ", prevList size = " + mPrevList.length);
			// List changed. Find out the difference
			boolean different;
			// Only added names count: with {a.jpg, b.jpg} before and {a.jpg, b.jpg, c.jpg} after,
			// c.jpg is picked; a removed name is ignored, and just the first new name is used.
			for(int i=0;i<newList.length;i++ ) {
				different = true;
				for(int j=0;j<mPrevList.length;j++) {
					if (newList[i].equals(mPrevList[j])) {
						different = false;
						break;
					}
				}
				if (different) {
					refreshCursorAndViews(mSelectedPosition);
					// The cursor is placed on the edited row so the country index comes from that
					// photosheet's path.
					imageCursor.moveToPosition(mSelectedPosition);
					status = true;
			        String photosheetPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
					int countryIndex = Utils.getCountryIndexFromFilepath(photosheetPath);
					Log.d(TAG, "Edited file = " + newList[i]);
					String singleFilepath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle/" + newList[i]);
					System.gc();
					new CreatePassportPhotosheetTask(singleFilepath, countryIndex).execute();
					break;
					
				}
			}
			// With no new file the snapshot is kept for a later check and the fullscreen icons are
			// reloaded.
			if (status) {
				mPrevList = null;
			} else {
				setFullscreenViewResources();
			}
		} else {
			Log.d(TAG, "mPrevList == NULL");
		}

		return status;
	}

	/**
	 * Same comparison as handleSingleImageEdit, but a new file only triggers a toast and a refresh
	 * at position 0, the newest row.
	 */
	private boolean handlePhotoSheetEdit() {
		Log.d(TAG, "handlePhotoSheetEdit START");
		boolean status = false;
		if (mPrevList != null) {
			File file = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle"));
			String[] newList = file.list();
			// List changed. Find out the difference
			boolean different;
			for(int i=0;i<newList.length;i++ ) {
				different = true;
				for(int j=0;j<mPrevList.length;j++) {
					if (newList[i].equals(mPrevList[j])) {
						different = false;
						break;
					}
				}
				if (different) {
					status = true;
					Toast.makeText(this, "Photosheet created", Toast.LENGTH_SHORT).show();
					refreshCursorAndViews(0);
					break;
				}
			}
			if (status) mPrevList = null;
		} else {
			Log.d(TAG, "mPrevList == NULL");
		}

		return status;
	}

	/**
	 * Builds a photosheet from an edited single image off the main thread, with a blocking
	 * progress dialog shown meanwhile.
	 */
	private class CreatePassportPhotosheetTask extends AsyncTask<Integer, Void, Integer> {
		private String mFilepath;
		private int mIndex;
		private ProgressDialog mProgressDialog;

		public CreatePassportPhotosheetTask(String filepath, int index) {
			mFilepath = filepath;
			mIndex = index;
			// The constructor runs on the calling main thread, freeing fullscreen bitmaps and
			// showing a non-cancelable spinner before the background work starts.
			releaseFullscreenViewResource();
			mProgressDialog = ProgressDialog.show(FullscreenPhotoActivity.this, "" , "Processing edited image...", true, false);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {

			ImageManager im = new ImageManager(FullscreenPhotoActivity.this);
			// On failure the decoded bitmap is recycled here; on success it is left to
			// createPassportImage.
			Bitmap bitmap = ImageManager.decodeFile(new File(mFilepath));
			Integer response = 0;
			WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(bitmap);
			if(im.createPassportImage(bitmap, mIndex, mFilepath)) {
				response = SUCCESS;
			}
			else {
				if (weakBitmap.get() != null) {
					weakBitmap.get().recycle();
				}
				System.gc();
				response = ERROR;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
		    // Success shows position 0, the newest row; failure keeps the image that was being
		    // edited.
		    int newPosition = 0;
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if(result.intValue() == SUCCESS) {
				Toast.makeText(FullscreenPhotoActivity.this, "Photosheet created", Toast.LENGTH_SHORT).show();
			
			}
			else {
				Toast.makeText(FullscreenPhotoActivity.this,"Unable to create Photo Sheet\n Low memory \n Close and try again",Toast.LENGTH_LONG).show();
				newPosition = mSelectedPosition;
			}
			refreshCursorAndViews(newPosition);
			// Restores the fullscreen icons and visibility that the constructor released.
			setFullscreenViewResources();
		}
	}
}
