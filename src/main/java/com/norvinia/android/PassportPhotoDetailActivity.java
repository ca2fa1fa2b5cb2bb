/*
 * Shows the photos of one MediaStore bucket in a full-screen pager, newest first, with delete,
 * share, edit and print actions on the current page. One cursor, mImageCursor, is shared by the
 * pager adapter and every action, so each reader first seeks it to the position it needs.
 * mPageIndex tracks the visible page. Editing snapshots a directory listing into mPrevList before
 * launching an external editor. On return, onRestart or a posted handler message compares the
 * listing again to find the saved file, then rebuilds a photosheet in the background or re-queries
 * the cursor.
 */
package com.norvinia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.dravanor.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The single-image bitmaps decoded for pager pages are kept in mBitmapCache, keyed by page
 * position, and recycled when a page is destroyed or the activity ends.
 */
public class PassportPhotoDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener, AdWhirlLayout.AdWhirlInterface, ImageManagerData, Debug {

	private static final String TAG = PassportPhotoDetailActivity.class.getSimpleName();

	public static final int ERROR   = 0;
	public static final int SUCCESS = 1;
	/**
	 * Request codes passed to startActivityForResult; they also serve as Handler message codes and
	 * as the values of mLastEditMode.
	 */
	private static final int ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE = 0;
	private static final int ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET  = 1;
	private ImageView     mDiscard;
	private ImageView     mShare;
	private ImageView     mEdit;
	private ImageView     mPrint;
	private RelativeLayout mBottomOptionsContainer;
	private LinearLayout  mPrevContainer;
	private LinearLayout  mNextContainer;
	private TextView      mPrevText;
	private TextView      mNextText;
	private ImageView     mPrev;
	private ImageView     mNext;
	/**
	 * Projection is _ID then DATA, so column 0 is always the MediaStore id; rows are ordered by
	 * DATE_ADDED descending.
	 */
	private Cursor        mImageCursor;
	/**
	 * Index of the page shown; it is written only by onPageSelected and read by every action
	 * button.
	 */
	private int 		  mPageIndex;
	/**
	 * Directory listing taken just before the editor starts; it is compared after the edit to find
	 * the new file, and cleared once a change is found.
	 */
	protected String[]    mPrevList;
	private ViewPager     mViewPager;
	private LayoutInflater mLayoutInflater;
	private int            mDisplayWidth;
	private int            mDisplayHeight;
	private ImageLoader    mImageLoader;
	/**
	 * Keys stay in the map after removeFromCache, with null values, so size() counts positions
	 * ever cached rather than live bitmaps.
	 */
	private HashMap<Integer,Bitmap> mBitmapCache = new HashMap<Integer,Bitmap>();
	private boolean         imageEditorLaunched;
	/**
	 * -1 after an edit result has been handled in onRestart; otherwise one of the two request
	 * codes.
	 */
	private int             mLastEditMode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hide title in full screen mode
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature must be requested before setContentView, which follows.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.photo_detail);

		mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mImageLoader    = new ImageLoader(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mDisplayWidth  = metrics.widthPixels;
		mDisplayHeight = metrics.heightPixels;

		// Get the position of the image to be displayed
		int initialPosition = getIntent().getIntExtra("intial_position", 0);

		// Runs before the pager exists; because mImageCursor is still null, the refresh only
		// queries and seeks and does not touch the adapter. An empty bucket finishes the activity
		// here.
		refreshCursorAndViews(initialPosition);

		// set up action button listeners
		mBottomOptionsContainer  = (RelativeLayout)findViewById(R.id.photofullscreenactivity_bottom_container);
		mPrev                    = (ImageView)findViewById(R.id.prev_button);
		mNext                    = (ImageView)findViewById(R.id.next_button);
		mPrevText                = (TextView)findViewById(R.id.prev_text);
		mNextText                = (TextView)findViewById(R.id.next_text);
		mPrevContainer           = (LinearLayout)findViewById(R.id.prev_container);
		mNextContainer           = (LinearLayout)findViewById(R.id.next_container);
		mDiscard                 = (ImageView)findViewById(R.id.discard);
		mShare                   = (ImageView)findViewById(R.id.share);
		mEdit                    = (ImageView)findViewById(R.id.edit);
		mPrint                   = (ImageView)findViewById(R.id.print);

		// Share, edit and print buttons are shown or removed according to per-user settings read
		// from shared preferences.
		if( Utils.getShareConfigFromSharedPrefs(this)){
			mShare.setVisibility( View.VISIBLE );
		}else{
			mShare.setVisibility( View.GONE );
		}

		if( Utils.getEditConfigFromSharedPrefs(this)){
			mEdit.setVisibility( View.VISIBLE );
		}else{
			mEdit.setVisibility( View.GONE );
		}

		if( Utils.getPrintConfigFromSharedPrefs(this)){
			mPrint.setVisibility( View.VISIBLE );
		}else{
			mPrint.setVisibility( View.GONE );
		}

		mPrev.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				gotoPreviousImage();
			}
		});

		mNext.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				gotoNextImage();
			}
		});

		// Tapping the label fires the arrow's own click handler, with the arrow drawn pressed
		// meanwhile.
		mPrevText.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				mPrev.setPressed(true);
				mPrev.performClick();
				mPrev.setPressed(false);
			}
		});

		mNextText.setOnClickListener(new View.OnClickListener() {           
			public void onClick(View v) {
				mNext.setPressed(true);
				mNext.performClick();
				mNext.setPressed(false);
			}
		});

		// With only one photo there is nowhere to page, so both arrows stop taking clicks.
		if (mImageCursor != null && mImageCursor.getCount() == 1) {
			mNext.setClickable(false);
			mPrev.setClickable(false);
		}

		mDiscard.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PassportPhotoDetailActivity.this);
				builder.setTitle(R.string.discard)
				.setCancelable(false)
				.setMessage(R.string.discardwarning)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try
						{
							// Re-seek is needed because pager page creation moves the shared
							// cursor to neighbouring positions.
							mImageCursor.moveToPosition( mPageIndex );
							long imageId = mImageCursor.getLong(0);
							int deletedPosition = mImageCursor.getPosition();
							int newPosition;
							// Example with 5 photos: deleting position 4 moves to 3, deleting
							// position 2 stays at 2, which now shows the next older photo.
							// Deleting the only photo gives -1, but the re-query is then empty and
							// the activity finishes.
							if ((deletedPosition+1) == mImageCursor.getCount()) {
								// Last photo has been deleted, so move to new last photo position
								newPosition = deletedPosition-1;
							} else {
								newPosition = deletedPosition;
							}
							// The content URI is rebuilt from the row id, so the MediaStore row is
							// what gets deleted.
							Uri deleteImage=Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + imageId );
							getContentResolver().delete( deleteImage, null, null);
							refreshCursorAndViews(newPosition);
						}
						catch( Exception e ) {
						}
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		mShare.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				try
				{
					mImageCursor.moveToPosition( mPageIndex );
					long imageId = mImageCursor.getLong(0);
					Uri shareImageUri=Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + imageId );
					startShareMediaActivity(shareImageUri);
				}
				catch ( Exception e ) {
				}
			}
		});

		mEdit.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {

				try
				{
					mImageCursor.moveToPosition( mPageIndex );
					// The DATA column holds the file path of the photosheet, from which the
					// matching single-image path is derived.
					String photosheetPath=mImageCursor.getString(mImageCursor.getColumnIndex(Media.DATA));
					Log.d(TAG, "photosheetPath = " + photosheetPath);
					String singleImageFilepath = ImageManager.getSingleImageFileNameFromPhotosheetPath(photosheetPath);
					Log.d(TAG, "singleImagePath = " + singleImageFilepath);

					File singleImageFile = new File(singleImageFilepath);
					Uri editImageUri;
					// A single image exists: snapshot its folder and edit it as a single image.
					// Otherwise, snapshot the single-image folder and edit the photosheet itself
					// by its MediaStore id.
					if (singleImageFile.exists()) {
						File parentDirSingle = singleImageFile.getParentFile();
						Log.d(TAG, "parentDir = " + parentDirSingle.getAbsolutePath());
						mPrevList = parentDirSingle.list();
						editImageUri = getImageUriFromFilepath(singleImageFilepath);
						Log.d(TAG, "Edit image Uri = "+ editImageUri.toString());
						Log.d(TAG, "Single image folder count = "+ mPrevList.length);
						startEditMediaActivity(editImageUri,true);
					}
					else {
						// The trailing "/." makes getParentFile return the single-image folder
						// itself, so this snapshot lists the same folder the edit handlers read
						// later.
						String photoSheetFilepath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle/.");
						Log.d(TAG, "singleImagePath = " + photoSheetFilepath);
						File photoSheetFile = new File(photoSheetFilepath);
						if (photoSheetFile.exists()) {
							File parentDirSheet = photoSheetFile.getParentFile();
							Log.d(TAG, "parentDir = " + parentDirSheet.getAbsolutePath());
							mPrevList = parentDirSheet.list();
						}
						long imageId = mImageCursor.getLong(0);
						editImageUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + imageId );
						if (mPrevList != null) Log.d(TAG, "Photosheet image folder count = "+ mPrevList.length);
						startEditMediaActivity(editImageUri,false);
					}
				}
				catch (CursorIndexOutOfBoundsException e) {
				}
			}
		});

		mPrint.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				try
				{
					mImageCursor.moveToPosition( mPageIndex );
					long imageId = mImageCursor.getLong(0);
					Uri shareImageUri=Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + imageId );

					ContentResolver cr  = getContentResolver();
					// The MIME type comes from the content resolver and is passed both as type and
					// with the data URI to the printer picker.
					String 		    type = cr.getType(shareImageUri);

					Intent intent = new Intent( PassportPhotoDetailActivity.this, PrinterPickerActivity.class );
					intent.setType(type); 
					intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
					intent.setDataAndType(shareImageUri, type);

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(PassportPhotoDetailActivity.this, "No way to print image", Toast.LENGTH_SHORT).show();
					}
				}
				catch (CursorIndexOutOfBoundsException e) {
				}
			}
		});

		setFullscreenViewResources();

		// The pager is created after the first cursor query, so the adapter's count is already
		// known.
		mViewPager = (ViewPager)findViewById(R.id.photo_viewpager);

		mViewPager.setOffscreenPageLimit(0);

		mViewPager.setAdapter(new PhotoPagerAdapter());
		// The listener is registered before the jump to initialPosition, so that jump reaches
		// onPageSelected and sets mPageIndex.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(initialPosition, false);

		updatePrevNextButtonStates();
	}

	protected void gotoPreviousImage() {
		// Bounds checks stop paging past either end; the animated scroll then updates mPageIndex
		// through onPageSelected.
		if (mPageIndex > 0) { 
			mViewPager.setCurrentItem(mPageIndex-1, true);
		}
	}

	protected void gotoNextImage() {
		if (mPageIndex < (mImageCursor.getCount()-1)) {
			mViewPager.setCurrentItem(mPageIndex+1, true);
		}
	}

	@Override
	protected void onDestroy() {

		// The loader's context reference is released before the field is dropped.
		if (mImageLoader != null) {
			mImageLoader.clearCache();
			mImageLoader.releaseContext(); // avoid leak
			mImageLoader = null;
		}
		Log.d(TAG, "cache size = " + mBitmapCache.size());

		// Recycles every cached single-image bitmap; removeFromCache only replaces values, so
		// iterating the key set here does not change the map's structure.
		for (Integer position : mBitmapCache.keySet()) {
			removeFromCache(position);
		}
		releaseFullscreenViewResource();
		if (mImageCursor != null)
			mImageCursor.close();
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		boolean status = false;

		// Only an edit started by startEditMediaActivity is processed here. The mode chooses which
		// listing diff to run, and -1 marks it handled.
		if (imageEditorLaunched) {
			imageEditorLaunched = false;
			if (mLastEditMode == ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET) {
				status = handlePhotoSheetEdit();
			} 
			else {
				status = handleSingleImageEdit();			
			}
			mLastEditMode = -1;
		}

		// If no edited file was found, the cursor and pager are still re-queried at the current
		// page so external changes show up.
		if (!status) {
			// Image is not edited
			refreshCursorAndViews(mPageIndex);
		}
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{   
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult, requestCode = " + requestCode + " resultCode = " + resultCode);
		if (data != null && data.getDataString() != null) {
			Log.d(TAG, "onActivityResult, intent data = " + Uri.parse(data.getDataString()).toString());
		} 
		// Records the mode and posts a message, so the matching edit handler also runs later from
		// the main looper. When a change is found, the handler clears mPrevList, so a second run
		// returns false at once.
		if (requestCode == ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET ) {
			Log.d(TAG, "onActivityResult, sending delayed message for PhotoSheet edit");
			mLastEditMode = ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET;
			messageHandler.sendEmptyMessage(ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET);
		}
		else if (requestCode == ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE) {
			Log.d(TAG, "onActivityResult, sending delayed message for Single Image edit");
			mLastEditMode = ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE;
			messageHandler.sendEmptyMessage(ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Creates and initializes the Menu the user sees when
		// they press the "menu" key
		menu.clear();

		// The menu is rebuilt every time it is prepared, so the upgrade item follows the current
		// install state.
		menu.add(0, PassportPhotoActivity.MENUITEM_SETTINGS, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, PassportPhotoActivity.MENUITEM_INFO, 0, R.string.info).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, PassportPhotoActivity.MENUITEM_RATE, 0, R.string.rate).setIcon(android.R.drawable.btn_star);
		menu.add(0, PassportPhotoActivity.MENUITEM_FACEBOOK, 0, R.string.facebook).setIcon(R.drawable.ic_menu_facebook);

		if (Config.SHOW_UPGRADE_DIALOG && !PassportPhotoActivity.PLUS_VERSION_INSTALLED)
		{
			menu.add(0, PassportPhotoActivity.MENUITEM_UPGRADE, 0, R.string.upgrade).setIcon(R.drawable.android_market);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{			
		case PassportPhotoActivity.MENUITEM_SETTINGS:
			Intent settingsActivity = new Intent(getBaseContext(),Preferences.class);
			startActivity(settingsActivity);
			break;

		case PassportPhotoActivity.MENUITEM_INFO:
			showDialog(PassportPhotoActivity.HELP_DIALOG);
			break;

		case PassportPhotoActivity.MENUITEM_RATE:
			Utils.rateAppInMarket(this);
			break;

		case PassportPhotoActivity.MENUITEM_FACEBOOK:
			// Facebook and upgrade are also passed to the base activity's handler. Every case
			// returns true, including ids not listed.
			super.onOptionsItemSelected(item);
			break;

		case PassportPhotoActivity.MENUITEM_UPGRADE:
			Utils.buyFromMarket(this);
			super.onOptionsItemSelected(item);
			break;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Ids other than HELP_DIALOG return null.
		switch (id) {
		case PassportPhotoActivity.HELP_DIALOG:
			dialog = createHelpDialog();
			break;

		default:
			break;
		}
		return dialog;
	}

	private Dialog createHelpDialog() {
		// The help page is loaded from the app's bundled assets into a WebView hosted in a
		// full-screen themed dialog.
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/help.html");
		Dialog dialog = new Dialog(this, android.R.style.Theme);
		dialog.setContentView(webView);
		dialog.setTitle(R.string.help_title);
		return dialog;
	}

	@Override
	public void adWhirlGeneric() {
	}

	private void setImageFromTNImage(ImageView imageView, long imageId, int kind)
	{
		// The view is tagged with the MediaStore id before the image loader is asked to display
		// that id into it.
		imageView.setTag(imageId);
		mImageLoader.DisplayImage(imageId, imageView, true, ImageLoader.INVALID_PLACEHOLDER);
	}

	private void setFullscreenViewResources() {
		mDiscard.setImageResource(R.drawable.ic_control_delete);
		mShare.setImageResource(R.drawable.ic_control_share);
		mEdit.setImageResource(R.drawable.ic_control_edit_photo);
		mPrint.setImageResource(R.drawable.ic_control_print);

		mBottomOptionsContainer.setVisibility(RelativeLayout.VISIBLE);
	}

	private void releaseFullscreenViewResource() {
		// Clearing the button images and hiding the bar is reversed by setFullscreenViewResources;
		// the photosheet task uses this pair around its work.
		mDiscard.setImageBitmap(null);
		mShare.setImageBitmap(null);
		mEdit.setImageBitmap(null);
		mPrint.setImageBitmap(null);

		mBottomOptionsContainer.setVisibility(RelativeLayout.GONE);
		System.gc();
	}

	public void updatePrevNextButtonStates() {
		if (mImageCursor == null) {
			mPrevContainer.setVisibility(View.INVISIBLE);
			mNextContainer.setVisibility(View.INVISIBLE);
		} else {
			int total = mImageCursor.getCount();
			// Example with 3 photos: at index 0 only next shows, at index 2 only previous shows,
			// at index 1 both show. With a single photo, neither shows.
			if (mPageIndex == 0) {
				mPrevContainer.setVisibility(View.INVISIBLE);
			} else {
				mPrevContainer.setVisibility(View.VISIBLE);
			}
			if (mPageIndex >= total-1) {
				mNextContainer.setVisibility(View.INVISIBLE);
			} else {
				mNextContainer.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Closes and re-queries the MediaStore, then seeks the cursor and the pager to newPosition.
	 * An empty result finishes the activity. The adapter is notified only when a cursor already
	 * existed, because on the first call from onCreate the pager is not yet set up.
	 */
	protected void refreshCursorAndViews(int newPosition) {
		// The old cursor is closed and replaced before the adapter is notified. Because
		// getItemPosition returns POSITION_NONE, every page is rebuilt against the new rows.
		if (mImageCursor != null) {
			mImageCursor.close();
			mImageCursor = null;
			mImageCursor = getImageCursor(this, "PassportPhoto");
			// An empty re-query, for example after deleting the last photo, ends the activity.
			if (mImageCursor.getCount() > 0) {
				mImageCursor.moveToPosition(newPosition);
				mViewPager.getAdapter().notifyDataSetChanged();
				mViewPager.setCurrentItem(newPosition, false);
			} else {
				finish();
			}
		} else {
			mImageCursor = getImageCursor(this, "PassportPhoto");
			if (mImageCursor.getCount() > 0) {
				mImageCursor.moveToPosition(newPosition);
			} else {
				finish();
			}
		}	
	}

	public Cursor getImageCursor(Context context, String galleryFolder) {

		String[] proj = { Media._ID, Media.DATA };

		Uri images = Media.EXTERNAL_CONTENT_URI;
		final String orderBy = Media.DATE_ADDED;

		// A null folder name falls back to the default bucket; the query matches the bucket
		// display name exactly.
		if (galleryFolder == null)
		{
			galleryFolder  = "PassportPhoto";
		}

		final Cursor localCursor = getContentResolver()
				.query( images,                                           // Content URI
						proj,                                             // Which columns to return
						Media.BUCKET_DISPLAY_NAME + "=?",                 // Selection clause
						new String [] {galleryFolder},                    // Selection arguments 
						orderBy + " DESC");                               // Order-by clause (descending)                                                                 

		return localCursor;
	}

	public Uri getImageUriFromFilepath(final String filepath) {

		Uri fileUri = null;
		String[] proj = { Media._ID };
		Uri images = Media.EXTERNAL_CONTENT_URI;
		final Cursor localCursor = getContentResolver()
				.query( images,                                   // Content URI
						proj,                                     // Which columns to return
						Media.DATA + "=?",                        // Selection clause
						new String [] {filepath},                 // Selection arguments 
						null);                 
		// A path found in the MediaStore gives a content URI built from its id; a path not indexed
		// falls back to a file URI.
		if (localCursor != null && 
			localCursor.getCount()>0 &&
			localCursor.moveToFirst()) {
			final long imageId = localCursor.getLong(0);
			fileUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
		} else {
			fileUri = Uri.fromFile(new File(filepath));
		}       
		localCursor.close();
		return fileUri;
	}

	/**
	 * Rebuilds a photosheet from an edited single image off the main thread. The constructor runs
	 * on the UI thread, hides the controls and pager, and shows a non-cancelable progress dialog
	 * that onPostExecute removes.
	 */
	private class CreatePassportPhotosheetTask extends AsyncTask<Integer, Void, Integer> 
	{
		private ProgressDialog mProgressDialog;
		private String 		   mFilepath;
		private int            mIndex;


		public CreatePassportPhotosheetTask(String filepath, int index) {
			mFilepath = filepath;
			mIndex = index;
			releaseFullscreenViewResource();
			mViewPager.setVisibility(View.INVISIBLE);
			mProgressDialog = ProgressDialog.show(PassportPhotoDetailActivity.this,
					"",
					"Processing edited image...",
					true,
					false);    
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{   	
			Integer status;
			ImageManager im = new ImageManager(PassportPhotoDetailActivity.this);

			Bitmap bitmap = ImageManager.decodeFile(new File(mFilepath));
			WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(bitmap);
			// The country index from the photosheet path is passed with the edited image's path.
			// On failure, the decoded bitmap is recycled right away.
			if (im.createPassportImage(bitmap, mIndex, mFilepath)) {
				status = SUCCESS;
			} 
			else 
			{
				// Release memory
				if (weakBitmap.get() != null) weakBitmap.get().recycle();
				System.gc();
				status = ERROR;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			if (mProgressDialog.isShowing() == true)
			{
				mProgressDialog.dismiss();
			}
			if (result.intValue() == SUCCESS ) {
				Toast.makeText(PassportPhotoDetailActivity.this, "Photosheet created", Toast.LENGTH_SHORT).show();
				// Position 0 is the most recently added photo under the DESC ordering, where the
				// new sheet is expected to appear.
				int newPosition = 0;
				refreshCursorAndViews(newPosition);
			} else {
				Toast.makeText(PassportPhotoDetailActivity.this, "Unable to create Photo Sheet\n Low memory \n Close and try again", Toast.LENGTH_LONG).show();
				// Refresh view	
				int position = mPageIndex;
				refreshCursorAndViews(mPageIndex);
			}
			setFullscreenViewResources();
			mViewPager.setVisibility(View.VISIBLE);
		}
	}

	protected void startEditMediaActivity(final Uri uri, boolean isSingleImage) {
		Log.d(TAG, "startEditMediaActivity: uri = " + uri + " isSingleImage = " + isSingleImage);
		try {
			// A missing editor is turned into ActivityNotFoundException so that it shares the
			// fallback path with a failed launch: a toast, then a market search for the editor's
			// package, skipped quietly if no market app handles it.
			if (Utils.IsEditorAppInstalled(getApplicationContext())) {
				Intent intent = new Intent();
				intent.setPackage(Utils.PREFERRED_EDITOR_PACKAGE_NAME);
				intent.setAction(android.content.Intent.ACTION_EDIT);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setDataAndType(uri, "image/jpeg");
				// The request code tells onActivityResult and onRestart whether a single image or
				// a whole photosheet was edited.
				startActivityForResult(intent, isSingleImage?ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE:ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET);
				imageEditorLaunched = true;
				// onRestart runs before onActivityResult, so the mode is known from here.
				mLastEditMode = isSingleImage?ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE:ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET;
			} else {
				throw new ActivityNotFoundException();
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(PassportPhotoDetailActivity.this, 
					"Failed to launch editor. Please make sure PhotoShop Express 1.1 or above is installed",
					Toast.LENGTH_LONG).show();
			// Try market to get the editor
			Intent marketIntent = new Intent();
			marketIntent.setAction(Intent.ACTION_VIEW);
			final String packageName = Utils.PREFERRED_EDITOR_PACKAGE_NAME;
			Uri marketUri = Uri.parse("market://search?q=pname:" + packageName);
			marketIntent.setData(marketUri);
			try {
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e1) {
			}
		}
	}

	protected void startShareMediaActivity(final Uri shareImageUri) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
		try {
			// A chooser is always shown; if no app can receive image/jpeg, the user gets a toast.
			startActivity(Intent.createChooser(intent, "Send Image"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(PassportPhotoDetailActivity.this,
					"No way to share image",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void removeFromCache(int position) {
		Log.d(TAG, "recyclng " + position);
		// The key is kept but its value is set to null, so a later lookup treats the position as
		// not cached.
		Bitmap b = mBitmapCache.get(position);
		if (b != null) {
			b.recycle();
			mBitmapCache.put(position, null);
		}
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate all current pages,
			// which refreshCursorAndViews depends on after a re-query.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			// Zero pages while there is no cursor.
			return (mImageCursor != null) ? mImageCursor.getCount() : 0;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			removeFromCache(position);
			((ViewGroup) collection).removeView((View) view);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			Log.d(TAG, "instantiateItem, position = " + position);
			ViewGroup pager = (ViewGroup)collection;

			// Moves the shared cursor to this page; setSingleImage below reads the DATA column
			// from this same row, so nothing may seek the cursor in between.
			mImageCursor.moveToPosition(position);
			View view = mLayoutInflater.inflate(R.layout.photo_viewpager_contents, null);

			ImageView  singleImage      = (ImageView) view.findViewById(R.id.single_image_1);
			ImageView  flag             = (ImageView) view.findViewById(R.id.flag_1);
			ImageView  singleImageFrame = (ImageView) view.findViewById(R.id.single_image_frame_1);
			ImageView  image            = (ImageView) view.findViewById(R.id.fullscreen_photo_1);

			setImageFromTNImage(image, mImageCursor.getLong(0), MediaStore.Images.Thumbnails.MINI_KIND);
			image.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					showPhotosheet();
				}
			});

			setSingleImage(singleImage, singleImageFrame, flag, position);

			// Inserted at index 0 of the pager; isViewFromObject matches because the page view
			// itself is the key object returned.
			pager.addView(view, 0);
			return view;
		}

		protected void showPhotosheet() {
			// The photosheet opened is the one at mPageIndex, the visible page, not necessarily
			// the page this listener was created for.
			mImageCursor.moveToPosition( mPageIndex );
			long imageId = mImageCursor.getLong(0);
			Intent intent = new Intent(PassportPhotoDetailActivity.this, com.norvinia.android.ShowPhotosheetActivity.class);
			intent.putExtra("imageId", imageId);
			startActivity( intent );	
		}	

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Expects mImageCursor to be positioned on the page's row. It shows the single image derived
	 * from the photosheet path inside a frame scaled to the display, plus a country flag, or a
	 * placeholder if none can be decoded.
	 */
	private void setSingleImage(ImageView singleImage, ImageView singleImageFrame, ImageView flag, int position) {

		// Get the photosheet path
		String photosheetPath=mImageCursor.getString(mImageCursor.getColumnIndex(Media.DATA));
		String singleImageFilepath = ImageManager.getSingleImageFileNameFromPhotosheetPath(photosheetPath);
		File singleImageFile = new File(singleImageFilepath);
		Bitmap b = null;
		if (singleImageFile.exists()) {
			b = mBitmapCache.get(singleImageFilepath);
			if (b == null) {
				b = ImageManager.decodeFile(singleImageFile);
			}
			if (b != null) {
				Log.i(TAG, "Adding to cache: " + singleImageFilepath);
				// The bitmap is stored under the pager position, the key that destroyItem later
				// passes to removeFromCache.
				mBitmapCache.put(position, b);
			}
		}
		if (b == null) {
			if (!singleImageFile.exists()) {
				Log.v(TAG, "photosheet single image does not exist");
			} else {
				Log.e(TAG, "photosheet single image decode failed");
			}
			singleImage.setImageResource(R.drawable.ic_control_camera_roll);
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)singleImageFrame.getLayoutParams();
			// Placeholder frame is a square of 95% of the display height, for example 456 by 456
			// on a 480-pixel-high display.
			layout.height = (int) (0.95*mDisplayHeight);
			layout.width = layout.height;
			singleImageFrame.setLayoutParams(layout);

			flag.setVisibility(View.GONE);
		} else {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)singleImageFrame.getLayoutParams();
			// Landscape or square images take half the display width. For example, width 800 with
			// a 600x400 bitmap gives 400x266. Portrait images take the full height. For example,
			// height 480 with a 300x400 bitmap gives 360x480.
			if (b.getWidth() >= b.getHeight()) {
				layout.width = mDisplayWidth/2;
				layout.height = (int)((float)layout.width*b.getHeight()/b.getWidth());
			} else {
				layout.height = mDisplayHeight;
				layout.width = (int)((float)layout.height*b.getWidth()/b.getHeight());
			}

			Log.d(TAG, "frame width = " + layout.width + " frame height = "+ layout.height);
			singleImageFrame.setLayoutParams(layout);

			FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams)singleImage.getLayoutParams(); 
			if (b.getWidth() >= b.getHeight()) {
				// The image inside is inset by frame_delta using the same aspect rule, so it sits
				// within the frame border.
				imageParams.width = (int)(mDisplayWidth/2 - getResources().getDimension(R.dimen.frame_delta));
				imageParams.height = (int)((float)imageParams.width * b.getHeight()/b.getWidth());
			} else {
				imageParams.height = (int)(mDisplayHeight - getResources().getDimension(R.dimen.frame_delta));
				imageParams.width = (int)((float)imageParams.height * b.getWidth()/b.getHeight());
			}
			Log.d(TAG, "image width = " + imageParams.width + " image height = "+ imageParams.height);
			singleImage.setLayoutParams(imageParams);

			if (singleImage.getDrawingCache() != null) {
				singleImage.getDrawingCache().recycle();
				System.gc();
			}

			singleImage.setImageBitmap(b);
			singleImageFrame.setImageResource(R.drawable.passport_photo_frame);

			int countryIndex = Utils.getCountryIndexFromFilepath(photosheetPath);
			Log.d(TAG, "country index = " + countryIndex);

			// A flag shows only when the index falls within the icons array. The array entry is a
			// drawable name, resolved to a resource id at run time.
			if (countryIndex >=0 && countryIndex < getResources().getStringArray(R.array.icons).length) {
				flag.setVisibility(View.VISIBLE);
				int icon_res_id = getResources().getIdentifier(
						(String)getResources().getStringArray(R.array.icons)[countryIndex],
						"drawable", 
						this.getPackageName());
				flag.setImageResource(icon_res_id);
			} else {
				flag.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {	
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The only place mPageIndex changes; the arrows are re-evaluated for the new page.
		mPageIndex = position;
		updatePrevNextButtonStates();
	}

	private boolean handleSingleImageEdit() {
		Log.d(TAG, "handleSingleImageEdit START");
		// Null means no snapshot was taken or an earlier call already consumed this edit, so there
		// is nothing to compare.
		if (mPrevList != null) {
			File singleImagePath = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle"));
			String[] newList = singleImagePath.list();
			boolean newFile = false;
			Log.d(TAG, "newList size = " + newList.length + ", prevList size = " + mPrevList.length);
			// The first name in the new listing that is absent from the snapshot is taken as the
			// editor's output; the scan compares each name against the whole snapshot.
			for (int i = 0; i < newList.length; i++) {
				// Check if there is a change in directory listing
				// If yes, then this file is the file that
				// got edited
				newFile = true;
				for (int j=0; j<mPrevList.length; j++) {
					if (newList[i].equals(mPrevList[j]) == true) {
						// skip the file 
						newFile = false;
						break;
					}
				}
				if (newFile) {
					// The refresh comes first so the photosheet row at mPageIndex, whose path
					// gives the country index, is read from a fresh cursor.
					refreshCursorAndViews(mPageIndex);
					mImageCursor.moveToPosition(mPageIndex);
					String photosheetPath=mImageCursor.getString(mImageCursor.getColumnIndex(Media.DATA));
					int countryIndex = Utils.getCountryIndexFromFilepath(photosheetPath);
					Log.d(TAG, "Edited file = " + newList[i]);
					String fullPath         = Utils.getFullPath("PassportPhoto/PassportPhotoSingle" + "/" + newList[i]);

					System.gc();
					new CreatePassportPhotosheetTask(fullPath, countryIndex).execute();

					break;
				}
			}
			// Clearing the snapshot makes a repeat call for the same edit return false. With no
			// change, the button images are restored and false lets onRestart re-query.
			if (newFile) {
				mPrevList = null;
				return true;
			} 
			else {
				// Lets resurface it as nothing changed
				setFullscreenViewResources();
				return false;
			}
		}
		else {
			Log.d(TAG, "mPrevList == NULL");
			return false;
		}
	}

	private boolean handlePhotoSheetEdit() {
		Log.d(TAG, "handlePhotoSheetEdit START");
		if (mPrevList != null) {
			File singleImagePath = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle"));
			String[] newList = singleImagePath.list();
			boolean newFile = false;
			// Same listing diff as for single images, but a new file here only triggers a toast
			// and a refresh to the newest photo; no sheet is built.
			for (int i = 0; i < newList.length; i++) {
				// Check if there is a change in directory listing
				// If yes, then this file is the file that
				// got edited
				newFile = true;
				for (int j=0; j<mPrevList.length; j++) {
					if (newList[i].equals(mPrevList[j]) == true) {
						// skip the file 
						newFile = false;
						break;
					}
				}
				if (newFile) {
					Toast.makeText(PassportPhotoDetailActivity.this, "Photosheet created", Toast.LENGTH_SHORT).show();
					int newPosition = 0;
					refreshCursorAndViews(newPosition);

					break;
				}
			}
			if (newFile) {
				mPrevList = null;
			}
			return newFile;
		}
		else {
			Log.d(TAG, "mPrevList == NULL");
			return false;
		}
	}

	/**
	 * Runs on the main thread; it calls the same handlers as onRestart for the request code posted
	 * by onActivityResult.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE:
				Log.d(TAG, "ACTIVITY_RESULT_IMAGE_EDITOR_SINGLEIMAGE");
				handleSingleImageEdit();
				break;

			case ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET:
				Log.d(TAG, "ACTIVITY_RESULT_IMAGE_EDITOR_PHOTOSHEET");
				handlePhotoSheetEdit();
				break;
			}
		}
	};
}
