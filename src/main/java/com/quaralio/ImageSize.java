/*
 * Holds a mutable width and height pair in pixels, used here for camera preview and screen
 * dimensions; values are stored as given without validation.
 */
package com.quaralio;

public class ImageSize {

    private int width;
    private int height;

    public ImageSize(int width, int height) {
        super();
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
