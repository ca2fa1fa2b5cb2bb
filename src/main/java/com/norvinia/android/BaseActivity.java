/*
 * A menu pick of the Facebook id calls postToFacebook, which starts the share URL for a result
 * under its own request code. When that result comes back, onActivityResult finishes the activity
 * only if setExitAfterFacebookPost(true) was called beforehand.
 */
package com.norvinia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Answers the Facebook menu item of the screens that extend it by opening Facebook's share dialog
 * for the app's store page.
 */
public class BaseActivity extends Activity
{
	/**
	 * Request code that marks the share dialog's launch, so onActivityResult can tell its return
	 * from other results.
	 */
	private static final int FACEBOOK_POST = 0x46;
	private boolean mExitAfterFacebookPost;

	/**
	 * When true, the activity finishes once the share dialog returns to it.
	 */
	public void setExitAfterFacebookPost(boolean exit)
	{
		mExitAfterFacebookPost = exit;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Other ids, such as the upgrade item that falls through to here, are left alone.
		if (item.getItemId() == PassportPhotoActivity.MENUITEM_FACEBOOK)
		{
			postToFacebook();
		}
		// Returns true for every item, so the menu treats all ids as consumed.
		return true;
	}

	public void postToFacebook()
	{
		Uri dialog = Uri.parse("https://www.facebook.com/dialog/share").buildUpon()
				.appendQueryParameter("app_id", Config.FACEBOOK_APP_ID)
				.appendQueryParameter("href", "https://play.google.com/store/apps/details?id=" + getPackageName())
				.appendQueryParameter("display", "touch")
				.build();
		try
		{
			startActivityForResult(new Intent(Intent.ACTION_VIEW, dialog), FACEBOOK_POST);
		}
		catch (ActivityNotFoundException e)
		{
			// No app can view the URL, so a toast is shown instead of letting the exception end
			// the activity.
			Toast.makeText(this, "Unable to open Facebook", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FACEBOOK_POST && mExitAfterFacebookPost)
		{
			finish();
		}
	}
}
