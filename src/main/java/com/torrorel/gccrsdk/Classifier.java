/*
 * Declares the detector contract: each recognize call turns one image, given as a Bitmap or an
 * ImageByte, into a list of Recognition boxes, and close ends the detector. In the tests,
 * recognizeImage keeps only boxes titled numbers, while both new_recognizeImage calls return every
 * class.
 */
package com.torrorel.gccrsdk;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.quaralio.ImageByte;

import java.util.List;

/**
 * A detector that finds titled boxes in an image.
 */
public interface Classifier {
    List<Recognition> recognizeImage(Bitmap bitmap);

    List<Recognition> new_recognizeImage(Bitmap bitmap, int imageRactWidth, int imageRactHeight);

    List<Recognition> new_recognizeImage(ImageByte imagebyte);

    /**
     * Once this is on, the tests expect getStatString to return a non-empty string.
     */
    void enableStatLogging(boolean logStats);

    String getStatString();

    void close();

    /**
     * One detected box: its title, confidence and location in the image's pixels.
     */
    class Recognition {
        private final String id;
        private final String title;
        private final float confidence;
        private final RectF location;

        public Recognition(String id, String title, float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
