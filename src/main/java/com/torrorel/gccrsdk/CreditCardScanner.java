/*
 * Feeds camera frames into AsycOCR and gathers what it reads. onPreviewFrame marks the detector
 * busy and passes the frame on, and the OCR side reports back through AddCardNumber and
 * AddCardDate. onOCRComplete then ends the scan once. The flags are volatile so that a write on
 * one thread is seen on another. stopALL is never reset, so a new scan needs a new instance.
 */
package com.torrorel.gccrsdk;

import android.app.Activity;
import android.hardware.Camera;

import com.quaralio.ImageSize;
import com.quaralio.Tools;

import java.io.IOException;

/**
 * Hands preview frames, one at a time, to the background OCR and keeps what it reads. When the
 * card number is read it stops scanning and tells the activity, which must be a
 * ReadOCREventListener.
 */
public class CreditCardScanner {
    private final Activity activity;
    private final Classifier detector;
    private final TensorflowNumberOCR numberOCR;
    private final AsycOCR asycOCR = new AsycOCR();

    private volatile boolean stopALL = false;
    /**
     * After onPreviewFrame sets this, only setR_DetectorBusy clears it, so the OCR side must call
     * it before any later frame is taken.
     */
    private volatile boolean detectorBusy = false;
    private volatile boolean recognitionBusy = false;
    private volatile String cardNumber = "";
    private volatile String cardDate = "";
    private int frameIndex = 0;

    /**
     * The key is the host's; nothing here reads it.
     */
    public CreditCardScanner(Activity activity, Camera camera, String key) {
        this.activity = activity;
        detector = TensorFlowObjectDetectionAPIModel.create(activity.getAssets(), "card_detect.pb", null);
        numberOCR = TensorflowNumberOCR.create(activity.getAssets(), "card_ocr.pb", null);
    }

    /**
     * Drops the frame while scanning is stopped or the detector is busy with an earlier one.
     */
    public void onPreviewFrame(byte[] data, Camera camera, int upperHeight, int focusHeight, int globalMode) throws IOException {
        if (stopALL || detectorBusy) {
            return;
        }
        detectorBusy = true;
        ImageSize previewSize = Tools.GetCameraSize(camera);
        // Gives the screen-to-preview ratio passed to the OCR; for example, a width of 1280 over a
        // 640 preview gives 2.0. GetScreenSize reports the display height as its width.
        double scale = Tools.GetScreenSize(activity).getWidth() * 1.0 / previewSize.getWidth();
        // The index counts frames passed on, not frames received, starting at 0. Any nonzero mode
        // is passed as true.
        asycOCR.BeginOCR(this, data, upperHeight, focusHeight, scale, previewSize, detector, numberOCR, frameIndex++, globalMode != 0);
    }

    public void AddCardNumber(String number) {
        // Null or empty reads are ignored, so a failed pass cannot wipe a number already read.
        if (number != null && !number.isEmpty()) {
            cardNumber = number;
        }
    }

    public void AddCardDate(String date) {
        if (date != null && !date.isEmpty()) {
            cardDate = date;
        }
    }

    public boolean IsCardNumberValid() {
        return !cardNumber.isEmpty();
    }

    public boolean IsDateValid() {
        return !cardDate.isEmpty();
    }

    public boolean getR_RecognitionBusy() {
        return recognitionBusy;
    }

    public void setR_DetectorBusy(boolean busy) {
        detectorBusy = busy;
    }

    public boolean getStopALL() {
        return stopALL;
    }

    /**
     * Stops scanning and hands the number and date to the activity on its UI thread; only the
     * first call does anything.
     */
    public synchronized void onOCRComplete() {
        if (stopALL) {
            return;
        }
        // Set under the lock before posting, so a second caller returns early and the listener
        // fires only once.
        stopALL = true;
        final String number = cardNumber;
        final String date = cardDate;
        // The cast fails at run time, on the UI thread, if the activity is not a
        // ReadOCREventListener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ReadOCREventListener) activity).onReadOCR(number, date);
            }
        });
    }
}
