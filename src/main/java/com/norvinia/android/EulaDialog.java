/*
 * An AlertDialog subclass whose constructors only pass their arguments to AlertDialog.
 */
package com.norvinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class EulaDialog extends AlertDialog {

	public EulaDialog(Activity activity) {
		super(activity);
	}

	protected EulaDialog(Context context, int theme) {
		super(context, theme);
	}

}
