/*
 * Runs a step-by-step help overlay on top of an activity's window. Steps are registered as
 * HelpData, then show(layout) picks the matching step, inflates its layout into the decor view,
 * hands its touchable and excluded views to the SelectiveTouchAreaLayout root and notifies the
 * callback. The step index and a completion flag persist in the default SharedPreferences. Asking
 * for a step past the last one ends the session, removes the overlay and marks help complete.
 * Steps must be registered before show, which reads the list directly.
 */
package com.norvinia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dravanor.android.R;

import java.util.ArrayList;
import java.util.List;

public class HelpTutorial {

	public interface OnHelpScreenLoaded {
		public void onHelpScreenLoaded(View view, int layout);
	}
	
	private OnHelpScreenLoaded mCallback;
	private static HelpTutorial mHelp = null;
	/**
	 * -1 means no overlay is attached; any other value means the overlay sits at child index 1 of
	 * the decor view.
	 */
	private int mLayout = -1;
	private Activity mActivity;
	private static final String HELP_STATE = "helpScreenShown";
	private static final String IS_HELP_COMPLETE = "is_help_complete";
	private SelectiveTouchAreaLayout mScreen;
	private int mHelpStep;
	private boolean mSessionInProgress;
	private List<HelpData> mData;
	
	public HelpTutorial(Activity activity, OnHelpScreenLoaded callback) { 
		mActivity = activity;
		mCallback = callback;
		mHelpStep = getHelpStep();
	}

	public boolean isHelpSessionNeeded() { 
	   SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	   return !preferences.getBoolean(IS_HELP_COMPLETE, false);
	}
	
	private boolean show() {
		boolean endSession;

		// With three steps, index 3 is past the end and ends the session.
		if(mHelpStep >= mData.size()) {
			endSession = true;
		} else { 
			endSession = false;
		}

		if(endSession) { 
			endHelp();
		} else {
			mSessionInProgress = true;
			setOverlayAndTouchableViews(
					mData.get(mHelpStep).getLayout(),
					R.id.help_overlay_root, 
					mData.get(mHelpStep).getTouchables(),
					mData.get(mHelpStep).getExclusions());
			// Saved only after the overlay is shown, so the stored index always names a step that
			// was displayed.
			saveHelpStep();
		}

		return !endSession;
	}

	public boolean show(int layout) {
		mHelpStep = getStepFromLayout(layout);
		return show();
	}
	
	/**
	 * Returns the first matching index; an unknown layout yields 0, so the first step is shown.
	 */
	private int getStepFromLayout(int layout) {
		int	s = 0;
		int j = mData.size();
		
		for(int i=0;i<j;++i) {
			if(mData.get(i).getLayout() == layout) {
				s = i;
				break;
			}
		}
		
		return s;
	}
	
	public void endHelp() {
		removeOverlay();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		preferences.edit().putBoolean(IS_HELP_COMPLETE, true).commit();

		mSessionInProgress = false;
	}

	public boolean sessionInProgress() {
		return mSessionInProgress;
	}
	
	private int getHelpStep() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		return preferences.getInt(HELP_STATE, 0);
	}
	
	private void saveHelpStep() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		preferences.edit().putInt(HELP_STATE, mHelpStep).commit();
	}
	
	public void setAllOverlayAndTouchableViews(List<HelpData> data) {
		mData = data;
	}
	
	public void addOverlayAndTouchableView(HelpData data) {
		if(mData == null) {
			mData = new ArrayList<HelpData>();
		}
		mData.add(data);
	}
	
	private void setOverlayAndTouchableViews(
			int layout,
			int inflateRoot, 
			List<View> touchableAreas,
			List<View> exclusionAreas) {
		Window w = mActivity.getWindow();
		View decorView = w.getDecorView();
		ViewGroup topView = (ViewGroup) decorView; 
		// Drops the previous overlay before inflating the next, so only one overlay is attached at
		// a time.
		if(mLayout != -1) { topView.removeViewAt(1); }
		mLayout = layout;
		
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Passing topView as root attaches the layout and returns topView, so the lookup below
		// searches the whole decor tree.
		View view = inflater.inflate(layout, topView);
		mScreen = (SelectiveTouchAreaLayout) view.findViewById(inflateRoot);
		mScreen.setTouchableAreas(touchableAreas, exclusionAreas);

		if(mCallback != null) {
			mCallback.onHelpScreenLoaded(mScreen, layout);
		}
	}
	
	public void updateTouchableAreas() {
		// Needs a step to have been shown first, since mScreen is only set there.
		mScreen.updateRects();
	}
	
	public void removeOverlay() {
		Window w = mActivity.getWindow();
		View decorView = w.getDecorView();
		ViewGroup topView = (ViewGroup) decorView; 
		if(mLayout != -1) { topView.removeViewAt(1); }
		mLayout = -1;
	}

}
