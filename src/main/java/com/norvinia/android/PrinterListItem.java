/*
 * Holds one printer's display name, package name, icon and launch intent, with a getter and setter
 * for each. The three-argument constructor leaves packageName null until setPackageName is called.
 * toString joins labeled fields with only the icon part preceded by a separator. It calls toString
 * on the icon and toURI on the intent, so both must be set before it is used.
 */
package com.norvinia.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class PrinterListItem implements Debug {
    private static final String TAG = PrinterListItem.class.getSimpleName();
    private String packageName;
    private String displayName;
    private Intent launchIntent;
    private Drawable displayIcon;

    public PrinterListItem(String name, Intent intent, Drawable icon) {
        displayName = name;
        launchIntent = intent;
        displayIcon = icon;      
    }

    public PrinterListItem() {
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setLaunchIntent(Intent launchIntent) {

        this.launchIntent = launchIntent;

    }

    public Intent getLaunchIntent() {
        return this.launchIntent;
    }

    public void setDisplayIcon(Drawable displayIcon) {
        this.displayIcon = displayIcon;

    }

    public Drawable getDisplayIcon() {
        return this.displayIcon;
    }

    /**
     * Output is for logging; with name "A", the display part reads "display name = A" directly
     * after the package text, with no space.
     */
    public String toString() {
        String item = "";
          String packageName         = "pacakge name = " + this.packageName;
          String displayName = "display name = " + this.displayName;
        String displayIcon = " ;display icon = " + this.displayIcon.toString();
        String launchIntent = "intent = " +  this.launchIntent.toURI();
          item = packageName + displayName + displayIcon + launchIntent;
        return item;
    }

    public void setPackageName(String packageName) {
      this.packageName = packageName;
        
    }
    
    public String getPackageName() {
      return packageName;
    }
}
