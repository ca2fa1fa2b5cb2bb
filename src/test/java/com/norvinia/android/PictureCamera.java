package com.norvinia.android;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, but the JPEG callback gets the picture a test made instead of an empty array. */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
	static byte[] picture;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		jpeg.onPictureTaken(picture, null);
	}
}
