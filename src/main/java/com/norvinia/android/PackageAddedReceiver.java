/*
 * Relays each broadcast it receives to the Handler given at construction, as a message whose what
 * is MSG_PACKAGE_ADDED and whose obj is the Intent, so the work runs on that handler's thread.
 */
package com.norvinia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class PackageAddedReceiver extends BroadcastReceiver implements Debug {

	private static final String TAG = PackageAddedReceiver.class.getSimpleName();
	public static final int MSG_PACKAGE_ADDED = 0x81;
	Context mContext;
	Handler messageHandler;

	public PackageAddedReceiver(Context context, Handler handler) {
		mContext = context;
		messageHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		intent.getData().toString();

		Message msg = new Message();
		msg.obj = intent;
		msg.what = MSG_PACKAGE_ADDED;
		messageHandler.sendMessage(msg);
	}
}
