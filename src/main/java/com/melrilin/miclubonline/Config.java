/*
 * Static settings read across the app; AppDelegate splits appName as the comma-separated entry
 * sort order and codeQRCheck as the comma-separated codes needing a password.
 */
package com.melrilin.miclubonline;

import android.graphics.Color;

public class Config {
    public static String appType = "MiClubOnline";
    public static String urlWeb = "https://sportclub.example";
    public static String appName = "Sportclub";
    public static String appLogoClubSave = "MiClubOnline/sportclub.png";
    public static String codeQR = "YOUR_QR_CODE";
    public static String codeQRInit = "";
    public static String codeQRCheck = "";
    public static int loaderColor = Color.WHITE;
    public static boolean bShowLogo = false, bShowFooter = false;
}
