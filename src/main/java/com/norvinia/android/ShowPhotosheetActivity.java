package com.norvinia.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravanor.android.R;

import java.lang.ref.WeakReference;

/**
 * This activity is used to view the passport photosheet.
 */
public class ShowPhotosheetActivity extends Activity implements Debug{
	protected static final String TAG = ShowPhotosheetActivity.class.getSimpleName() ;
	WeakReference<Bitmap> weakBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photosheet_dialog_layout);
		// -1 means no image was passed. In that case only the close button is set up.
		long imageId = getIntent().getLongExtra("imageId",-1);
		if (imageId != -1) {
			// For example, id 42 gives the EXTERNAL_CONTENT_URI path ending in /42.
			Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,""
					+ imageId);
			try {
				ImageView image = (ImageView) this.findViewById(R.id.image);

				Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
				weakBitmap = new WeakReference<Bitmap>(bitmap);
				image.setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
				Toast.makeText(ShowPhotosheetActivity.this, "Unable to show the Sheet\n Low memory", Toast.LENGTH_SHORT).show();
				finish();
			} catch (Exception e){
				Toast.makeText(ShowPhotosheetActivity.this, "Unable to show the Sheet\n Low memory", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		ImageView close = (ImageView) this.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked because the weak reference is null when no image was loaded, and it may
				// be cleared once nothing else holds the bitmap. The view lets go of it first, so
				// no later draw meets a recycled bitmap.
				((ImageView) findViewById(R.id.image)).setImageDrawable(null);
				if(weakBitmap != null && weakBitmap.get() != null)
					weakBitmap.get().recycle();
				System.gc();
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Also recycled here, so the bitmap is freed when the screen closes by any path other than
		// the close button.
		if (weakBitmap!= null && weakBitmap.get() != null) {
			weakBitmap.get().recycle();
		}
		System.gc(); 
		super.onDestroy();
	}
}
