/*
 * Tests PrinterPickerActivity against printer apps registered in the shadow package manager.
 * installPrinter adds a package with a .Print activity that accepts a shared JPEG. open starts the
 * picker as the sheet screens do, with the sheet Uri as both data and stream, and assertPrints
 * takes the next started intent and checks that it is that send. The tests cover printing from the
 * list, the store detour and package-added broadcast when the chosen printer is missing, and the
 * remembered default printer that is cleared once its app is gone.
 */
package com.norvinia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravanor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The printer picker, with printer apps installed the way the package manager sees them. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	/**
	 * Package of the list's first printer; row 0 prints to it once it is installed.
	 */
	private static final String HP = "com.hp.android.print";
	/**
	 * Package of the list's second printer, left uninstalled so that row 1 sends the user to the
	 * store.
	 */
	private static final String CYPRINT = "jp.co.cycomtech.cyprintfree";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A fixed content Uri that the picker must pass on unchanged, both as data and as
	 * EXTRA_STREAM.
	 */
	private final Uri sheet = Uri.parse("content://media/external/images/media/7");

	/** Installs a printer app whose activity takes a shared JPEG. */
	private static ComponentName installPrinter(String packageName) throws Exception {
		Screens.install(packageName);
		ComponentName printer = new ComponentName(packageName, packageName + ".Print");
		// Both the activity and its filter are needed for intent queries to resolve to this
		// component.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(printer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/jpeg");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(printer, filter);
		return printer;
	}

	/** Opens the picker the way the sheet screens do. */
	private ActivityController<PrinterPickerActivity> open() {
		Intent intent = new Intent(context, PrinterPickerActivity.class);
		intent.putExtra(Intent.EXTRA_STREAM, sheet);
		intent.setDataAndType(sheet, "image/jpeg");
		// setup runs create, start and resume, so the picker is live on return.
		return Robolectric.buildActivity(PrinterPickerActivity.class, intent).setup();
	}

	private static ListView list(Activity picker) {
		return (ListView) picker.findViewById(R.id.printer_list);
	}

	private void assertPrints(Activity picker, ComponentName printer) {
		// getNextStartedActivity consumes the intent, so each call checks one launch.
		Intent print = shadowOf(picker).getNextStartedActivity();
		assertEquals(printer, print.getComponent());
		assertEquals(Intent.ACTION_SEND, print.getAction());
		assertEquals(sheet, print.getData());
		assertEquals("image/jpeg", print.getType());
		assertEquals(sheet, print.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void listsThePrintersAndPrintsToAnInstalledOne() throws Exception {
		ComponentName hp = installPrinter(HP);
		PrinterPickerActivity picker = open().get();
		ListView list = list(picker);
		String[] names = context.getResources().getStringArray(R.array.printer_names);
		String[] icons = context.getResources().getStringArray(R.array.printer_icons);
		// Every entry of printer_names gets a row, installed or not, with the icon that
		// printer_icons names at the same index.
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.list_item_name)).getText().toString());
			int icon = shadowOf(((ImageView) row.findViewById(R.id.list_item_photo)).getDrawable()).getCreatedFromResId();
			assertEquals(context.getResources().getIdentifier(icons[i], "drawable", context.getPackageName()), icon);
		}

		shadowOf(list).performItemClick(0);
		assertPrints(picker, hp);
		assertFalse(picker.isFinishing());
		// The print is also queued as started for result; answering it with OK lets the picker
		// finish.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Runs pending looper work before isFinishing is checked.
		Screens.idle();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aMissingPrinterOpensTheStoreAndPrintsOnceItIsInstalled() throws Exception {
		ActivityController<PrinterPickerActivity> controller = open();
		PrinterPickerActivity picker = controller.get();
		shadowOf(list(picker)).performItemClick(1);
		assertEquals("Printer not installed, launching market for download", ShadowToast.getTextOfLatestToast());
		Intent store = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://search?q=pname:" + CYPRINT), store.getData());
		// The store comes to the front; the picker waits for the install behind it.
		controller.pause().stop();
		assertFalse(picker.isFinishing());

		// Another app's install is announced first and ignored.
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.other")));
		Screens.idle();
		// Nothing was started for another package's install.
		assertEquals(null, shadowOf(picker).getNextStartedActivity());

		ComponentName cyprint = installPrinter(CYPRINT);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CYPRINT)));
		Screens.idle();
		// The matching package's broadcast makes the waiting picker print to the new app at once.
		assertPrints(picker, cyprint);

		// Coming back from the store unregisters the receiver; closing the picker must not do it again.
		shadowOf(picker).receiveResult(store, Activity.RESULT_OK, null);
		Screens.idle();
		// The store result brings the completion toast and ends the picker; the destroy that
		// follows must not throw.
		assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void theDefaultPrinterIsRememberedUntilItIsGone() throws Exception {
		ComponentName hp = installPrinter(HP);
		PrinterPickerActivity first = open().get();
		((CheckBox) first.findViewById(R.id.default_check)).setChecked(true);
		assertEquals(View.VISIBLE, first.findViewById(R.id.clear_settings).getVisibility());
		shadowOf(list(first)).performItemClick(0);
		assertPrints(first, hp);

		PrinterPickerActivity second = open().get();
		// A later picker prints to the remembered printer without a click and finishes.
		assertPrints(second, hp);
		assertTrue(second.isFinishing());

		// Removing both the activity and the package makes the remembered printer unresolvable.
		shadowOf(context.getPackageManager()).removeActivity(hp);
		shadowOf(context.getPackageManager()).removePackage(HP);
		PrinterPickerActivity third = open().get();
		assertEquals("Printer no longer available, clearing last printer preference", ShadowToast.getTextOfLatestToast());
		// Once it finds the printer gone, the picker stays open and starts nothing.
		assertFalse(third.isFinishing());
		assertEquals(null, shadowOf(third).getNextStartedActivity());
		PrinterSelectionPrefs prefs = new PrinterSelectionPrefs(context, PassportPhotoActivity.PREFS_NAME);
		// Both stored values fall back to their defaults.
		assertEquals(PrinterSelectionPrefs.PRINTER_PACKAGE_NAME_DEFAULT, prefs.readPrinterPackageName());
		assertEquals(PrinterSelectionPrefs.PRINTER_INDEX_DEFAULT, prefs.readPrinterSelectionIndex());
	}
}
