/*
 * Feeds a list with printer entries drawn from three parallel string-array resources: display
 * names, package names and drawable names for icons. These are matched by position, so the arrays
 * must line up entry for entry. The count comes from the names list loaded once in the
 * constructor. Each per-position lookup reads its array from resources again. getItem returns the
 * package name, and getView shows the icon and the name.
 */
package com.norvinia.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravanor.android.R;

import java.util.ArrayList;
import java.util.List;

public class PrintAdapter extends BaseAdapter implements Debug {
  private static final String TAG = PrintAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * Used only for the item count; the name shown in each row is read again from resources.
	 */
	List<String> printers;

	public PrintAdapter(Context context) {
		mContext = context;
		printers = getPrinterNames(mContext);
	}

    private String getPrinterNameFromPosition(int position) {
        List<String> printer_names = getPrinterNames(mContext);
        // The position must be below the array's length, or the array access throws.
        String data = (String) printer_names.toArray()[position];
        return data;
    }
    

    
	private List<String> getPrinterNames(Context context) {
		List<String> printer_names = new ArrayList<String>();

		for (int i = 0; i < context.getResources()
				.getStringArray(R.array.printer_names).length; i++) {
			printer_names.add(context.getResources().getStringArray(
					R.array.printer_names)[i]);
		}
		return printer_names;

	}
	
    private String getPrinterPackageNameFromPosition(int position) {
        List<String> package_names = getPrinterPackageNames(mContext);
        String data = (String) package_names.toArray()[position];
        return data;
    }
    
    
    
    private List<String> getPrinterPackageNames(Context context) {
        List<String> package_names = new ArrayList<String>();

        for (int i = 0; i < context.getResources()
                .getStringArray(R.array.printer_package_names).length; i++) {
            package_names.add(context.getResources().getStringArray(
                    R.array.printer_package_names)[i]);
        }
        return package_names;

    }   
    
    private String getPrinterIconFromPosition(int position) {
        List<String> printer_icons = getPrinterIcons(mContext);
        String data = (String) printer_icons.toArray()[position];
        return data;
    }
    
    

    private List<String> getPrinterIcons(Context context) {
        List<String> printer_icons = new ArrayList<String>();

        for (int i = 0; i < context.getResources()
                .getStringArray(R.array.printer_icons).length; i++) {
            printer_icons.add(context.getResources().getStringArray(
                    R.array.printer_icons)[i]);
        }
        return printer_icons;

    }     

	public int getCount() {
		// Position counts follow the names array, so the package and icon arrays need at least as
		// many entries.
		return printers.size();
	}

	public Object getItem(int position) {
        String packageName = getPrinterPackageNameFromPosition(position);
        return packageName;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	       // A new row is inflated on every call; convertView is not reused.
	       View view = View.inflate(mContext, R.layout.printer_list_item, null);

		ImageView photo = (ImageView) view.findViewById(R.id.list_item_photo);
		// getIdentifier resolves the icon's drawable name within this app's package and yields 0
		// when no drawable has that name.
		photo.setImageResource(mContext.getResources().getIdentifier(getPrinterIconFromPosition(position), "drawable",
	             mContext.getPackageName()));

		TextView name = (TextView) view.findViewById(R.id.list_item_name);
		String printerName = getPrinterNameFromPosition(position); 
        name.setText(printerName);
		name.setTextColor(Color.BLACK);

		return view;
	}

}
