/*
 * The accepted flag lives in the private "eula" preferences file and is only ever set to true
 * here, so once accepted the dialog never shows again. Each call ends in the activity's
 * onEulaAgreedTo callback or, on refusal, in finishing it.
 */
package com.norvinia.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dravanor.android.R;

/**
 * Shows the licence until it is accepted. The activity passed to show() must implement
 * OnEulaAgreedTo.
 */
public class Eula
{
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	public interface OnEulaAgreedTo
	{
		void onEulaAgreedTo();
	}

	/**
	 * Once accepted, onEulaAgreedTo() is called at once. Otherwise the licence dialog shows:
	 * accepting stores that and calls onEulaAgreedTo(), refusing finishes the activity.
	 */
	public static void show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// Defaults to false, so a fresh install or cleared data shows the dialog.
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
		{
			((OnEulaAgreedTo) activity).onEulaAgreedTo();
			return;
		}

		EulaDialog dialog = new EulaDialog(activity);
		dialog.setTitle(R.string.eula_title);
		dialog.setMessage(activity.getString(R.string.eula_text));
		// Not cancelable, so back or an outside touch cannot dismiss it without a choice.
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.eula_accept),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						// commit() writes synchronously, so the acceptance is stored before the
						// callback runs.
						preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.eula_refuse),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface d, int which)
					{
						// Refusing stores nothing, so the dialog shows again on the next call.
						activity.finish();
					}
				});
		dialog.show();
	}
}
