/*
 * App settings; SplashActivity copies the reminder and expansion values into the engine's
 * Constants when it starts.
 */
package com.prirovia.msomedgarcayce;

public class AppConstants {
    public static boolean useExpansion = true;
    public static int expansionVersion = 10011;
    public static long mainExpansionFileSize = 110303476;
    public static long patchExpansionFileSize = 0;

    public static boolean reminderBypass = false;

    public static boolean useStoredData = true;
}
