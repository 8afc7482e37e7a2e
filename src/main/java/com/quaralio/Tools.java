/*
 * Static helpers read the camera preview size and the display size into ImageSize and return the
 * app package name in upper case. They also gate toasts and logging behind isDebuging, which
 * returns false, so those three message methods return before doing anything.
 */
package com.quaralio;

import android.app.Activity;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.torrorel.gccrsdk.Logger;

public class Tools {
    private final static Logger logger = new Logger();

    public static ImageSize GetCameraSize(Camera camera) {
        Camera.Size cameraSize = camera.getParameters().getPreviewSize();
        return new ImageSize(cameraSize.width, cameraSize.height);
    }

    public static String GetPackageName(Activity activity) {
        return activity.getApplicationContext().getPackageName().toUpperCase();
    }

    public static ImageSize GetScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The display's height goes into the ImageSize width and its width into the height, so a
        // display 1080 wide by 1920 high yields width 1920 and height 1080.
        return new ImageSize(dm.heightPixels, dm.widthPixels);
    }

    public static boolean isDebuging() {
        return false;
    }

    public static void ShowMessage(Activity activity, String sMessage) {
        if (!isDebuging()) {
            return;
        }

        Toast.makeText(activity.getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();
    }

    public static void WriteLog(String sMessage) {
        if (!isDebuging()) {
            return;
        }

        logger.w(sMessage);
    }

    public static void WriteLogException(Exception e, String sMessage) {
        if (!isDebuging()) {
            return;
        }

        logger.e(e, sMessage);
    }
}
