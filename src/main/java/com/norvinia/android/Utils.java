/*
 * Static helpers for an Android app: open store listings through market: intents, build paths
 * under external storage, read a country index out of a photo-sheet file name, copy feature flags
 * from Config into the preferences file named by PassportPhotoActivity.PREFS_NAME and read them
 * back, and check whether the preferred editor package is installed. The flag getters only see
 * what saveConfigInSharedPrefs last committed; before that first call each of them returns false.
 */
package com.norvinia.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

public class Utils implements Debug {
	
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Public and non-final, so other code can change which package IsEditorAppInstalled checks
	 * for.
	 */
	public static String PREFERRED_EDITOR_PACKAGE_NAME = "com.adobe.psmobile";
	
	public static void buyFromMarket(Context context) {
		String packageName = "com.dravanor.android.passportphotoplus";
		Utils.getFromMarket(context, packageName);
	}
	
	public static void getFromMarket(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri data = Uri.parse("market://details?id=" + packageName);
		intent.setData(data);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Unable to launch android market",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void rateAppInMarket(Context context) {
		getFromMarket(context, context.getPackageName());		
	}
	
	/**
	 * Joins the external storage root and the given relative path with one slash, so a path that
	 * already starts with a slash ends up with a double slash.
	 */
	public static String getFullPath(String path) {
		String ret = "";
		String baseLocation = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		ret = baseLocation + "/" + path;
		return ret;
	}
	
	/*
	 * Reads the country index from the first dot-separated part of the path
	 * that contains "CI"; returns -1 if none is found or it cannot be parsed.
	 */
	public static int getCountryIndexFromFilepath(String photosheetPath) {
		int countryIndex = -1;
		String[] parts = photosheetPath.split("\\.");
		// Only the first part containing "CI" is tried; the break runs even when parsing fails.
		// For example, "_CI7" skips three characters, leaving "7", which yields 7.
		for (int i=0;i<parts.length;i++) {
			if (parts[i].contains("CI")) {
				try {
					countryIndex = Integer.valueOf(parts[i].substring(3));
				} catch (NumberFormatException nfe) {
					// unable to parse
				}
				break;
			}
		}
		return countryIndex;
	}

	public static void saveConfigInSharedPrefs(Context context) {
		Log.d(TAG, "saveConfigInSharedPrefs");
		
		// Mode 0 is Context.MODE_PRIVATE, and the same file name is used by every getter below.
		SharedPreferences settings = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("watermark", Config.WATERMARK_ENABLED);
		editor.putBoolean("edit", Config.EDIT_ENABLED);
		editor.putBoolean("print", Config.PRINT_ENABLED);
		editor.putBoolean("share", Config.SHARE_ENABLED);
		editor.putBoolean("ads", Config.ADS_ENABLED);		
		
		// commit writes synchronously, so the getters see the new values as soon as this returns.
		editor.commit();		
	}
	
	public static boolean getWatermarkConfigFromSharedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		// Each getter defaults to false when its key is absent.
		boolean wmEnabled = settings.getBoolean("watermark", false);
		return wmEnabled;
	}

	public static boolean getPrintConfigFromSharedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		boolean printEnabled = settings.getBoolean("print", false);
		return printEnabled;
	}
	
	public static boolean getEditConfigFromSharedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		boolean editEnabled = settings.getBoolean("edit", false);
		return editEnabled;
	}
	
	public static boolean getShareConfigFromSharedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		boolean shareEnabled = settings.getBoolean("share", false);
		return shareEnabled;
	}
	
	public static boolean getAdsConfigFromSharedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PassportPhotoActivity.PREFS_NAME, 0);
		boolean adsEnabled = settings.getBoolean("ads", false);
		return adsEnabled;
	}
	
	public static boolean IsEditorAppInstalled(Context context) {
	    boolean status = false;
	    try {
	        ApplicationInfo info = context.getPackageManager().getApplicationInfo(PREFERRED_EDITOR_PACKAGE_NAME,PackageManager.GET_META_DATA);
	        if (info != null) {
	        	status = true;
	        }
	    } catch (PackageManager.NameNotFoundException e) { 
	    }
	    return status;
	}

}
