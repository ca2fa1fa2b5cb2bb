/*
 * addCamera registers a camera and writes its sizes, scene, stabilisation and flash modes into its
 * parameters. start launches PassportPhotoActivity and fires the surface callbacks by hand, and
 * jpeg makes a picture whose colours show where a crop fell.
 */
package com.norvinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravanor.android.R;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Cameras registered as a phone has them, and the surface callbacks driven as the platform does. */
final class CameraRig {
	private CameraRig() {
	}

	/** Registers a camera with its sizes and, unless null, its flash modes. */
	static void addCamera(int id, int facing, String flashModes) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// The info must be registered before Camera.open(id) can return a camera for that id.
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters params = camera.getParameters();
		params.set("picture-size-values", "2048x1536,1600x1200,640x480");
		params.set("preview-size-values", "800x480,640x480");
		params.set("scene-mode", "auto");
		params.set("scene-mode-values", "auto,night");
		params.set("image-stabilization-values", "off,on");
		// With null no flash-mode keys are written, so the camera offers no flash modes.
		if (flashModes != null) {
			params.set("flash-mode-values", flashModes);
			params.set("flash-mode", "off");
		}
		camera.setParameters(params);
		// Released so the screen under test can open the same id.
		camera.release();
	}

	static void backAndFront() {
		// Id 0 faces back with three flash modes and id 1 faces front without flash, so switching
		// from the back camera lands on id 1.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "off,on,auto");
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, null);
	}

	/** Starts the camera screen and creates its surface. */
	static ActivityController<PassportPhotoActivity> start() {
		ActivityController<PassportPhotoActivity> controller =
				Robolectric.buildActivity(PassportPhotoActivity.class).setup();
		SurfaceView view = controller.get().findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// setup() alone never creates the surface, so each registered callback gets surfaceCreated
		// and then surfaceChanged at 800x480, the order the platform uses.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
		}
		return controller;
	}

	static Camera camera(PassportPhotoActivity activity) {
		// Reads the private field by its name, so renaming mCamera breaks every caller.
		return ReflectionHelpers.getField(activity, "mCamera");
	}

	/** A landscape JPEG: red bands on the outer eighths, green between them. */
	static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		android.graphics.Paint green = new android.graphics.Paint();
		green.setColor(Color.GREEN);
		// For a width of 1600 the green band runs from x 200 to 1400, leaving 200 px of red on
		// each side.
		new Canvas(bitmap).drawRect(width / 8f, 0, width * 7 / 8f, height, green);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
