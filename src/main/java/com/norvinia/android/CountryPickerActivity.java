/*
 * CountryAdapter fills the list on create, and a single tap ends the screen with RESULT_OK;
 * backing out sets no result, so the caller gets RESULT_CANCELED.
 */
package com.norvinia.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Lists the countries with their flags; a pick returns its row index under
 * PassportPhotoActivity.SELECTED_INDEX_KEY.
 */
public class CountryPickerActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setListAdapter(new CountryAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Intent result = new Intent();
		// The row position goes back unchanged, so it only means a country in the order
		// CountryAdapter lists them.
		result.putExtra(PassportPhotoActivity.SELECTED_INDEX_KEY, position);
		setResult(RESULT_OK, result);
		finish();
	}
}
