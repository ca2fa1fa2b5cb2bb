/*
 * Stores the chosen printer package name and its list position in a SharedPreferences file named
 * by the caller. Each save writes one key and commits at once. Each read returns the stored value,
 * or the default when the key is absent, and both reads and saves refresh a cached field.
 * clearPrintSettings resets both keys in the file named by PassportPhotoActivity.PREFS_NAME and
 * shows a toast.
 */
package com.norvinia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class PrinterSelectionPrefs implements Debug{
	private String PREFS_NAME;
	/**
	 * These defaults are returned when nothing is stored; callers compare the package name against
	 * the INVALID string to tell that no printer was saved.
	 */
	public final static int PRINTER_INDEX_DEFAULT = 255;
	public final static String PRINTER_PACKAGE_NAME_DEFAULT = "INVALID";
	private int printerSelectionIndex = PRINTER_INDEX_DEFAULT;
	private String printerPackageName = PRINTER_PACKAGE_NAME_DEFAULT;
	private SharedPreferences.Editor savePrefs;
	private SharedPreferences readPrefs;
	private final String printerSelectionKey = "PRINTER_INDEX";
	private final String printerPackageNameKey = "PRINTER_PACKAGE_NAME";
	private Context mContext;
	private static final String TAG = PrinterSelectionPrefs.class.getSimpleName();

	public PrinterSelectionPrefs(Context context,String prefsName){
		mContext = context;
		PREFS_NAME = prefsName;
		readPrefs = mContext.getSharedPreferences(PREFS_NAME, 0);
		// One editor is kept for the object's life and reused by every save.
		savePrefs = mContext.getSharedPreferences(PREFS_NAME, 0).edit();
	}
	public void savePrinterSelectionIndex(int index){
		savePrefs.putInt(printerSelectionKey,index);
		// Commit the edits!
		savePrefs.commit();
		printerSelectionIndex = index;
	}
	public int readPrinterSelectionIndex() {
		printerSelectionIndex = readPrefs.getInt(printerSelectionKey,PRINTER_INDEX_DEFAULT);
		return printerSelectionIndex;
	}
	public void savePrinterPackageName(String packageName){
		savePrefs.putString(printerPackageNameKey, packageName);
		// Commit the edits!
		savePrefs.commit();
		printerPackageName = packageName;
	}
	public String readPrinterPackageName() {
		printerPackageName = readPrefs.getString(printerPackageNameKey,PRINTER_PACKAGE_NAME_DEFAULT);
		return printerPackageName;
	}
	
	public static void clearPrintSettings(Context context){
		PrinterSelectionPrefs prefs = new PrinterSelectionPrefs(context, PassportPhotoActivity.PREFS_NAME);
		prefs.savePrinterPackageName(PrinterSelectionPrefs.PRINTER_PACKAGE_NAME_DEFAULT);
		prefs.savePrinterSelectionIndex(PrinterSelectionPrefs.PRINTER_INDEX_DEFAULT);
		String toastString = "Print settings cleared";
		Toast.makeText(context, toastString , Toast.LENGTH_SHORT).show();
	}
}
