/*
 * Lets the user adjust an image, given by content URI, with two sliders and save the result as a
 * new JPEG row in the media store. onCreate resolves the URI to a file path and shows it as a
 * drawable. Each slider updates one of two static values, scale or offset, then rebuilds one color
 * matrix from both and sets it as the drawable's filter. Save runs SaveImageTask off the UI
 * thread; it draws the bitmap through that filter, writes it to a newly inserted media-store URI
 * and returns that URI as the activity result.
 */
package com.norvinia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dravanor.android.R;

import java.io.File;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class EditImageActivity extends Activity implements ImageManagerData {

	protected static final String TAG = EditImageActivity.class.getSimpleName();
	/**
	 * Filesystem path from the media store DATA column, loaded for display in onCreate and decoded
	 * again by SaveImageTask for a pixel comparison.
	 */
	private String mFile;
	private Drawable mDrawable;
	private ImageView mImage;
	/**
	 * SaveImageTask gives this paint the drawable's filter to draw the saved bitmap; the sliders
	 * clear its filter but draw nothing with it.
	 */
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ColorMatrix mCM = new ColorMatrix();
	/**
	 * Shown when Save is pressed and dismissed in SaveImageTask.onPostExecute.
	 */
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// Window features must be requested before setContentView, which runs below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Uri imageUri = getIntent().getData();

		mFile = getRealPathFromURI(imageUri);

		setContentView(R.layout.edit_image);

		mImage = (ImageView) findViewById(R.id.imageView);
		SeekBar contrastSeekBar = (SeekBar) findViewById(R.id.seekBarContrast);
		SeekBar brightnessSeekBar = (SeekBar) findViewById(R.id.seekBarBrightness);
		Button save = (Button) findViewById(R.id.edit_save);
		Button cancel = (Button) findViewById(R.id.edit_discard);

		save.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Indeterminate and not cancelable, so the user waits until onPostExecute
				// dismisses it.
				mProgressDialog = ProgressDialog.show(EditImageActivity.this, "",
						"Saving...", true, false);
				new SaveImageTask().execute();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});

		mDrawable = BitmapDrawable.createFromPath(mFile);
		mImage.setImageDrawable(mDrawable);
		// Each editor starts from the unedited picture.
		mScale = 1f;
		mTranslate = 0f;

		/* Contrast Slider */
		contrastSeekBar.setMax(360);
		// Set before the listener is attached, so no callback fires; 180 is the midpoint, which
		// maps to v = 0, scale 1 and offset 0, leaving the image unchanged.
		contrastSeekBar.setProgress(180);
		
		contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mPaint.setColorFilter(null);
				ColorMatrix cm = new ColorMatrix();
				// Maps progress 0..360 to -1..1; for example, 270 gives 0.5.
				float contrast = (progress - 180) / 180f;
				Log.d(TAG, "progress = " + progress + " contrast = " + contrast);

				// Updates only the shared offset: 270 gives scale 1.5 and offset (-0.75 + 0.5) *
				// 255 = -63.75, and the scale computed here is discarded.
				setContrastScaleOnly(cm, contrast);
				// Rebuilds the whole matrix from the current shared values, so this slider's new
				// offset combines with the other slider's last scale.
				setContrast(cm, contrast);
				// The filter sits on the drawable, so it changes how the image is drawn; Save draws
				// the bitmap through it.
				mDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
				// Setting the same drawable again and posting an invalidate makes the view redraw
				// with the new filter.
				mImage.setImageDrawable(mDrawable);
				mImage.postInvalidate();
			}
		});
		/* Brightness Slider */
		brightnessSeekBar.setMax(360);
		brightnessSeekBar.setProgress(180);
		
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mPaint.setColorFilter(null);
				ColorMatrix cm = new ColorMatrix();
				float contrast = (progress - 180) / 180f;
				Log.d(TAG, "progress = " + progress + " contrast = " + contrast);

				// Updates only the shared scale, v + 1: progress 0 gives 0, so every channel
				// becomes just the offset, and 360 gives 2.
				setContrastTranslateOnly(cm, contrast);
				setContrast(cm, contrast);

				mDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
				mImage.setImageDrawable(mDrawable);
				mImage.postInvalidate();
			}
		});
	}
	/**
	 * Static, so these are shared by both sliders; onCreate resets them to scale 1 and offset 0.
	 */
	private static float mTranslate;
	private static float mScale;
	/**
	 * The matrix depends only on mScale and mTranslate: red, green and blue each become scale *
	 * channel + offset, alpha is copied, and cm.set replaces earlier contents.
	 */
	private static void setContrast(ColorMatrix cm, float v) {
		float scale = mScale;
		float translate = mTranslate;
		cm.set(new float[] { 
				scale, 0, 0, 0, translate, 
				0, scale, 0, 0, translate, 
				0, 0, scale, 0, translate, 
				0, 0, 0, 1, 0 });
	}

	private static void setContrastTranslateOnly(ColorMatrix cm, float v) {
		float scale = v + 1.f;
		float translate = (-.5f * scale + .5f) * 255.f;
		mScale = scale;
	}
	
	private static void setContrastScaleOnly(ColorMatrix cm, float v) {
		float scale = v + 1.f;
		float translate = (-.5f * scale + .5f) * 255.f;
		// The offset keeps mid-grey fixed under the matching scale: 127.5 * scale + (127.5 - 127.5
		// * scale) = 127.5.
		mTranslate = translate;
	}

	/**
	 * Standalone view that redraws itself every frame, showing a bitmap unfiltered and under three
	 * matrices; only the (Context, String) constructor loads a bitmap, and onDraw reads its size.
	 */
	public static class SampleView extends ImageView {
		private float mAngle;
		private Bitmap mBitmap;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public SampleView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public SampleView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SampleView(Context context, String file) {
			super(context);
			mBitmap = BitmapFactory.decodeFile(file);
		}

		private static void setTranslate(ColorMatrix cm, float r, float g,
				float b, float alpha) {
			cm.set(new float[] { 2, 0, 0, 0, r, 0, 2, 0, 0, g, 0, 0, 2, 0, b, 0,
					0, 0, 1, alpha });
		}

		private static void setContrast(ColorMatrix cm, float v) {
			float scale = v + 1.f;
			// For v = 0.5: scale 1.5 and offset -63.75, so mid-grey stays 127.5 while other values
			// spread away from it.
			float translate = (-.5f * scale + .5f) * 255.f;
			cm.set(new float[] { scale, 0, 0, 0, translate, 0, scale, 0, 0,
					translate, 0, 0, scale, 0, translate, 0, 0, 0, 1, 0 });
		}

		private static void setContrastTranslateOnly(ColorMatrix cm, float v) {
			float scale = v + 1.f;
			float translate = (-.5f * scale + .5f) * 255.f;
			cm.set(new float[] { 1, 0, 0, 0, translate, 0, 1, 0, 0, translate,
					0, 0, 1, 0, translate, 0, 0, 0, 1, 0 });
		}

		private static void setContrastScaleOnly(ColorMatrix cm, float v) {
			float scale = v + 1.f;
			float translate = (-.5f * scale + .5f) * 255.f;
			// Scale with no offset, so mid-grey moves too.
			cm.set(new float[] { scale, 0, 0, 0, 0, 0, scale, 0, 0, 0, 0, 0,
					scale, 0, 0, 0, 0, 0, 1, 0 });
		}

		@Override
		protected void onDraw(Canvas canvas) {

			Paint paint = mPaint;
			float x = 20;
			float y = 20;

			canvas.drawColor(Color.WHITE);

			paint.setColorFilter(null);
			canvas.drawBitmap(mBitmap, x, y, paint);

			ColorMatrix cm = new ColorMatrix();
			// Steps 2 per frame and resets to 0 once past 180, so contrast runs from 0 to 1 and
			// then jumps back.
			mAngle += 2;
			if (mAngle > 180)
				mAngle = 0;
			float contrast = mAngle / 180;

			setContrast(cm, contrast);
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			// The copies sit 10 pixels apart: to the right of, below and two rows below the
			// unfiltered original at (20, 20).
			canvas.drawBitmap(mBitmap, x + mBitmap.getWidth() + 10, y, paint);

			setContrastScaleOnly(cm, contrast);
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			canvas.drawBitmap(mBitmap, x, y + mBitmap.getHeight() + 10, paint);

			setContrastTranslateOnly(cm, contrast);
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
			canvas.drawBitmap(mBitmap, x, y + (mBitmap.getHeight() + 10) * 2,
					paint);

			// Requests the next frame, so the animation keeps running while the view is drawn.
			invalidate();

		}
	}
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to the activity lifecycle; only the first row is read, so
		// the URI must match at least one row.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private class SaveImageTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Set by the media-store insert and returned to the caller by onPostExecute.
		 */
		private Uri uri ;

		@Override
		protected Integer doInBackground(Void... arg0) {
			Date d = new Date(System.currentTimeMillis());
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			// Fields are not zero-padded, Calendar.MONTH counts from 0 and HOUR_OF_DAY is on a
			// 24-hour clock.
			String title = "PPP-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH) 
					+ "-" + c.get(Calendar.YEAR) + "_" + c.get(Calendar.HOUR_OF_DAY)
					+ "-" + c.get(Calendar.MINUTE) + "-" + c.get(Calendar.SECOND);

			//Save to media store
			ContentValues values = new ContentValues();

			String filePath = null;
			String file =  title;

			// Save the image 
			String fileDirPath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle");
			File dir = new File(fileDirPath);
			// A missing folder that cannot be created yields null, which onPostExecute turns into
			// RESULT_CANCELED.
			if (!dir.exists())
				if(!dir.mkdirs()) {
					return null;
				}
			filePath = Utils.getFullPath("PassportPhoto/PassportPhotoSingle/single_" + file + ".jpg");
			values.clear();
			values.put(MediaStore.Images.Media.TITLE, file);
			values.put(MediaStore.Images.Media.DESCRIPTION, "Passport Photo image");
			values.put(MediaStore.Images.Media.DATA, filePath);
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// The row is inserted before any bytes are written; its DATA path is single_ plus the
			// title plus .jpg, inside the folder checked above.
			uri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			// The cast requires mDrawable to be a BitmapDrawable. The picture is saved as the
			// sliders' filter draws it.
			Bitmap shown = ((BitmapDrawable) mDrawable).getBitmap();
			Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
			// Before any slider moves, the drawable has no filter, so the draw below is a plain
			// copy.
			mPaint.setColorFilter(mDrawable.getColorFilter());
			new Canvas(bitmap).drawBitmap(shown, 0, 0, mPaint);
			// Compares the result with a fresh decode of the source file and only logs; break
			// leaves just the inner loop, so one message can appear per column.
			Bitmap origBitmap = BitmapFactory.decodeFile(mFile);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int ow = origBitmap.getWidth();
			int oh = origBitmap.getHeight();
			Log.d("JORDAN", "w=" + w + " h=" + h );
			Log.d("JORDAN", "ow=" + ow + " oh=" + oh );
			for(int i=0; i < w; i++)
				for(int j=0; j < h; j++)
					if(bitmap.getPixel(i, j) != origBitmap.getPixel(i, j)) {
						Log.d("JORDAN", "bitmaps are different");
						break;
					}
						

			// try-with-resources closes the stream; RESULT_OK is returned only when compress
			// reports success, and any exception falls through to null.
			try (OutputStream os = getContentResolver().openOutputStream(uri)) {
				/* Write bitmap to file as JPEG with 100% quality hint. */
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {

					return Activity.RESULT_OK;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mProgressDialog.dismiss();
			// A null result and any value other than OK both end as RESULT_CANCELED.
			if(result != null && result == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.setData(uri);
				setResult(Activity.RESULT_OK, intent);
			}else {
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
		}
		
	}
}
