/*
 * Supplies list rows for country names from the countries resource array. Each row pairs a name
 * with the drawable whose name sits at the same index in the icons array.
 */
package com.norvinia.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravanor.android.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<String>
{
	private Context mContext;
    /**
     * Copies every entry of the countries array, in order, into a mutable list for the adapter.
     */
    private static List<String> getMembers(Context context)
    {
		final List<String> members = new ArrayList<String>();
		for(int n=0; n<context.getResources().getStringArray(R.array.countries).length; n++)
			members.add(context.getResources().getStringArray(R.array.countries)[n]);
		return members;
	}
	public CountryAdapter(Context context) 
	{
		super(context, -1, getMembers(context));
		mContext = context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = View.inflate(getContext(), R.layout.country_list_item, null);
        
        ImageView photo = (ImageView) view.findViewById(R.id.list_item_photo);
        // The position indexes the icons array directly, so icons must have at least as many
        // entries as countries. The entry there is looked up as a drawable name in this app's
        // package.
        photo.setImageResource(mContext.getResources().getIdentifier(mContext.getResources().getStringArray(R.array.icons)[position], "drawable", mContext.getPackageName())); 
       
        TextView name = (TextView) view.findViewById(R.id.list_item_name);
        name.setText(this.getItem(position));
		return view;
	}
}
