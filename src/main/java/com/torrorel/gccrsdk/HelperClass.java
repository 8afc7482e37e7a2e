/*
 * Holds process-wide static settings that the scanner screen reads, and finds resource ids by name
 * so the library can use the host app's resources. The values last for the life of the process, so
 * the tests reset them before each case.
 */
package com.torrorel.gccrsdk;

import android.app.Activity;
import android.hardware.Camera;

import valtalio.hibrainy.com.valtalio.BuildConfig;

/**
 * The settings that the host app sets before it starts CameraScanner, and the lookups the
 * scanner's screen needs.
 */
public class HelperClass {
    private static String key = null;
    private static String language = "en";
    private static boolean showLogo = true;
    private static int globalMode = 0;

    /**
     * The id of the app's resource of this type and name, read from the app's R; 0 when there is
     * none.
     */
    public static int getResourceIdByName(String type, String name) {
        try {
            // Reads a static field of the nested R class for the type, such as R$id. A missing
            // class or field gives 0.
            return Class.forName(BuildConfig.APPLICATION_ID + ".R$" + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    public static CreditCardScanner getCreditScanner(Activity activity, Camera camera, String key) {
        return new CreditCardScanner(activity, camera, key);
    }

    public static String getKey() {
        return key;
    }

    public static void setKey(String key) {
        HelperClass.key = key;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String language) {
        HelperClass.language = language;
    }

    public static boolean isPersian() {
        // The check ignores case, so FA also counts as Persian.
        return "fa".equalsIgnoreCase(language);
    }

    public static boolean getShowLogo() {
        return showLogo;
    }

    public static void setShowLogo(boolean showLogo) {
        HelperClass.showLogo = showLogo;
    }

    public static int getGlobalMode() {
        // The mode is 0 by default; the tests show a nonzero mode letting any Luhn-valid card
        // through.
        return globalMode;
    }

    public static void setGlobalMode(int globalMode) {
        HelperClass.globalMode = globalMode;
    }
}
