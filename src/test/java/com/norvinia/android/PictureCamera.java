/*
 * Shadows Camera so that takePicture delivers the static picture bytes, either at once or, when
 * hold is set, later through deliver, and so that parameters behave as copies. Tests set picture
 * and hold before a capture; all three fields are static and persist between captures.
 */
package com.norvinia.android;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's camera, but the JPEG callback gets the picture a test made instead of an empty array, and
 * as on a phone, parameters are a copy that reaches the camera only through setParameters, and a second
 * takePicture fails while a held picture is pending.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
	static byte[] picture;
	static boolean hold;
	static Camera.PictureCallback held;

	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		// While a held callback waits, any further capture throws.
		if (held != null) {
			throw new RuntimeException("takePicture failed");
		}
		if (hold) {
			held = jpeg;
		} else {
			jpeg.onPictureTaken(picture, null);
		}
	}

	/** Hands the held picture to its callback. */
	static void deliver() {
		Camera.PictureCallback callback = held;
		// held and hold are cleared before the callback runs, so a capture started inside it
		// proceeds instead of throwing; with nothing held, the call fails on the null callback.
		held = null;
		hold = false;
		callback.onPictureTaken(picture, null);
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		// The first call, made while Robolectric registers the camera, gets the camera's own parameters.
		if (ReflectionHelpers.getField(this, "parameters") == null) {
			return super.getParameters();
		}
		// A fresh Parameters object filled through flatten and unflatten, so edits to it stay off
		// the camera until setParameters.
		Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
				ClassParameter.from(Camera.class, camera));
		copy.unflatten(super.getParameters().flatten());
		return copy;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		// Writes the given settings into the parameters that super holds.
		super.getParameters().unflatten(params.flatten());
	}
}
