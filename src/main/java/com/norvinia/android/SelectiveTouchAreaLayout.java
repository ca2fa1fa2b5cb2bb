/*
 * Decides for each touch whether the children or the layout itself get the gesture, by testing the
 * raw screen point against snapshots of the visible rectangles of two view lists. A point in any
 * exclusion rectangle, or outside every touchable one, is intercepted and consumed here. A point
 * in a touchable rectangle passes to the children. mHandled carries that decision from
 * onInterceptTouchEvent to onTouchEvent.
 */
package com.norvinia.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SelectiveTouchAreaLayout extends RelativeLayout {

    private List<Rect> mTouchableRects = new ArrayList<Rect>();
    private List<Rect> mExclusionsRects = new ArrayList<Rect>();

    private boolean mHandled;

    private List<View> mTouchableViews;
    private List<View> mExclusionViews;

    public SelectiveTouchAreaLayout(Context context) {
        super(context);
    }

    public SelectiveTouchAreaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectiveTouchAreaLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before the first size change, since onSizeChanged runs updateRects over both
     * lists.
     */
    public void setTouchableAreas(List<View> touchables, List<View> exclusions) {
        mTouchableViews = touchables;
        mExclusionViews = exclusions;
    }

    /**
     * The rectangles are snapshots, so call this again after the listed views move or change
     * visibility. Views with no visible part are left out.
     */
    public void updateRects() {
        mTouchableRects.clear();
        for (View v : mTouchableViews) {
            Rect outRect = new Rect();
            if (v.getGlobalVisibleRect(outRect)) {
                mTouchableRects.add(outRect);
            }
        }

        mExclusionsRects.clear();
        for (View v : mExclusionViews) {
            Rect outRect = new Rect();
            if (v.getGlobalVisibleRect(outRect)) {
                mExclusionsRects.add(outRect);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = true;

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        // Exclusions are checked first, so a point inside both an exclusion and a touchable
        // rectangle is consumed.
        for (Rect r : mExclusionsRects) {
            if (r.contains(x, y)) {
                mHandled = true;
                return true;
            }
        }
        for (Rect r : mTouchableRects) {
            if (r.contains(x, y)) {
                result = false;
                mHandled = false;
                return result;
            }
        }
        mHandled = true;

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRects();
    }
}
