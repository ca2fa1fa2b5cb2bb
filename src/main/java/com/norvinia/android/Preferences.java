/*
 * Builds its screen in code on create, one list preference and one plain item, then installs it
 * with setPreferenceScreen. The result code, set only by the country listener, tells the caller
 * whether to reapply the country.
 */
package com.norvinia.android;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dravanor.android.R;

/**
 * Settings: the default country, stored as its row index in "countryPref", and an item that clears
 * the remembered printer.
 */
public class Preferences extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		// The camera screen parses the value with Integer.parseInt, so the values are the indices.
		String[] countries = getResources().getStringArray(R.array.countries);
		// With three countries the values become "0", "1" and "2", each matching the entry at the
		// same index.
		String[] indices = new String[countries.length];
		for (int i = 0; i < countries.length; i++)
			indices[i] = Integer.toString(i);

		ListPreference country = new ListPreference(this);
		country.setKey("countryPref");
		country.setTitle(R.string.default_country);
		country.setEntries(countries);
		country.setEntryValues(indices);
		country.setDefaultValue(Integer.toString(PassportPhotoActivity.DEFAULT_COUNTRY));
		// The camera screen applies "countryPref" on RESULT_OK, so only a changed country answers it.
		country.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// This listener runs before the new value is stored, so getValue() still holds the
				// old index; picking the same country leaves the result at the default
				// RESULT_CANCELED.
				if (!newValue.equals(((ListPreference) preference).getValue()))
					setResult(RESULT_OK);
				return true;
			}
		});
		screen.addPreference(country);

		Preference clearPrinter = new Preference(this);
		clearPrinter.setTitle(R.string.clear_printer);
		clearPrinter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				// No result is set here, so clearing the printer alone does not make the caller
				// reapply anything.
				PrinterSelectionPrefs.clearPrintSettings(Preferences.this);
				return true;
			}
		});
		screen.addPreference(clearPrinter);

		setPreferenceScreen(screen);
	}
}
