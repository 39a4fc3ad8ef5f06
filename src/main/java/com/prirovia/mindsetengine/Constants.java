package com.prirovia.mindsetengine;

/**
 * Engine-wide constants. The expansion and reminder settings are copied in from the app's
 * AppConstants by SplashActivity, so they are not final.
 */
public class Constants
{
    public static boolean reminderBypass = false;
    public static boolean useExpansion = true;
    public static int expansionVersion = 0;
    public static long mainExpansionFileSize = 0;
    public static long patchExpansionFileSize = 0;

    // One non-alphanumeric character: UserDefaults splits on "\\" + READINGS_DELIMITER.
    public static final String READINGS_DELIMITER = "|";
    public static final String ACTIVITIES_DELIMITER = ";";

    public static final String introTag = "IntroFragment";
    public static final String mainScreenTag = "MainScreenFragment";
    public static final String settingsTag = "SettingsFragment";
    public static final String dailyReminderTag = "DailyReminderFragment";
    public static final String instructionsTag = "InstructionsFragment";
    public static final String webViewTag = "WebViewFragment";
    public static final String subscribeTag = "SubscribeFragment";

    public static final int WEBVIEW_ARTIST = 0;
    public static final int WEBVIEW_OM = 1;
    public static final int WEBVIEW_COPYRIGHT = 2;

    public enum VIEW_SOURCE
    {
        MAIN_SCREEN,
        SETTINGS,
        SUBSCRIPTION
    }

    public static boolean okForPromoAlertDialog = true;
}
