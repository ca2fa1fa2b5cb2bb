/*
 * Decides on each call whether to show a dialog that promotes other items, and reports the user's
 * choice through PromoteListener. promoteApp counts launches and stores the first-launch time in
 * the "apprater" preferences, and then calls showPromoteDialog when the thresholds are met. The
 * dialog lists names from promote_names with icons from promote_icons, matched by position through
 * PromoteAdapter. Only the "no thanks" button writes the "dontshowagain" flag, and once that flag
 * is set, promoteApp returns at once on every later call.
 */
package com.norvinia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravanor.android.R;

import java.util.ArrayList;
import java.util.List;

public class AppPromoter implements Debug
{
    private final static int DAYS_UNTIL_PROMPT = 0;
    private final static int LAUNCHES_UNTIL_PROMPT = 0;

    /**
     * Returns true only when the dialog was shown. A null listener, or a stored opt-out, returns
     * false and leaves the preferences untouched.
     */
    public static boolean promoteApp(Activity mContext, PromoteListener listener)
    {
    	boolean promoted = false;
    	if(listener != null)
    	{
	        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
	        if (prefs.getBoolean("dontshowagain", false))
	        {
	            return false;
	        }
	
	        final SharedPreferences.Editor editor = prefs.edit();
	
	        // Increment launch counter
	        long launch_count = prefs.getLong("launch_count", 0) + 1;
	        editor.putLong("launch_count", launch_count);
			
	        // Get date of first launch
	        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
	        if(date_firstLaunch == 0)
	        {
	            date_firstLaunch = System.currentTimeMillis();
	            editor.putLong("date_firstlaunch", date_firstLaunch);
	        }
	        // commit writes the count and date synchronously before the dialog opens. The same
	        // editor is handed on, so the "no thanks" button can add the opt-out flag later.
	        editor.commit();
	
	        // Wait at least n days before opening
	        if (launch_count >= LAUNCHES_UNTIL_PROMPT)
	        {
	            // Both thresholds are zero, so launch_count >= 0 always holds and the day offset
	            // is 0. Every call that gets past the opt-out check shows the dialog, unless the
	            // clock now reads earlier than the stored first launch.
	            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) 
	            {
	            	showPromoteDialog(mContext, editor, listener);
	            	promoted = true;
	            }
	        }
    	}
		return promoted;
    }
	/**
	 * Builds and shows the promotion dialog with a message, a tappable list of items and two
	 * buttons.
	 */
	private static void showPromoteDialog(final Activity mContext,
			final SharedPreferences.Editor editor, final PromoteListener listener)
	{
    	final PromoteAdapter mAdapter = new PromoteAdapter(mContext);
    	final String message = mContext.getString(R.string.promote_message, mContext.getString(R.string.app_name));
		final String title = mContext.getString(R.string.promote, mContext.getString(R.string.app_name));
		
		final LayoutInflater inflater = LayoutInflater.from(mContext);
        final View contentView = inflater.inflate(R.layout.promote_dialog, null);
		
        final AlertDialog alert = new AlertDialog.Builder(mContext)
        .setTitle(title)
        .setView(contentView)
	        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                if (editor != null) 
	                {
	                    editor.putBoolean("dontshowagain", true);
	                    editor.commit();
	                }
	                dialog.dismiss();
	                // Declining stores the opt-out before the listener hears of the cancel.
	                listener.OnCancelled();
	            }
	        }).setPositiveButton(R.string.remind_later, new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                dialog.dismiss();
	                // "Remind later" also reports a cancel, but it stores nothing, so the next
	                // call can prompt again.
	                listener.OnCancelled();
	            }
	        }).create();
		alert.show();

		// The message and list are filled in on contentView, the inflated layout that the dialog
		// displays.
		final TextView mess = ((TextView) contentView.findViewById(R.id.promote_message));
		mess.setText(message);
		
		final ListView options = (ListView) contentView.findViewById(R.id.promote_options_list);
    	options.setAdapter(mAdapter);
    	
    	options.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The position indexes both promote_names and promote_icons. Choosing an item
				// stores no opt-out, so the dialog can appear again.
				listener.OnItemSelected(position);
				alert.dismiss();
			}
    	});
	}
    /**
     * Copies the promote_names resource array into a list that the adapter can use.
     */
    private static List<String> getMembers(Context context)
    {
		final List<String> members = new ArrayList<String>();
		for(int n=0; n<context.getResources().getStringArray(R.array.promote_names).length; n++)
			members.add(context.getResources().getStringArray(R.array.promote_names)[n]);
		return members;
	}
	/**
	 * Pairs each name with the drawable named at the same index of promote_icons, so that array
	 * must be at least as long as promote_names.
	 */
	private static class PromoteAdapter extends ArrayAdapter<String>
	{
		private Context mContext;
		public PromoteAdapter(Context context) 
		{
			super(context, -1, getMembers(context));
			mContext = context;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = View.inflate(getContext(), R.layout.promote_options_list_item, null);
	        
	        ImageView photo = (ImageView) view.findViewById(R.id.list_item_photo);
	        // getIdentifier looks the icon string up as a drawable name in this app's package.
	        photo.setImageResource(mContext.getResources().getIdentifier(mContext.getResources().getStringArray(R.array.promote_icons)[position], "drawable", mContext.getPackageName())); 
	       
	        TextView name = (TextView) view.findViewById(R.id.list_item_name);
	        name.setText(this.getItem(position));
			return view;
		}
    }
	public interface PromoteListener
	{
		public void OnItemSelected(int which);
		public void OnCancelled();
	}
}
