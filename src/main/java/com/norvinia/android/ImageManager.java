/*
 * Builds, watermarks, tiles and saves passport-photo bitmaps and registers them with MediaStore.
 * createPassportImage drives the main path: it optionally stamps text with mark, tiles the photo
 * over a fixed-size sheet sized by getScaledWidth and getScaledHeight, then hands the sheet and
 * the single photo to saveBitmapToFile, which writes the JPEGs and their MediaStore rows. Bitmaps
 * are freed early with recycle, through releaseBitmap or createBitmap's recycleSrc, so a bitmap
 * must not be used after it has gone through one of these steps. The only instance state is the
 * application Context kept from construction.
 */
package com.norvinia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.dravanor.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class ImageManager implements ImageManagerData, Debug {

	@SuppressWarnings("unused")
	private static final String TAG = ImageManager.class.getSimpleName();
	private Context mContext;

	public ImageManager(Context context) {
		// The application context is kept rather than the caller's, so the manager does not hold
		// on to an Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Chooses the operation by type (SCALED_BITMAP, CROPPED_BITMAP or COPY_BITMAP), and only
	 * cropping uses x, y and m. Returns null on any error or an unknown type; on OutOfMemoryError
	 * src is recycled even when recycleSrc is false.
	 */
	public Bitmap createBitmap(Bitmap src, int x, int y, int width, int height,
			Matrix m, boolean filter, boolean recycleSrc, int type) {

		try {

			Bitmap newBitmap = null;
			if (type == SCALED_BITMAP) {
				newBitmap = Bitmap.createScaledBitmap(src, width, height,
						filter);
			} else if (type == CROPPED_BITMAP) {
				if (m == null) {
					newBitmap = Bitmap.createBitmap(src, x, y, width, height);
				} else {
					newBitmap = Bitmap.createBitmap(src, x, y, width, height, m,
							filter);
				}
			} else if (type == COPY_BITMAP) {
				newBitmap = Bitmap.createBitmap(src);
			}

			// The identity check matters because the platform may return src itself, for example
			// when scaling to its current size, and recycling it would then destroy the result
			// too. With an unknown type newBitmap is null, so src is still recycled here when
			// recycleSrc is set.
			if (recycleSrc && newBitmap != src) {
				src.recycle();
				src = null;
				System.gc();
			}

			return newBitmap;
		} catch (OutOfMemoryError ex) {
			if (src != null)
				src.recycle();
			System.gc();
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Scales the watermark to the capture's size, recycling the original watermark, and draws it
	 * over a copy of the capture at half opacity. Returns null if scaling or allocation fails.
	 */
	public Bitmap combineImages(Bitmap captured, Bitmap watermark) {

		Bitmap cs = null;
		int width = captured.getWidth();
		int height = captured.getHeight();

		Bitmap scaled = createBitmap(watermark, 0, 0, width, height, null, true, true,
				SCALED_BITMAP);
		WeakReference<Bitmap> weakScaledBitmap = new WeakReference<Bitmap>(scaled);

		if (scaled == null) {
			return null;
		}

		try {
			cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cs == null) {
			return null;
		}

		Paint paint = new Paint();
		// Only the alpha byte, 0x80, affects a bitmap draw, so the watermark is blended at about
		// 50% over the capture.
		paint.setColor(0x80000000);
		Canvas comboImage = new Canvas(cs);
		comboImage.drawBitmap(captured, 0f, 0f, null);
		comboImage.drawBitmap(scaled, 0f, 0f, paint);

		// The scaled watermark is already drawn into cs, so it is freed here; cs itself goes back
		// to the caller.
		releaseBitmap(weakScaledBitmap);

		return cs;
	}

	/**
	 * Finds the MediaStore image row whose DATA column equals filepath and returns the images
	 * collection URI with that row's id appended. Returns null when no row matches or the query
	 * gives no cursor.
	 */
	public static Uri getImageUriFromFilepath(Context context, String filepath) {

		String[] proj = { MediaStore.Images.Media._ID };

		Cursor localCursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, // Which
																	// columns
																	// to
																	// return
				MediaStore.Images.Media.DATA + "=?", // WHERE clause; rows
														// matching the path
				new String[] { filepath }, // WHERE clause selection arguments
				null); // Default sort order
		Uri fileUri = null;

		if (localCursor != null && localCursor.getCount() > 0) {
			if (localCursor.moveToFirst()) {
				long id = localCursor.getLong(0);
				fileUri = Uri.withAppendedPath(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
			}
		}
		if (localCursor != null)
			localCursor.close();
		return fileUri;
	}

	/**
	 * The sheet is named PPP-<month>-<day>-<year>_<hour>-<minute>-<second>.CI-<index>.
	 * Calendar.MONTH is zero-based and the hour is on a 24-hour clock. Returns true once the sheet
	 * JPEG is written, whatever happens to the single image.
	 */
	public boolean saveBitmapToFile(Bitmap combined, Bitmap single,
			int selected_index,
			String savedSingleImageToBeRenamed) {

		boolean ret = false;
		String s, ds, dss, dirPath;

		Date d = new Date(System.currentTimeMillis());
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		s = "PPP-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH)
				+ "-" + c.get(Calendar.YEAR) + "_"
				+ c.get(Calendar.HOUR_OF_DAY) + "-" + c.get(Calendar.MINUTE) + "-"
				+ c.get(Calendar.SECOND) + ".CI-" + selected_index;

		ContentValues values = new ContentValues();
		dss = ds = s;
		ds = Utils.getFullPath("PassportPhoto/" + ds + JPEG_EXTENSION);
		dss = Utils.getFullPath("PassportPhoto/PassportPhotoSingle/single_"
				+ dss + JPEG_EXTENSION);
		dirPath = Utils.getFullPath(DEFAULT_SINGLEIMAGE_DIRECTORY_NAME);
		values.clear();
		values.put(MediaStore.Images.Media.TITLE, s);
		values.put(MediaStore.Images.Media.DATA, ds);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The sheet's row is inserted first so its URI can be opened for writing, and the JPEG
		// bytes then go through the content resolver.
		Uri imageUri = mContext.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream os = mContext.getContentResolver().openOutputStream(imageUri)) {
			if (combined.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
				// An already-saved single image is moved into the single-image folder. Its row is
				// looked up by the old path, which the row still holds, and only then is DATA
				// changed to the new path.
				if (savedSingleImageToBeRenamed != null) {
					File f = new File(savedSingleImageToBeRenamed);
					f.renameTo(new File(dss));
					values.clear();
					values.put(MediaStore.Images.Media.DATA, dss);
					Uri uri = getImageUriFromFilepath(mContext,
							savedSingleImageToBeRenamed);
					mContext.getContentResolver().update(uri, values, null, null);
				} else {

					// Otherwise the single bitmap is written as a new file under the single-image
					// directory, which is created if missing, and it gets its own MediaStore row.
					File dir = new File(dirPath);
					if (dir.exists() || dir.mkdirs()) {
						File f = new File(dss);
						OutputStream fos = new FileOutputStream(f);
						if (single.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
							values.clear();
							values.put(MediaStore.Images.Media.TITLE, ds.hashCode());
							values.put(MediaStore.Images.Media.DATA, dss);
							values.put(MediaStore.Images.Media.MIME_TYPE,
									"image/jpeg");

							mContext.getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						fos.flush();
						fos.close();
					}
				}
				// A failed compress of the single image still leaves ret true here, but an
				// exception anywhere in the block reaches the catch and sets it back to false.
				ret = true;
			} else {
				ret = false;
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Keeps the aspect ratio at the new width; e.g. an 1800x1200 image with width 400 and scale
	 * 1.5 gives w = 600 and h = (int)(600 / 1.5 + 0.5) = 400, where the +0.5 rounds to the nearest
	 * pixel.
	 */
	public BitmapDrawable createPostCaptureImage(Bitmap combined, int postProcessImageWidth, float scale) {
		float aspect_ratio = (float) combined.getWidth()
				/ (float) combined.getHeight();

		int w, h;
		w = (int) (postProcessImageWidth * scale);
		h = (int) (w / aspect_ratio + 0.5f);

		Bitmap bitmap = Bitmap.createScaledBitmap(combined, w, h, true);
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Returns saveBitmapToFile's result, or false if anything throws. The bitmap drawn onto the
	 * sheet is recycled after saving: this is the caller's bitmap, or its watermarked copy when
	 * watermarking is on.
	 */
	public boolean createPassportImage(Bitmap bitmap,
										int selected_index,
										String savedSingleImageToBeRenamed) {

		boolean status = false;
		try {
			if(Utils.getWatermarkConfigFromSharedPrefs(mContext)) {
				// The text baseline sits 100 px above the bottom and starts 100 px left of centre,
				// drawn opaque, black, size 25 and underlined.
				bitmap = mark(bitmap,
								mContext.getResources().getString(R.string.watermark_text),
								new Point(bitmap.getWidth() / 2 - 100, bitmap.getHeight() - 100),
								Color.BLACK, 255, 25, true);
			}

			// Tile as many copies as fit into the photo area of the 6x4 inch sheet
			int w = getScaledWidth(selected_index);
			int h = getScaledHeight(selected_index);

			// For a 35 x 45 mm entry, w = 413 and h = 531, so 1350 / 413 = 3 copies fit per row
			// and 1200 / 531 = 2 per column.
			int numImagesPerRow = SHEET_PHOTOAREA_WIDTH / w;
			int numImagesPerCol = SHEET_HEIGHT / h;
			Bitmap sheet = Bitmap.createBitmap(SHEET_WIDTH, SHEET_HEIGHT, Bitmap.Config.RGB_565);
			WeakReference<Bitmap> combined = new WeakReference<Bitmap>(sheet);
			sheet.eraseColor(Color.rgb(102, 174, 181));
			Canvas canvas = new Canvas(sheet);

			// Leftover space is split evenly, e.g. (1350 - 3 * 413) / 2 = 55 and (1200 - 2 * 531)
			// / 2 = 69. Each copy is drawn at its own size, stepped by w and h, with a further 5
			// px inset.
			int startX = (SHEET_PHOTOAREA_WIDTH - (numImagesPerRow * w)) / 2;
			int startY = (SHEET_HEIGHT - (numImagesPerCol * h)) / 2;
			for (int row = 0; row < numImagesPerCol; row++) {
				for (int col = 0; col < numImagesPerRow; col++) {
					canvas.drawBitmap(bitmap, (col * w + startX + 5), (row * h + startY) + 5, null);
				}
			}

			Bitmap adBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.passport_ad_bg);
			WeakReference<Bitmap> weakBitmap = new WeakReference<Bitmap>(adBitmap);
			// The ad image is aligned to the right edge at the top, so it falls in the 450 px
			// strip beside the photo area when it is no wider than that.
			canvas.drawBitmap(adBitmap, (SHEET_WIDTH - adBitmap.getWidth()), 0.0f, null);
			status = saveBitmapToFile(sheet,
					bitmap,
					selected_index,
					savedSingleImageToBeRenamed);

			// Both bitmaps are already compressed by saveBitmapToFile, so the tile source, the ad
			// and the sheet can all be freed now.
			bitmap.recycle();

			releaseBitmap(weakBitmap);
			releaseBitmap(combined);

		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Returns a new bitmap with the same size and config, with the text drawn at location, where y
	 * is the text baseline. src is left unchanged and is not recycled.
	 */
	public static Bitmap mark(Bitmap src, String watermark, Point location,
								int color, int alpha, int size,
								boolean underline) {

		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());

		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setUnderlineText(underline);

		canvas.drawText(watermark, location.x, location.y, paint);

		return result;
	}

	public int getScaledWidth(int selected_index) {
		// Millimetres / 25.4 gives inches, and SHEET_WIDTH / PHOTOSHEET_WIDTH_INCHES is 300 px per
		// inch, so 35 mm becomes (int)413.4 = 413; the cast truncates.
		int scaledWidth = (int) (getRequiredWidth(selected_index) / MM_TO_INCH_FACTOR / PHOTOSHEET_WIDTH_INCHES * SHEET_WIDTH);
		return scaledWidth;
	}

	public int getScaledHeight(int selected_index) {
		// The height axis is also 300 px per inch (1200 / 4), so 45 mm becomes (int)531.5 = 531.
		int scaledHeight = (int) (getRequiredHeight(selected_index) / MM_TO_INCH_FACTOR / PHOTOSHEET_HEIGHT_INCHES * SHEET_HEIGHT);
		return scaledHeight;
	}

	public float getRequiredWidth(int selected_index) {
		// Parses the entry at selected_index. A non-numeric entry throws NumberFormatException,
		// and an index outside the array throws ArrayIndexOutOfBoundsException.
		return Float.parseFloat(mContext.getResources().getStringArray(R.array.Width)[selected_index]);
	}

	public float getRequiredHeight(int selected_index) {
		return Float.parseFloat(mContext.getResources().getStringArray(R.array.Height)[selected_index]);
	}

	/**
	 * Builds a half-transparent frame at display width and 4:3 height, with a fully transparent
	 * window that is centred horizontally, cropHeight / mTemplateAspectRatio wide and BORDER
	 * shorter than the frame. For disp_width 800 and ratio 1.5 this gives height 600, cropWidth
	 * 400, and a window spanning x 200 to 599 and y 5 to 594.
	 */
	public static Bitmap createOverlayTemplateBitmap(int disp_width, float mTemplateAspectRatio) {

		int width, height;
		float aspect_ratio = 0.75f;

		width = disp_width;
		height = (int) (width * aspect_ratio);

		int cropHeight = height;
		int cropWidth = (int) (cropHeight / mTemplateAspectRatio);

		int x_offset = (width - cropWidth) / 2;
		int x_stride = cropWidth;
		int y_offset = BORDER / 2;
		int y_stride = (cropHeight - BORDER);

		int[] colors = new int[width * height];
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Fully transparent inside the crop area, half transparent outside
				if ((x >= x_offset) && (x < x_offset + x_stride)
						&& (y >= y_offset) && (y < y_offset + y_stride))
					colors[i++] = TEMPLATE_COLOR & 0x00ffffff;
				else
					colors[i++] = (TEMPLATE_COLOR & 0x00ffffff) | 0x80000000;
			}
		}
		Bitmap b = Bitmap.createBitmap(colors, width, height,
				Bitmap.Config.ARGB_4444);

		return b;
	}

	/**
	 * Decodes the whole file at full resolution (inSampleSize 1). Returns null when the file is
	 * missing, decoding fails or memory runs out.
	 */
	public static Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try (FileInputStream in = new FileInputStream(f)) {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inSampleSize = 1;
				bitmap = BitmapFactory.decodeStream(
						in,	null, ops);
		} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError ex) {
			System.gc();
		} catch (Exception e) {
			System.gc();
		}

		return bitmap;
	}

	/**
	 * Recycles the referent only while it is still reachable; a null or cleared reference does
	 * nothing.
	 */
	private void releaseBitmap(WeakReference<Bitmap> weakBitmap) {
		if (weakBitmap != null && weakBitmap.get() != null) {
			weakBitmap.get().recycle();
			System.gc();
		}
	}

	/**
	 * Maps a photosheet path to its single image using the same single_ prefix and
	 * PassportPhotoSingle folder as saveBitmapToFile; e.g. a path ending in PPP-1.jpg gives the
	 * full path of PassportPhoto/PassportPhotoSingle/single_PPP-1.jpg.
	 */
	public static String getSingleImageFileNameFromPhotosheetPath(String photosheetPath) {

		String[] parts = photosheetPath.split("/");
		String photosheetFilename = parts[parts.length - 1];
		String singleImageFilename = "single_" + photosheetFilename;
		String singleImagePath;

		// DIRECTORY_NAME is a non-null constant equal to DEFAULT_DIRECTORY_NAME, so both branches
		// build the same path.
		singleImagePath = DIRECTORY_NAME == null
			? Utils.getFullPath(DEFAULT_DIRECTORY_NAME + "/PassportPhotoSingle/" + singleImageFilename)
			: Utils.getFullPath(DIRECTORY_NAME + "/PassportPhotoSingle/" + singleImageFilename);

		return singleImagePath;
	}
}
