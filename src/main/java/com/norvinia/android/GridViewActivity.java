package com.norvinia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravanor.android.R;

/**
 * An activity representing a grid for the image data. This activity also
 * has various options that user can perform to work with this data.
 */
public class GridViewActivity extends BaseActivity implements ImageManagerData, Debug {

	private static final String TAG = GridViewActivity.class.getSimpleName();
	private ImageLoader mImageLoader;
	private Cursor imageCursor;
	private GridView mGridView;
	private TextView mEmptyView;
	private RelativeLayout mGridviewContainer;
	private ImageView mHeading;
	private ImageAdapter mAdapter;
	private boolean mFromCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* This activity requires no Title. */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Run in full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.grid_view);

		mFromCamera = getIntent().getBooleanExtra("from_camera", false);
		// Images in the "PassportPhoto" bucket, newest first.
		imageCursor = getImageCursor(this, "PassportPhoto");
		/* Initialize the image loader. */
		mImageLoader = new ImageLoader(this);

		/* Initialize views. */
		mHeading = (ImageView) findViewById(R.id.heading);
		mGridviewContainer = (RelativeLayout) findViewById(R.id.gridview_container);
		mGridView = (GridView) findViewById(R.id.gridview);
		mEmptyView = (TextView) findViewById(R.id.empty_gallery);
		/* Set the gridview adapter after fetching data from the external media store. */
		mAdapter = new ImageAdapter(this);
		mGridView.setAdapter(mAdapter);
		// set grid view item width
		mGridView.setColumnWidth((int) getResources().getDimension(R.dimen.grid_column_width));
		/* Assign an item click listener. */
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/* Call a new activity showing the details of image selected. */
				Intent i = new Intent(GridViewActivity.this, PassportPhotoDetailActivity.class);
				// The extra key is spelled "intial_position"; the receiving activity must read
				// exactly this key.
				i.putExtra("intial_position", position);
				startActivity(i);
			}
		});

	}

	@Override
	protected void onDestroy() {
		/* Clear the image loader cache, release its context and drop the reference. */
		if(null != mImageLoader) {
			mImageLoader.clearCache();
			mImageLoader.releaseContext();
			mImageLoader = null;
		}	
		releaseGridViewResource();
		if (imageCursor != null)
			imageCursor.close();
		/* Resources released, ask for a garbage collection. */
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs right after onCreate. The cursor is re-queried only when one was obtained
		// before, so an initial null cursor is never replaced.
		refreshCursorAndViews();
	}

	/**
	 * Prepare your menus.
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Cleared first because this runs before every menu display, and adding again would
		// duplicate the items.
		menu.clear();
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE,R.string.settings)
		.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE,R.string.info)
		.setIcon(android.R.drawable.ic_menu_info_details);


		menu.add(Menu.NONE, Menu.FIRST + 4 , Menu.NONE, R.string.rate)
		.setIcon(android.R.drawable.btn_star);

		menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.facebook)
		.setIcon(R.drawable.ic_menu_facebook);

		// The upgrade item appears only when the config flag is on and the plus version is absent.
		if(Config.SHOW_UPGRADE_DIALOG && !PassportPhotoActivity.PLUS_VERSION_INSTALLED)
			menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE,R.string.upgrade)
			.setIcon(R.drawable.android_market);


		return true;
	}

	/**
	 * Called when an options item is clicked.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch (item.getItemId()) {
		case Menu.FIRST + 0:
			/* Help dialog. */
			showDialog(PassportPhotoActivity.HELP_DIALOG);
			break;

		case Menu.FIRST + 1:
			/* Launch Preference activity. */
			Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
			startActivity(settingsActivity);
			break; 

		// There is no break here, so execution falls through and super.onOptionsItemSelected also
		// runs after the market call.
		case Menu.FIRST + 2:
			Utils.buyFromMarket(GridViewActivity.this);

		case Menu.FIRST + 3:
			super.onOptionsItemSelected(item);
			break;
		case Menu.FIRST + 4:
			Utils.rateAppInMarket(GridViewActivity.this);
			break;
		default:
			break; 
		}

		return true;
	}

	/**
	 * Returns null for unknown ids. The help dialog is kept by the activity and reused on
	 * later showDialog calls.
	 */
	protected Dialog onCreateDialog(int id){

		Dialog dialog = null;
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
		WebView w = new WebView(this);
		// JavaScript is enabled for the bundled help page loaded from assets.
		w.getSettings().setJavaScriptEnabled(true);
		w.loadUrl("file:///android_asset/help.html");
		Dialog d = new Dialog(this,android.R.style.Theme);
		d.setContentView(w);
		d.setTitle(R.string.help_title);
		return d;
	}


	protected void refreshCursorAndViews() {
		if(imageCursor != null) {
			// Closed and re-queried so newly saved images appear. The adapter reads the
			// imageCursor field directly, so replacing it and notifying is enough.
			imageCursor.close();
			imageCursor = null;
			imageCursor = getImageCursor(this, "PassportPhoto");
			
			if(imageCursor != null && imageCursor.getCount() > 0) {
				/* Show the grid view. */
				mGridView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				
			}else {
				/* Hide the grid view and show the empty view. */
				mGridView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Release the heading image bitmap.
	 */
	private void releaseGridViewResource() {
		mHeading.setImageBitmap(null);
	}

	/**
	 * 
	 * An adapter defining view for each item for the grid view and
	 * setting image view.
	 *
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
		}
		public int getCount() {
			// A null cursor yields an empty grid.
			return imageCursor != null ? imageCursor.getCount() : 0;
		}

		public Object getItem(int position) {
			// The click handler passes only the position, so no item object or id is needed.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			/* Construct the new view. */
			if (convertView == null) {
				mInflater = LayoutInflater.from(GridViewActivity.this);

				try {
					convertView = mInflater.inflate(R.layout.grid_item, null);
				} catch (InflateException exp) {
					exp.printStackTrace();
					return convertView;
				}catch (Exception exp) {
					exp.printStackTrace();
					return convertView;
				}
			}

			ImageView imageView = (ImageView) convertView.findViewById(R.id.gridImage);
			ImageView flag = (ImageView) convertView.findViewById(R.id.flag);
			/* Move this adapters cursor to reflect the new pos. */
			if (imageCursor.moveToPosition(position)) {

				/* Get the current value for the requested column. */
				long id = imageCursor.getLong(0);
				/* Attach the tag to the image view. */
				imageView.setTag(id);

				/* Use the image loader to request the image be loaded into the imageView. */
				mImageLoader.DisplayImage(id, imageView, true, R.drawable.ic_control_camera_roll);
				
				/* Set country flag image */
				String photosheetPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
				// A negative or out-of-range index hides the flag instead of indexing past the
				// icons array.
				int countryIndex = Utils.getCountryIndexFromFilepath(photosheetPath);
				if(countryIndex >= 0 && countryIndex < getResources().getStringArray(R.array.icons).length) {
					flag.setVisibility(View.VISIBLE);
					// getIdentifier returns 0 when no drawable has that name.
					int icon_res_id = getResources().getIdentifier(getResources().getStringArray(R.array.icons)[countryIndex] , 
							"drawable", getPackageName());
					flag.setImageResource(icon_res_id);
				}else {
					flag.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

	}

	public Cursor getImageCursor(Context context, String galleryFolder) {
		// _ID must stay first, because the adapter reads the image id with getLong(0).
		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
		// A null galleryFolder falls back to "PassportPhoto". The query itself may return null.
		Cursor localCursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", 
				new String[] {galleryFolder == null ? "PassportPhoto" : galleryFolder},
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		return localCursor;
	}

}
