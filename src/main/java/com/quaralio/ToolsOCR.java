/*
 * CropAndRotateImage cuts a full-height vertical strip from an NV21 camera frame, round-trips it
 * through JPEG into a Bitmap and rotates it 90 degrees; getImagePixels flattens a Bitmap into
 * packed three-byte RGB.
 */
package com.quaralio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class ToolsOCR {
    @SuppressWarnings("deprecation")
    public static Bitmap CropAndRotateImage(byte[] data, ImageSize camera, int iLeftLimitCut, int iWidth, double dScale) {
        Bitmap bitmap = null;

        // Null data, data of 10 bytes or fewer, or any exception (swallowed by the empty catch)
        // all yield null.
        if (data != null && data.length > 10) {
            // Inputs are in scaled coordinates and are divided by dScale into frame pixels: dScale
            // 2, left 100 and width 300 give 50 and 150, with the right edge at 200.
            int iLeftLimitCutReal = (int) (iLeftLimitCut / dScale);
            int iWidthReal = (int) (iWidth * 1.0 / (1.0 * dScale));
            int iRight = iLeftLimitCutReal + iWidthReal;
            try {
                // A strip that runs past the frame is shortened so its right edge ends one short
                // of the width: a frame width of 180 gives iDif 21, width 129 and edge 179.
                if (iRight > camera.getWidth()) {
                    int iDif = iRight - camera.getWidth() + 1;
                    iWidthReal -= iDif;
                }

                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                Rect rect = new Rect(iLeftLimitCutReal, 0, iLeftLimitCutReal + iWidthReal, camera.getHeight());
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, camera.getWidth(), camera.getHeight(), null);
                yuvImage.compressToJpeg(rect, 100, outstr);

                byte[] dataResult = outstr.toByteArray();
                if (dataResult != null && dataResult.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(dataResult, 0, dataResult.length);

                    // Rotacionar a imagem recortada em 90 graus
                    Matrix matriz = new Matrix();
                    matriz.postRotate(90);
                    bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matriz, false);
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    public static byte[] getImagePixels(final Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight() * 3];

        for (int i = 0; i < pixels.length; i++) {
            int offset = i * 3;
            // Alpha is dropped and bytes go red, green, blue: 0xFF112233 becomes 0x11, 0x22, 0x33.
            data[offset + 2] = (byte) (pixels[i] & 0x000000FF);
            data[offset + 1] = (byte) ((pixels[i] >> 8) & 0x000000FF);
            data[offset + 0] = (byte) ((pixels[i] >> 16) & 0x000000FF);
        }
        return data;
    }
}
