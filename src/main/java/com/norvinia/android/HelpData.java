/*
 * Describes one tutorial step: the layout id to inflate as an overlay, and the views that stay
 * touchable or are excluded beneath it.
 */
package com.norvinia.android;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HelpData {
	private List<View> mTouchables = new ArrayList<View>();
	private List<View> mExclusions = new ArrayList<View>();
	private int layout;
	
	/**
	 * Both getters return read-only views of the live lists, so later add calls still show
	 * through.
	 */
	public List<View> getTouchables() { return Collections.unmodifiableList(mTouchables); } 
	public List<View> getExclusions() { return Collections.unmodifiableList(mExclusions); } 
	public int getLayout() { return layout; } 
	
	public void addTouchable(View using) { mTouchables.add(using); }
	public void addExclusion(View excluding) { mExclusions.add(excluding); }
	public void setLayout(int id) { this.layout = id; }
}
