/*
 * Finds installed packages whose names appear in a fixed list of printer packages and returns the
 * launch intent of one of them. The constructor fills the list. getInstalledApps asks the package
 * manager for every installed package, keeps those that doesPackageExist matches, and packs each
 * match into a PInfo. listPackages logs every match and picks the result from among them.
 */
package com.norvinia.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PrinterPackageList {
	private Context mContext;
	private ArrayList<String> printPackages;
	private static final String TAG = PrinterPackageList.class.getSimpleName();
	
	public PrinterPackageList(Context context) {
		mContext = context;
		// These two entries are the only names searched for; the count is logged below.
		printPackages = new ArrayList<String>();
		printPackages.add("com.hp.android.print");
		printPackages.add("jp.co.cycomtech.cyprintfree");
		Log.i(TAG,"Interested Package Count ="+printPackages.size());
	}

	public Intent listPackages() {
		ArrayList<PInfo> apps = getInstalledApps(true);
		final int max = apps.size();
		for (int i=0; i<max; i++) {
			apps.get(i).prettyPrint();
			// Returns the launcher of the first match whose name equals the second listed entry
			// exactly; with no such match, or when that package has no launch activity, the result
			// is null.
			if(apps.get(i).pname.compareTo("jp.co.cycomtech.cyprintfree") == 0){
				return apps.get(i).applauncher;
			}
		}
		return null;
	}
	private boolean doesPackageExist(String targetPackage){
		// This is a substring test on each listed name, so a target that is only a prefix of a
		// listed name also counts as present.
		for (String p : printPackages){
			if (p.contains(targetPackage))
				return true;
		}
		return false;
	}
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();        
		int flags = 65569;
		List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(flags);

		mContext.getPackageManager().getInstalledApplications(0);

		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// With getSysPackages false no package passes, and the list comes back empty.
			if(getSysPackages && doesPackageExist(p.packageName)){
				PInfo newInfo = new PInfo();
				newInfo.appname = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
				Intent ll = mContext.getPackageManager().getLaunchIntentForPackage(p.packageName);
				if(ll != null){
					newInfo.applauncher = ll;
				}else 
					newInfo.applauncher = null;
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.icon = p.applicationInfo.loadIcon(mContext.getPackageManager());
				res.add(newInfo);
			}       
		}
		return res; 
	}

	//***************** LOCAL STRUCTS ********************

	private class PInfo {
		private String appname = "";
		private String pname = "";
		private String versionName = "";
		private int versionCode = 0;
		private Drawable icon;
		private Intent applauncher;
		private void prettyPrint() {
			Log.i(TAG,appname + "\t" + pname + "\t"+applauncher+"\t" + versionName + "\t" + versionCode + "\t");
		}
	}

}
