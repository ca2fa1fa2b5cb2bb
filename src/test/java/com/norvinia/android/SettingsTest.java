/*
 * Robolectric tests of the Preferences screen and the country picker. The first test stores a
 * printer choice and opens the dialog behind the list's first item. It picks row 12, checks that
 * the index is stored as a string, then clicks the second item and checks that the printer
 * settings go back to their defaults with RESULT_OK. The second test checks every picker row's
 * name and flag resource, then the result for a pick and for Back.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravanor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings and the country picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsStoreTheCountryIndexAndClearThePrinter() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		PrinterSelectionPrefs printer = new PrinterSelectionPrefs(settings, PassportPhotoActivity.PREFS_NAME);
		printer.savePrinterPackageName("com.hp.android.print");
		// Values other than the defaults are stored first, so the later reset can be seen.
		printer.savePrinterSelectionIndex(0);

		ListView items = settings.getListView();
		shadowOf(items).performItemClick(0);
		// Item 0 opens a dialog, and the latest dialog is taken to be the country list.
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(countries.getListView()).performItemClick(12);
		// The row posts the dialog's dismissal to its window, which is not drawn here.
		countries.dismiss();
		Screens.idle();
		// The pick is kept as the string "12", not as an int.
		assertEquals("12", PreferenceManager.getDefaultSharedPreferences(settings).getString("countryPref", null));

		shadowOf(items).performItemClick(1);
		assertEquals(PrinterSelectionPrefs.PRINTER_PACKAGE_NAME_DEFAULT, printer.readPrinterPackageName());
		assertEquals(PrinterSelectionPrefs.PRINTER_INDEX_DEFAULT, printer.readPrinterSelectionIndex());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void countryPickerListsEveryCountryWithItsFlagAndReturnsThePick() {
		CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class).setup().get();
		String[] countries = picker.getResources().getStringArray(R.array.countries);
		ListView list = picker.getListView();
		assertEquals(countries.length, list.getAdapter().getCount());
		for (int i = 0; i < countries.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(countries[i], ((TextView) row.findViewById(R.id.list_item_name)).getText().toString());
			// getCreatedFromResId gives the drawable resource the flag was made from. It is
			// compared with Media.flag for the same index.
			int flag = shadowOf(((ImageView) row.findViewById(R.id.list_item_photo)).getDrawable()).getCreatedFromResId();
			assertEquals(Media.flag(picker, i), flag);
		}

		shadowOf(list).performItemClick(7);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(7, shadowOf(picker).getResultIntent().getIntExtra(PassportPhotoActivity.SELECTED_INDEX_KEY, -1));

		// A new picker is built for the Back case, because the first one has already set its
		// result.
		CountryPickerActivity back = Robolectric.buildActivity(CountryPickerActivity.class).setup().get();
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		// Back sets RESULT_CANCELED and leaves no result intent.
		assertNull(shadowOf(back).getResultIntent());
	}
}
