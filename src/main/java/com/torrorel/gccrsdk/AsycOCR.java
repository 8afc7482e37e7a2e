/*
 * Runs card detection and text recognition for one camera frame on a single background
 * HandlerThread. BeginOCR posts a job that crops and rotates the frame, asks the Classifier for
 * boxes, and cuts out a date crop and a card-number crop from boxes above a confidence threshold.
 * It passes those crops to TensorflowNumberOCR and hands the resulting text to the
 * CreditCardScanner. The scanner's flags are the shared state: getStopALL aborts the job between
 * steps, and IsDateValid and IsCardNumberValid skip fields that are already read.
 * getR_RecognitionBusy gates the OCR step, and setR_DetectorBusy(false) ends the job.
 */
package com.torrorel.gccrsdk;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;

import com.quaralio.ImageByte;
import com.quaralio.ImageSize;
import com.quaralio.Tools;
import com.quaralio.ToolsOCR;

import java.util.List;

public class AsycOCR {
    /**
     * One worker thread with one looper, so posted jobs run one at a time in the order they were
     * posted.
     */
    private HandlerThread handlerThread = new HandlerThread("cco_OCR");
    private Handler handler = null;

    public AsycOCR() {
        // The thread must be started first, because getLooper returns null for a thread that has
        // not been started.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }


    /**
     * If handler is null the runnable is dropped without running. The constructor always sets
     * handler, so every post reaches the looper.
     */
    protected synchronized void runInBackground(final Runnable r) {

        if (handler != null) {
            handler.post(
                    r
            );
        }

    }


    /**
     * Returns at once; the work runs later on the worker thread. bs, size, leftLimitCut, cropWidth
     * and scale go only to CropAndRotateImage, and index is used only in log lines. secondPass
     * lowers the confidence threshold and turns on the date-box guess below.
     */
    public void BeginOCR(final CreditCardScanner scanner, final byte[] bs, final int leftLimitCut, final int cropWidth, double scale, final ImageSize size, final Classifier classifier, final TensorflowNumberOCR ocr, final int index, final boolean secondPass) {
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {

                        // any early exit still releases the detector below
                        detection:
                        {
                            if (scanner.getStopALL())
                            {
                                break detection;
                            }

                            // On a normal pass only boxes at 0.40 or above are used. A second pass
                            // accepts almost any box the classifier returns.
                            float minimumConfidence = 0.40f;

                            if (secondPass) {
                                minimumConfidence = 0.00004f;
                            }
                            Tools.WriteLog("Begin Detection   ID=" + String.valueOf(index));
                            // A null bitmap skips detection, OCR and the scanner update, but still
                            // logs the end and releases the detector flag.
                            Bitmap bmp = ToolsOCR.CropAndRotateImage(bs, size, leftLimitCut, cropWidth, scale);
                            if (bmp != null) {
                                if (scanner.getStopALL())
                                {
                                    break detection;
                                }
                                byte[] px = ToolsOCR.getImagePixels(bmp);
                                // The ImageByte gets its own copy of the pixel array.
                                ImageByte imageByte = new ImageByte(bmp.getWidth(), bmp.getHeight(), px.clone(), bmp);
                                Bitmap Bitmap_boxDate = null;
                                Bitmap Bitmap_boxCardNO = null;

                                List<Classifier.Recognition> results = classifier.new_recognizeImage(imageByte);

                                // Each qualifying box overwrites the crop of its kind, so the last
                                // matching box in the list wins.
                                for (final Classifier.Recognition result : results) {
                                    final RectF location = result.getLocation();
                                    if (scanner.getStopALL())
                                    {
                                        break detection;
                                    }

                                    if (location != null && result.getConfidence() >= minimumConfidence) {


                                        try {
                                            // Any title other than "date", compared
                                            // case-insensitively, is treated as a card-number box.
                                            boolean _is_date = result.getTitle().compareToIgnoreCase("date") == 0;

                                            // The float edges are truncated toward zero when cast
                                            // to int.
                                            int h1 = (int)(location.bottom - location.top);
                                            int w1 = (int)(location.right - location.left);
                                            int sL = (int)(location.left);
                                            int sT = (int)(location.top);

                                            if (_is_date) {

                                                // On a second pass, a date box below 0.4 is ignored,
                                                // so a low-confidence date box cannot displace the
                                                // guessed crop.
                                                if ((!scanner.IsDateValid()) && (!secondPass || result.getConfidence() >= 0.4f)) {
                                                    Bitmap_boxDate=Bitmap.createBitmap(imageByte.getBitmap(), sL, sT,  w1, h1);
                                                }

                                            } else {

                                                Bitmap bBitmap = imageByte.getBitmap();

                                                // The number crop is skipped once the number is
                                                // valid, but the date guess below still runs.
                                                if (!scanner.IsCardNumberValid()) {
                                                    Bitmap_boxCardNO=Bitmap.createBitmap(bBitmap, sL, sT,  w1, h1);
                                                }


                                                // With sL 20, sT 100, w1 300 and h1 40, the guessed
                                                // date box starts at (140, 140) and is 100 by 40. A
                                                // later "date" box at or above 0.4 replaces this
                                                // guess. A guess that reaches past the bottom edge
                                                // is cut off there.
                                                if (secondPass && Bitmap_boxDate == null) {
                                                    // guess the date box just below the card number box
                                                    int y1 = sT + h1;
                                                    int x1 = sL + ((w1 * 2) / 5);
                                                    // This keeps at least 3 image rows below y1. For
                                                    // example, with a height of 200, sT 180 and h1 30,
                                                    // y1 becomes 197.
                                                    if (y1 + 3 > bBitmap.getHeight()) {
                                                        y1 = bBitmap.getHeight() - 3;
                                                    }
                                                    // A box as tall as the image moves y1 to the last
                                                    // row, leaving a one-row crop.
                                                    if (h1 > bBitmap.getHeight() - 1) {
                                                        y1 = bBitmap.getHeight() - 1;
                                                    }   //h1 SHOULD NOT BE BIGGER THAN IMAGE
                                                    // The height is capped so the crop stops at the
                                                    // bottom edge. If x1 + w1/3 passes the right edge,
                                                    // createBitmap throws, and the catch below logs it.
                                                    Bitmap_boxDate = Bitmap.createBitmap(bBitmap, x1, y1, w1 / 3, Math.min(h1, bBitmap.getHeight() - y1));
                                                }


                                            }
                                        } catch (Exception ex) {
                                            // A failure on one box is logged, and the loop goes on
                                            // to the next box.
                                            Tools.WriteLogException(ex, "Exception!");
                                        }
                                    }

                                } //foreach box detected by ML model

                                // A field that is not read is passed to the scanner as an empty
                                // string.
                                String c_date = "";
                                String c_num = "";
                                if (scanner.getStopALL())
                                {
                                    break detection;
                                }
                                // While the scanner's recognition is busy, no OCR runs and both
                                // fields are reported empty.
                                if (!scanner.getR_RecognitionBusy() && (Bitmap_boxDate!= null || Bitmap_boxCardNO!=null)) {

                                    if (!scanner.IsDateValid() && Bitmap_boxDate != null) {
                                        try {
                                            if (scanner.getStopALL())
                                            {
                                                break detection;
                                            }
                                            // The second argument tells recognizeImage that this
                                            // crop is a date.
                                            c_date = ocr.recognizeImage(Bitmap_boxDate,true,secondPass);
                                            Bitmap_boxDate.recycle();
                                        } catch (Exception e) {
                                            Tools.WriteLogException(e, "Exception!!! aOCR.recognizeImage Bitmap_boxDate");
                                        }
                                    }

                                    if (!scanner.IsCardNumberValid() && Bitmap_boxCardNO != null) {
                                        try {
                                            c_num = ocr.recognizeImage(Bitmap_boxCardNO,false,secondPass);
                                            Bitmap_boxCardNO.recycle();
                                        } catch (Exception e) {
                                            Tools.WriteLogException(e, "Exception!!! aOCR.recognizeImage Bitmap_boxCardNO");
                                        }
                                    }
                                }


                                if (scanner != null) {
                                    // Both strings are handed over even when empty. The scanner
                                    // then decides whether anything was read.
                                    scanner.AddCardNumber(c_num);
                                    scanner.AddCardDate(c_date);

                                    // Completion depends only on the card number, so onOCRComplete
                                    // can fire with no valid date.
                                    if (scanner.IsCardNumberValid()) {
                                        scanner.onOCRComplete();
                                    }
                                }
                            } // if bmp!=null
                            Tools.WriteLog("End OCR   ID=" + String.valueOf(index));
                        }
                        // Every break from the labelled block lands here, so a stop request still
                        // clears the detector busy flag.
                        scanner.setR_DetectorBusy(false);
                    }
                });
    }

}
