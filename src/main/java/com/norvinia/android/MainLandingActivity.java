/*
 * Runs the landing screen: it goes full screen, stores a launch flag, shows the EULA and sends its
 * two buttons to the capture screen and the photosheet grid. When Config.SHOW_UPGRADE_DIALOG is
 * set, it checks whether the plus package is installed, copies the answer into
 * PassportPhotoActivity's static flag, and offers an upgrade dialog from onEulaAgreedTo as well as
 * an upgrade menu item. Back may first go through the app promoter, whose callbacks then finish
 * the activity.
 */
package com.norvinia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.dravanor.android.R;

public class MainLandingActivity extends BaseActivity implements Eula.OnEulaAgreedTo, Debug, AppPromoter.PromoteListener {

	@SuppressWarnings("unused")
	private static final String TAG = MainLandingActivity.class.getSimpleName();

	private ListAdapter mAdapter;
	private int mLaunch;
	private boolean PLUS_VERSION_INSTALLED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The window feature request above must come before setContentView, because requesting
		// features after content is set throws.
		setContentView(R.layout.landing);

		if(Config.SHOW_UPGRADE_DIALOG) {
			PackageManager pm = getPackageManager();
			ApplicationInfo appInfo = null;

			// NameNotFoundException means the plus package is absent, so appInfo stays null and
			// the flag becomes false.
			try {
				appInfo = pm.getApplicationInfo("com.dravanor.android.passportphotoplus",
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (appInfo != null) {
				PLUS_VERSION_INSTALLED = true;
			} else {
				PLUS_VERSION_INSTALLED = false;
			}
			// The landing, grid and detail menus read PassportPhotoActivity's flag.
			PassportPhotoActivity.PLUS_VERSION_INSTALLED = PLUS_VERSION_INSTALLED;
		}

		// This activity is passed as the Eula.OnEulaAgreedTo listener, so the upgrade check in
		// onEulaAgreedTo runs through it.
		Eula.show(this);

		// LAUNCH is written as 1 each time this screen is created.
		mLaunch = 1;
		savePreferences(this, mLaunch);

		final ImageButton newPhoto = (ImageButton) findViewById(R.id.new_photo);
		final ImageButton photosheets = (ImageButton) findViewById(R.id.photosheets);
		newPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainLandingActivity.this, PassportPhotoActivity.class));
			}
		});

		photosheets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), GridViewActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// If promoteApp returns false the activity finishes at once; otherwise OnItemSelected or
		// OnCancelled finish it after the promoter's choice.
		if (!AppPromoter.promoteApp(this, this)) {
			finish();
		}
	}

	public void onEulaAgreedTo() {
		// PLUS_VERSION_INSTALLED is only assigned when the config flag is on, and the config check
		// comes first.
		if(Config.SHOW_UPGRADE_DIALOG && !PLUS_VERSION_INSTALLED) {
			showUpgradeDialog();
		}
	}

	public void savePreferences(Context context, int launch) {
		// Mode 0 is private mode, and commit writes synchronously before returning.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0).edit();
		prefs.putInt("LAUNCH", launch);
		prefs.commit();
	}

	private void showUpgradeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so Back does not close it; only Buy or Cancel does.
		builder.setTitle(R.string.upgrade)
				.setCancelable(false)
				.setMessage(R.string.upgrade_msg)
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.buyFromMarket(MainLandingActivity.this);
					}
				}
				)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}
				);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is cleared and rebuilt each time it is shown, so the upgrade item follows the
		// current value of PassportPhotoActivity's flag.
		menu.clear();
		menu.add(Menu.NONE, PassportPhotoActivity.MENUITEM_SETTINGS, Menu.NONE, R.string.settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, PassportPhotoActivity.MENUITEM_INFO, Menu.NONE, R.string.info)
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, PassportPhotoActivity.MENUITEM_RATE, Menu.NONE, R.string.rate)
				.setIcon(android.R.drawable.btn_star);
		menu.add(Menu.NONE, PassportPhotoActivity.MENUITEM_FACEBOOK, Menu.NONE, R.string.facebook)
				.setIcon(R.drawable.ic_menu_facebook);

		// PassportPhotoActivity's flag is set from the plus package check in onCreate.
		if(Config.SHOW_UPGRADE_DIALOG && !PassportPhotoActivity.PLUS_VERSION_INSTALLED) {
			menu.add(Menu.NONE, PassportPhotoActivity.MENUITEM_UPGRADE, Menu.NONE, R.string.upgrade)
					.setIcon(R.drawable.android_market);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every id, including ones not listed here.
		switch (item.getItemId()) {
			case PassportPhotoActivity.MENUITEM_RATE:
				Utils.rateAppInMarket(this);
				break;
			case PassportPhotoActivity.MENUITEM_FACEBOOK:
				// Facebook handling is left to BaseActivity.
				super.onOptionsItemSelected(item);
				break;
			case PassportPhotoActivity.MENUITEM_INFO:
				// The help dialog is built by onCreateDialog, and the Activity reuses it on later calls.
				showDialog(PassportPhotoActivity.HELP_DIALOG);
				break;
			case PassportPhotoActivity.MENUITEM_UPGRADE:
				Utils.buyFromMarket(this);
				break;
			case PassportPhotoActivity.MENUITEM_SETTINGS: {
				Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
				startActivity(settingsActivity);
			}
			break;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PassportPhotoActivity.HELP_DIALOG:
				dialog = createHelpDialog();
				break;
		}

		return dialog;
	}

	private Dialog createHelpDialog() {
		// Shows the bundled help.html asset in a full-screen themed dialog through a WebView with
		// JavaScript turned on.
		WebView w = new WebView(this);
		w.getSettings().setJavaScriptEnabled(true);
		w.loadUrl("file:///android_asset/help.html");
		Dialog d = new Dialog(this, android.R.style.Theme);
		d.setContentView(w);
		d.setTitle(R.string.help_title);

		return d;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void OnItemSelected(int position) {
		// Position 0 rates the app and exits, position 1 calls setExitAfterFacebookPost(true)
		// before postToFacebook, and any other position does nothing.
		switch (position) {
			case 0:
				Utils.rateAppInMarket(this);
				finish();
				break;
			case 1:
				setExitAfterFacebookPost(true);
				postToFacebook();
				break;
		}
	}

	@Override
	public void OnCancelled() {
		finish();
	}
}
