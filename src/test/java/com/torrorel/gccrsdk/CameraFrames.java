/*
 * Test plumbing shared by CameraScannerTest and ScanStart. It pulls the scanner's private Camera,
 * builds frames whose card window holds chosen tokens, and pushes each frame through the shadow
 * preview callback. It drains the loopers so the whole scan ends before the call returns.
 */
package com.torrorel.gccrsdk;

import android.hardware.Camera;
import android.os.Looper;

import com.quaralio.Tools;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera's side of a scan, for the start and the tests: finds the screen's camera, makes NV21
 * frames and hands them to the preview callback as the device would.
 */
final class CameraFrames {
    private CameraFrames() {
    }

    static Camera camera(CameraScanner scanner) throws ReflectiveOperationException {
        // The field is read by reflection, so renaming the scanner's camera field breaks every
        // caller.
        Field field = CameraScanner.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** Hands the frame to the preview callback, then waits until the scanner is done with it. */
    static void deliver(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        // Background loopers are drained first so work queued off the main thread runs; the main
        // looper then runs whatever that work posted to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A white 640x480 NV21 frame with one token a cell, each a 20-pixel square of gray 5 x token,
     * in the middle of the card window, laid out so that they read left to right once the scanner
     * has cut the window out and turned it upright.
     */
    static byte[] cardFrame(CameraScanner scanner, int... tokens) {
        int width = 640;
        int height = 480;
        int cell = 20;
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        double scale = Tools.GetScreenSize(scanner).getWidth() * 1.0 / width;
        // Finds the frame column under the middle of the focus window, less half a cell to center
        // the square. For example, upper 300 and focus 200 at scale 2.0 give 400 / 2 - 10 = 190.
        int rowX = (int) ((scanner.upperView.getHeight() + scanner.focusView.getHeight() / 2) / scale) - cell / 2;
        for (int i = 0; i < tokens.length; i++) {
            // Token 0 sits lowest, in rows 420 to 439. Turning the image maps lower rows further
            // left, so token 0 reads first.
            for (int y = height - 40 - (i + 1) * cell; y < height - 40 - i * cell; y++) {
                Arrays.fill(frame, y * width + rowX, y * width + rowX + cell, (byte) (5 * tokens[i]));
            }
        }
        return frame;
    }

    static int[] digits(String number) {
        // Non-digits are not checked; each char just has '0' subtracted.
        return number.chars().map(c -> c - '0').toArray();
    }
}
