/*
 * Starts the scanner with settings taken from system properties, then sets the shadow camera's
 * preview size and saves a screenshot. It feeds raw NV21 frame files in order and prints the
 * result. The properties are language, logo, globalMode, key, preview as WIDTHxHEIGHT, and frames
 * as a comma-separated list of paths.
 */
package com.torrorel.gccrsdk;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs CameraScanner the way a host app does, with Robolectric as the Android host and
 * its camera shadow as the camera. Not part of the test run; the README says how to call it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStart {
    @Test
    public void start() throws Exception {
        HelperClass.setLanguage(System.getProperty("language", "en"));
        HelperClass.setShowLogo(Boolean.parseBoolean(System.getProperty("logo", "true")));
        HelperClass.setGlobalMode(Integer.parseInt(System.getProperty("globalMode", "0")));
        // With no key property, the key is set to null.
        HelperClass.setKey(System.getProperty("key"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraScanner scanner = Robolectric.buildActivity(CameraScanner.class).setup().get();

        Camera camera = CameraFrames.camera(scanner);
        // A value without an x, or with non-numbers, throws before any frame is sent.
        String[] preview = System.getProperty("preview", "640x480").split("x");
        Camera.Parameters parameters = camera.getParameters();
        // Frame files are raw NV21 bytes with no header, so each must be laid out for this size.
        parameters.setPreviewSize(Integer.parseInt(preview[0]), Integer.parseInt(preview[1]));
        camera.setParameters(parameters);

        View screen = scanner.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        Files.createDirectories(Paths.get("target"));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");

        // With no frames property, split gives one empty name and the loop ends at once. The loop
        // also stops once the scanner finishes, leaving later files unread.
        for (String file : System.getProperty("frames", "").split(",")) {
            if (scanner.isFinishing() || file.isEmpty()) {
                break;
            }
            CameraFrames.deliver(camera, Files.readAllBytes(Paths.get(file)));
        }

        Intent result = shadowOf(scanner).getResultIntent();
        // No result intent means no card was accepted.
        if (result == null) {
            System.out.println("no card was read");
        } else {
            System.out.println("result " + shadowOf(scanner).getResultCode()
                    + " pCardNumber=" + result.getStringExtra("pCardNumber")
                    + " pDate=" + result.getStringExtra("pDate"));
        }
    }
}
