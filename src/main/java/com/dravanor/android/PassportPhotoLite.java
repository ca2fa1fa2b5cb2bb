/*
 * Turns on the editing, print, watermark, share and upgrade-dialog features in the shared Config
 * flags, turns off ads, and sets the analytics key, then hands control to the splash screen.
 */
package com.dravanor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvinia.android.Config;
import com.norvinia.android.SplashScreenActivity;

public class PassportPhotoLite extends Activity 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Configure features
        Config.ADS_ENABLED = false;			// Show Advertisements
        Config.EDIT_ENABLED = true;			// Post-Process features
        Config.PRINT_ENABLED = true;		// Print photo functionality
        Config.WATERMARK_ENABLED = true;	// Watermark photo
        Config.SHARE_ENABLED = true;		// Share photo functionality		
        Config.SHOW_UPGRADE_DIALOG = true;	// Show upgrade dialog
        Config.flurryKey = "YOUR_FLURRY_API_KEY";
        
        // The flags must be set before this start, because the screens launched from here read
        // Config.
        startActivity(new Intent(this, SplashScreenActivity.class));
        // Finishing this activity removes it from the back stack, so Back from the splash screen
        // does not return to it.
        finish();
    }		  
}
