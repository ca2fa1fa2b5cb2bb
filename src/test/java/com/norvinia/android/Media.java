/*
 * Test helpers for the media side. register installs the media store provider under the media
 * authority and mounts external storage, and it must run before the other helpers. single writes a
 * flat PHOTO-coloured JPEG sized from ImageManager into PassportPhotoSingle, sheet builds a sheet
 * from it with createPassportImage, and bucket reads rows back newest first.
 */
package com.norvinia.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.dravanor.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The host's part: the media store stand-in and a mounted SD card; sheets made by the app's own Save. */
final class Media {
	/**
	 * One flat colour, so EditTest can predict filtered pixels channel by channel.
	 */
	static final int PHOTO = Color.rgb(250, 200, 50);

	private Media() {
	}

	static void register() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A single photo of the country's size, written where the camera screen writes it. */
	static String single(Context context, int country) throws IOException {
		ImageManager sizes = new ImageManager(context);
		// Ten pixels short of the country's scaled size in each direction.
		Bitmap photo = Bitmap.createBitmap(sizes.getScaledWidth(country) - 10, sizes.getScaledHeight(country) - 10,
				Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO);
		// Named only by country, so a second call for the same country overwrites the earlier
		// single.
		File file = new File(Utils.getFullPath("PassportPhoto/PassportPhotoSingle/single_test.CI-" + country + ".jpg"));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Quality 100 keeps the colour close to PHOTO after JPEG coding.
		photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file.getPath();
	}

	/** A sheet made as PreviewActivity's Save makes it; sheets are named and ordered by the second. */
	static void sheet(Context context, int country) throws IOException, InterruptedException {
		new ImageManager(context).createPassportImage(BitmapFactory.decodeFile(single(context, country)), country, null);
		// Waits for the next second, so the following sheet gets a distinct name and date.
		nextSecond();
	}

	static void nextSecond() throws InterruptedException {
		// Sleeps to the next whole-second boundary: at 12.300 s it sleeps 700 ms, and exactly on a
		// boundary it sleeps a full second.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
	}

	/** The flag drawable that the icons array names for the country. */
	static int flag(Context context, int country) {
		// getIdentifier returns 0 when the icons entry names no drawable.
		return context.getResources().getIdentifier(context.getResources().getStringArray(R.array.icons)[country],
				"drawable", context.getPackageName());
	}

	/** The country's row in the per-country arrays. */
	static int country(Context context, String name) {
		// Returns -1 when the name is not in the countries array.
		return Arrays.asList(context.getResources().getStringArray(R.array.countries)).indexOf(name);
	}

	/** _id and _data of the bucket's rows, newest first. */
	static Cursor bucket(Context context, String name) {
		// Column 0 is _id and column 1 is _data; callers must close the cursor.
		return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { name },
				MediaStore.Images.Media.DATE_ADDED + " DESC");
	}
}
