/*
 * Makes MediaStore.Images.Media.getBitmap run the real platform method under Robolectric, so a
 * test gets the decoded image behind the Uri. The shadow method forwards to a reflector that
 * reaches the framework code directly.
 */
package com.norvinia.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** MediaStore's getBitmap as the platform runs it; Robolectric's own shadow hands back a blank bitmap. */
@Implements(MediaStore.Images.Media.class)
public class RealMediaBitmaps {
	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
		return reflector(MediaReflector.class).getBitmap(resolver, uri);
	}

	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver resolver, Uri uri);
	}
}
