/*
 * Checks the image helpers under Robolectric: cropping and turning an NV21 frame, packing Bitmap
 * pixels to bytes, and the camera, screen, package and debug-only output helpers.
 */
package com.quaralio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolsOCRTest {
    /** A white 640x480 NV21 frame, black from (200, 100) to (220, 120). */
    private static byte[] frame() {
        // NV21 is a full-size luma plane followed by interleaved chroma at half width and half
        // height, so 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        // Chroma 128 is neutral, so luma alone sets each pixel's gray.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 100; y < 120; y++) {
            Arrays.fill(frame, y * 640 + 200, y * 640 + 220, (byte) 0);
        }
        return frame;
    }

    @Test
    public void cropCutsTheScaledColumnAndTurnsItUpright() {
        // At scale 0.5 the cut at 90 and width 50 are frame columns 180 to 280.
        Bitmap bitmap = ToolsOCR.CropAndRotateImage(frame(), new ImageSize(640, 480), 90, 50, 0.5);
        // Turning the image upright swaps the axes: the frame's 480 rows become the width, and the
        // 100 cut columns become the height.
        assertEquals(480, bitmap.getWidth());
        assertEquals(100, bitmap.getHeight());
        // Frame pixel (x, y) lands at (479 - y, x - 180).
        assertTrue(Color.red(bitmap.getPixel(369, 30)) < 40);
        // (300, 30) maps back to frame row 179, outside rows 100 to 119.
        assertTrue(Color.red(bitmap.getPixel(300, 30)) > 215);
        // (369, 60) maps back to frame column 240, outside columns 200 to 219.
        assertTrue(Color.red(bitmap.getPixel(369, 60)) > 215);
    }

    @Test
    public void cropPastTheRightEdgeEndsAtTheEdgeAndShortDataGivesNull() {
        // Columns 210 to 710 are asked for: the crop keeps its start and runs to the edge (its
        // width 429 evened to 428 by the JPEG step).
        Bitmap bitmap = ToolsOCR.CropAndRotateImage(frame(), new ImageSize(640, 480), 210, 500, 1.0);
        assertEquals(428, bitmap.getHeight());
        // Column 5 is frame column 215, inside the square; column 15 is frame column 225, past it.
        assertTrue(Color.red(bitmap.getPixel(369, 5)) < 40);
        assertTrue(Color.red(bitmap.getPixel(369, 15)) > 215);
        // Data shorter than a frame, or null, gives null instead of throwing.
        assertNull(ToolsOCR.CropAndRotateImage(new byte[10], new ImageSize(640, 480), 0, 100, 1.0));
        assertNull(ToolsOCR.CropAndRotateImage(null, new ImageSize(640, 480), 0, 100, 1.0));
    }

    @Test
    public void imagePixelsArePackedRedGreenBlue() {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0xFF112233);
        bitmap.setPixel(1, 0, 0xFF445566);
        // Alpha is dropped, leaving three bytes a pixel in row order.
        byte[] expected = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
        assertArrayEquals(expected, ToolsOCR.getImagePixels(bitmap));
    }

    @Test
    public void toolsReadCameraScreenAndPackageAndStayQuietOutsideDebug() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera camera = Camera.open();
        ImageSize preview = Tools.GetCameraSize(camera);
        assertEquals(640, preview.getWidth());
        assertEquals(480, preview.getHeight());
        ImageSize screen = Tools.GetScreenSize(activity);
        // The screen size comes back with width and height swapped relative to the display
        // metrics.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, screen.getWidth());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, screen.getHeight());
        assertEquals("VALTALIO.HIBRAINY.COM.VALTALIO", Tools.GetPackageName(activity));

        Tools.ShowMessage(activity, "shown only when debugging");
        Tools.WriteLog("logged only when debugging");
        // The test build is not debugging, so no toast appears.
        assertNull(ShadowToast.getLatestToast());
    }
}
