package com.norvinia.android;

/**
 * Process-wide switches read by the library. Static fields hold only for the current process, so
 * set them before any library screen runs.
 */
public class Config 
{
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID"; 															// Facebook App ID  
	public static final String FACEBOOK_APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";						// Facebook App Secret
    
	public static boolean ADS_ENABLED;                 																// Ads toggle
    public static boolean EDIT_ENABLED;                																// Post-Process features toggle
    public static boolean PRINT_ENABLED;																			// Print photo functionality toggle
    public static boolean WATERMARK_ENABLED;               															// Watermark photo toggle
    public static boolean SHARE_ENABLED;                															// Share photo functionality toggle
    /**
     * The only flag with an explicit default. The other flags default to false and flurryKey to
     * null.
     */
    public static boolean SHOW_UPGRADE_DIALOG = false;            														// Show upgrade dialog toggle
    public static String flurryKey;        																	// Flurry Analytics key
}
