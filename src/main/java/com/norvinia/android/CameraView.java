/*
 * A camera preview surface that sizes itself from a stored width-to-height ratio. It records the
 * measured size so callers can read it back through getCameraWidth and getCameraHeight.
 */
package com.norvinia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class CameraView extends SurfaceView implements Debug
{
	public static final String TAG = CameraView.class.getSimpleName();
	private float mAspectRatio;
	private int mWidth, mHeight;

	public CameraView(Context context) 
	{
		super(context);
	}
	public CameraView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public CameraView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	public void setAspectRatio(final int width, final int height) 
	{
		// Converts to float before dividing, so 4 and 3 give 1.333 rather than 1. A height of 0
		// gives an infinite ratio.
		setAspectRatio((float)width / (float)height);
	}
	public void setAspectRatio(final float aspectRatio) 
	{
		// Must be set before layout. Until then the ratio is 0, and onMeasure gives a width of 0.
		mAspectRatio = aspectRatio;
	}
	public int getCameraWidth()
	{
		return mWidth;
	}
	public int getCameraHeight()
	{
		return mHeight;
	}
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
	{
		final int maxHeight= Math.max(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
		final int minHeight= Math.min(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getSize(widthMeasureSpec));
		mWidth = maxHeight;
		mHeight = minHeight;
		// Width follows the shorter side scaled by the aspect ratio
		mWidth = (int) (mHeight * mAspectRatio);
		setMeasuredDimension(mWidth, mHeight);
	}
}
