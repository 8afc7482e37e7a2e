/*
 * Checks the card detector model from the test assets: the three recognize calls on a drawn card,
 * stat logging, and that each model loader refuses the other model's graph by its input node.
 */
package com.torrorel.gccrsdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.quaralio.ImageByte;
import com.quaralio.ToolsOCR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class TensorFlowObjectDetectionAPIModelTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
    /**
     * JUnit makes a new test instance per test, so each test gets its own detector, and closing it
     * in one test leaves the others alone.
     */
    private final Classifier detector = TensorFlowObjectDetectionAPIModel.create(assets, "card_detect.pb", null);

    /** White 40x30 with a dark box from (10, 5) to (30, 15). */
    private static Bitmap card() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 10; x < 30; x++) {
            for (int y = 5; y < 15; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    @Test
    public void recognizeImageKeepsNumbersOnlyWithBoxesInPixels() {
        Bitmap card = card();
        // Given the image size in pixels, this call returns all 10 detections. The first is the
        // numbers box at full confidence, with its corners in pixels; the rest are titled ???.
        List<Classifier.Recognition> all = detector.new_recognizeImage(card, 40, 30);
        assertEquals(10, all.size());
        assertEquals("numbers", all.get(0).getTitle());
        assertEquals(1f, all.get(0).getConfidence(), 0f);
        assertEquals(new RectF(10, 5, 30, 15), all.get(0).getLocation());
        assertEquals("???", all.get(1).getTitle());

        detector.enableStatLogging(true);
        // Unlike the call above, this keeps only the numbers box.
        List<Classifier.Recognition> numbers = detector.recognizeImage(card);
        assertEquals(1, numbers.size());
        assertEquals(new RectF(10, 5, 30, 15), numbers.get(0).getLocation());
        assertFalse(detector.getStatString().isEmpty());
        detector.close();
    }

    @Test
    public void imageByteCallKeepsEveryClass() {
        Bitmap card = card();
        // ImageByte takes the width, the height, the RGB bytes from getImagePixels and the bitmap
        // itself.
        List<Classifier.Recognition> all = detector.new_recognizeImage(new ImageByte(40, 30, ToolsOCR.getImagePixels(card), card));
        assertEquals(10, all.size());
        assertEquals(new RectF(10, 5, 30, 15), all.get(0).getLocation());
    }

    @Test
    public void createRefusesAGraphWithoutItsNodes() {
        // Each loader names the input node it looked for: image_tensor for the detector and
        // tensor_x for the number reader.
        assertEquals("Failed to find input Node 'image_tensor'", assertThrows(RuntimeException.class,
                () -> TensorFlowObjectDetectionAPIModel.create(assets, "card_ocr.pb", null)).getMessage());
        assertEquals("Failed to find input Node 'tensor_x'", assertThrows(RuntimeException.class,
                () -> TensorflowNumberOCR.create(assets, "card_detect.pb", null)).getMessage());
    }
}
