/*
 * Lets the user send a shared image to a printer app. onCreate reads the image URI from
 * EXTRA_STREAM and the MIME type from the starting intent. If a printer package was saved earlier
 * and still accepts image/jpeg sends, it is launched straight away; otherwise the list lets the
 * user pick one, saving the choice when the checkbox is ticked. A pick whose package has no
 * matching activity opens a market search and registers a PackageAddedReceiver whose messages
 * reach messageHandler, so the printer can be launched once that package installs.
 * pendingPackageToInstall and receiver carry this waiting state between the click, the handler,
 * onActivityResult, onStop and onDestroy.
 */
package com.norvinia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravanor.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrinterPickerActivity extends Activity implements Debug{
	/**
	 * These request codes let onActivityResult tell a print launch apart from a market download.
	 */
	private final int ACTIVITY_RESULT_PRINT_IMAGE = 1;
	private final int ACTIVITY_RESULT_PRINTER_DOWNLOAD_COMPLETE = 2;
	/**
	 * Set just before the market is opened; the handler and the cancelled-download path compare
	 * against it or launch it.
	 */
	private String pendingPackageToInstall;
	private Uri pendingUriToPrint;
	private String printImageType;
	private Uri printImageUri;
	private Context mContext;
	private Intent remoteIntent;
	/**
	 * Non-null only while waiting for a market install. onStop skips finishing while it is set,
	 * and it is unregistered and cleared in onActivityResult or onDestroy.
	 */
	private PackageAddedReceiver receiver;
	private static final String TAG = PrinterPickerActivity.class.getSimpleName();
	private PrinterSelectionPrefs prefs;

	private TextView clearSettingsTv;
	private CheckBox printerCheck;

	private PrintAdapter mAdapter;

	private final int MSG_FINISH_ACTIVITY = 1;
	/**
	 * Mirrors the checkbox; a list click saves the choice as the default only while this is true.
	 */
	private boolean isCheckBoxChecked = false;

	/**
	 * Handles both the queued finish request and the package-installed notices on the looper of
	 * the thread that builds the activity.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_FINISH_ACTIVITY:
				finish();
				break;
			case PackageAddedReceiver.MSG_PACKAGE_ADDED:
				// a package was installed; launch it if it is the one we were waiting for
				Intent i = (Intent) msg.obj;
				// For an added package the data URI has the form package:<name>, so the
				// scheme-specific part is the package name.
				String packageName = i.getData().getSchemeSpecificPart();
				// Installs of any other package are ignored, and the picker keeps waiting.
				if (pendingPackageToInstall.compareTo(packageName) == 0) {
					checkPackageAndLaunchActivity(mContext, packageName,printImageUri, printImageType);
				}
				break;
			default:

				break;
			}
		}

	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.printer_picker);


		mContext = this;

		remoteIntent = getIntent();
		printImageType = remoteIntent.getType();
		Bundle extra_packet = remoteIntent.getExtras();
		printImageUri = (Uri) extra_packet.get(Intent.EXTRA_STREAM);

		clearSettingsTv = (TextView)findViewById(R.id.clear_settings);

		prefs = new PrinterSelectionPrefs(mContext, PassportPhotoActivity.PREFS_NAME);

		printerCheck = (CheckBox)findViewById(R.id.default_check);
		printerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isCheckBoxChecked = isChecked;
				if(isChecked)
					clearSettingsTv.setVisibility(View.VISIBLE);
				else
					clearSettingsTv.setVisibility(View.GONE);
			}
		});

		// finish only schedules the close, so the list below is still built even when the saved
		// printer was launched.
		if(checkPrefsLaunchIntent(mContext,printImageUri,printImageType) == true){
			finish();
		}

		ListView mList = (ListView) findViewById(R.id.printer_list);
		mAdapter = new PrintAdapter(PrinterPickerActivity.this);
		mList.setAdapter(mAdapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				boolean status;
				String packageName = (String) mAdapter.getItem(position);
				// Both the package name and the list position are saved, so the next share can
				// skip the list.
				if(isCheckBoxChecked){
					prefs.savePrinterPackageName(packageName);
					prefs.savePrinterSelectionIndex(position);
				}


				Intent launch_printer = null;
				try{
					launch_printer = getLaunchIntentFromPackageName(mContext,packageName);
					// Null means the package has no default activity that accepts image/jpeg
					// sends, which is treated as not installed.
					if(launch_printer == null){
						pendingPackageToInstall = packageName;
						String toastString = "Printer not installed, launching market for download";
						Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
						status = launchMarketToDownloadApp(pendingPackageToInstall, true);
					}else {
						// The stream extra and the data plus type are both set, so the printer can
						// read the image either way.
						launch_printer.putExtra(Intent.EXTRA_STREAM, printImageUri);
						launch_printer.setDataAndType(printImageUri, printImageType);
						startActivityForResult(launch_printer, ACTIVITY_RESULT_PRINT_IMAGE);
					}
				} catch (ActivityNotFoundException e) {
					String toastString = "Printer not installed, launching market for download";
					Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
					pendingPackageToInstall = packageName;
					status = launchMarketToDownloadApp(pendingPackageToInstall, true);
				}
			}
		});
	}

	private boolean checkPrefsLaunchIntent(Context context,Uri uri,String image_type){
		boolean status = true;
		String packageName = prefs.readPrinterPackageName();
		int preference = prefs.readPrinterSelectionIndex();

		// The sentinel string means no printer was saved, so the list is shown.
		if(packageName.compareTo(PrinterSelectionPrefs.PRINTER_PACKAGE_NAME_DEFAULT) == 0){
			status = false;
		}
		else {
			// A saved package that no longer resolves resets both stored values, so the next share
			// shows the list instead of failing again.
			status = checkPackageAndLaunchActivity(context, packageName, uri, image_type);
			if(status == false){
				String toastString = "Printer no longer available, clearing last printer preference";
				Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
				prefs.savePrinterPackageName(PrinterSelectionPrefs.PRINTER_PACKAGE_NAME_DEFAULT);
				prefs.savePrinterSelectionIndex(PrinterSelectionPrefs.PRINTER_INDEX_DEFAULT);
			}
		}
		return status;
	}
	private boolean launchMarketToDownloadApp(String packageName, boolean resultExpected){
		boolean status;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri marketUri = 
				Uri.parse("market://search?q=pname:"+packageName);
		intent.setData(marketUri);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		// The receiver is registered before the market starts, so an install that finishes while
		// the market is in front is still caught.
		receiver = new PackageAddedReceiver(mContext, messageHandler);
		mContext.registerReceiver(receiver, filter);
		if(resultExpected)
			startActivityForResult(intent, ACTIVITY_RESULT_PRINTER_DOWNLOAD_COMPLETE);
		else
			startActivity(intent);
		status = true;
		return status;
	}
	/**
	 * Lists every default activity that accepts an ACTION_SEND of image/jpeg and returns an
	 * explicit intent for the first one in packageName. It returns null when packageName is null
	 * or no activity of that package matches, for example a package that installs but only handles
	 * text sends.
	 */
	private Intent getLaunchIntentFromPackageName(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("image/jpeg");
		List<ResolveInfo> rList = context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (rList.size() > 0) {
			for(ResolveInfo rInfo : rList){
				if(rInfo != null && packageName != null && rInfo.activityInfo.packageName.compareTo(packageName) == 0)
				{
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setType("image/jpeg");
					i.setComponent(new ComponentName(
							rInfo.activityInfo.applicationInfo.packageName,
							rInfo.activityInfo.name));
					return i;
				}
			}
		}
		return null;
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 

		// Any outcome of a print launch ends the picker; only an unexpected code gets a toast.
		if (requestCode == ACTIVITY_RESULT_PRINT_IMAGE) {
			if(resultCode == RESULT_OK) {
			} else if (resultCode == Activity.RESULT_CANCELED) {

			} else { 
				Toast.makeText(this,"Unknown result code " + resultCode, 
						Toast.LENGTH_SHORT).show(); 
			}
			messageHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
		} else if(requestCode == ACTIVITY_RESULT_PRINTER_DOWNLOAD_COMPLETE){
			if(resultCode == RESULT_OK) {
				String toastString = "Download Complete";
				Toast.makeText(this, toastString , Toast.LENGTH_SHORT).show();
				messageHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// The finish message is only queued, so the launch attempt below still runs in
				// this callback and tries the pending package in case it did install.
				messageHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
				boolean status = checkPackageAndLaunchActivity(mContext, pendingPackageToInstall, printImageUri, printImageType);
				if(status == false){
					String toastString = "Download Pending/Cancelled ";
					Toast.makeText(this, toastString , Toast.LENGTH_SHORT).show();
				}
			} else { 
				Toast.makeText(this,"Unknown result code " + resultCode, 
						Toast.LENGTH_SHORT).show(); 
				messageHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
			}
			// Clearing the field after unregistering keeps onDestroy from unregistering the same
			// receiver again, and lets onStop finish the picker.
			if (receiver != null)
				mContext.unregisterReceiver(receiver);
			receiver = null;
		}
	} 

	/**
	 * Returns false without launching when the package offers no image/jpeg send activity; callers
	 * use that to clear the preference or to report a pending download.
	 */
	private boolean checkPackageAndLaunchActivity(Context context,
			String packageName, Uri uri, String image_type) {
		boolean status;
		Intent launch_printer = getLaunchIntentFromPackageName(context, packageName);
		if(launch_printer != null) {
			launch_printer.putExtra(Intent.EXTRA_STREAM, uri);
			launch_printer.setDataAndType(printImageUri, image_type);
			startActivityForResult(launch_printer, ACTIVITY_RESULT_PRINT_IMAGE);
			status = true;
		}else {
			status = false;
		}
		return status;
	}



	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases a receiver that is still registered because no download result arrived.
		if (receiver != null)
			mContext.unregisterReceiver(receiver);
	}

	@Override
	protected void onStop() {
		// A stop finishes the picker, including when a printer comes to the front, but not while
		// it waits for a printer from the market.
		super.onStop();
		if (receiver == null)
			finish();
	}



	private ArrayList<PrinterListItem> getPrinters(Context context) {
		ArrayList<PrinterListItem> printers = new ArrayList<PrinterListItem>();
		String[] package_names = context.getResources().getStringArray(R.array.printer_package_names);


		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("image/jpeg");
		PackageManager pm = context.getPackageManager();

		List<ResolveInfo> rList = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo rInfo : rList){
			if(rInfo != null){
				for (int i = 0;i < package_names.length;i++)
					if(rInfo.activityInfo.packageName.compareTo(package_names[i]) == 0)
					{
						PrinterListItem printer = new PrinterListItem();
						printer.setPackageName(rInfo.activityInfo.applicationInfo.packageName);
						printer.setDisplayName((String) rInfo.activityInfo.applicationInfo.loadLabel(pm));
						printer.setDisplayIcon(rInfo.activityInfo.applicationInfo.loadIcon(pm));
						Intent printIntent = new Intent();
						printIntent.setAction(Intent.ACTION_SEND);
						printIntent.addCategory(Intent.CATEGORY_DEFAULT);
						printIntent.setType("image/jpeg");
						printIntent.setComponent(new ComponentName(
								rInfo.activityInfo.applicationInfo.packageName,
								rInfo.activityInfo.name));
						printer.setLaunchIntent(printIntent);
						printers.add(printer);
					}
			}
		}
		return printers;
	}



}
