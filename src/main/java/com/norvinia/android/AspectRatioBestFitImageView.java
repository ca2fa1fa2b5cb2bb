/*
 * Sizes an image view to the full width it is offered and sets its height from the drawable's
 * aspect ratio. With no drawable, it falls back to the standard measurement.
 */
package com.norvinia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioBestFitImageView extends ImageView
{
	public AspectRatioBestFitImageView(Context context) 
	{
		super(context);
	}
	public AspectRatioBestFitImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public AspectRatioBestFitImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		if(getDrawable() != null)
		{
		    int width = MeasureSpec.getSize(widthMeasureSpec);
		    int height = MeasureSpec.getSize(heightMeasureSpec);  
		    int diw = getDrawable().getIntrinsicWidth();
		    int dih = getDrawable().getIntrinsicHeight();
		    // For example, a 400x300 drawable offered a width of 800 gets a height of 300*800/400
		    // = 600. An unknown intrinsic size keeps the height from the spec.
		    if(diw > 0 && dih > 0)
		        height = dih * width / diw;
		    setMeasuredDimension(width, height);
		} 
		else 
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
