/*
 * Bundles an image's width and height with its byte array and Bitmap so they travel together;
 * nothing is validated, and Destroy releases the Bitmap.
 */
package com.quaralio;

import android.graphics.Bitmap;

public class ImageByte {

    private int width;
    private int height;
    private byte[] imageByteArr;
    private Bitmap bitmap;

    public ImageByte(int width, int height, byte[] imageByteArr, Bitmap bitmap) {
        super();
        this.width = width;
        this.height = height;
        this.imageByteArr = imageByteArr;
        this.bitmap = bitmap;
    }

    /**
     * Recycles the Bitmap and drops both references, so later getters return null; the Bitmap must
     * be non-null here, so a second call throws.
     */
    public void Destroy() {
        bitmap.recycle();
        bitmap = null;
        imageByteArr = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getImageByteArr() {
        return imageByteArr;
    }

    public int getWidth() {
        return width;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImageByteArr(byte[] imageByteArr) {
        this.imageByteArr = imageByteArr;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
