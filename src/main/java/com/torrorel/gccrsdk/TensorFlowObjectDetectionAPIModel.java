/*
 * Runs a TensorFlow object-detection graph over an RGB image and turns its box, score and class
 * outputs into a list of Recognition objects, scaled to image pixels and ordered by descending
 * confidence. create loads the graph and checks that the input and output nodes exist. Each
 * recognize method then converts or accepts RGB bytes, feeds them, runs the graph, fetches four
 * output tensors into fresh arrays and ranks the detections. The Bitmap overload of
 * new_recognizeImage is the only method that sizes the pixels and imageBytes buffers, so
 * recognizeImage depends on it having run first with a bitmap of the same size.
 */
package com.torrorel.gccrsdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import com.quaralio.ImageByte;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import org.tensorflow.Graph;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Classifier that keeps its pixel buffers, image size and output arrays in fields, so one instance
 * handles one image at a time.
 */
public class TensorFlowObjectDetectionAPIModel implements Classifier {
    private String inputName;

    /**
     * Index matches the class number the model emits: class 1 maps to "numbers" and class 2 to
     * "date"; any class of 3 or more makes labels.get throw.
     */
    private Vector<String> labels = new Vector<>();
    /**
     * One ARGB int per pixel, allocated only by new_recognizeImage(Bitmap, int, int) at width
     * times height.
     */
    private int[] pixels;
    /**
     * Three bytes per pixel in R, G, B order, so its length is always three times that of pixels.
     */
    private byte[] imageBytes;
    private float[] outputScores;
    private float[] outputBoxes;
    private float[] outputClasses;
    private float[] numDetections;

    private String[] outputNames;

    private boolean logStats = false;

    /**
     * Width and height in pixels of the last image, used both as feed dimensions and to scale
     * normalized boxes; both are -1 until a new_recognizeImage call sets them.
     */
    private int width;
    private int height;


    private TensorFlowInferenceInterface inferenceInterface;

    static {
        new Logger();
    }

    private TensorFlowObjectDetectionAPIModel(){
    }

    /**
     * Builds the model and fails fast with a RuntimeException if image_tensor or any of
     * detection_scores, detection_boxes or detection_classes is missing from the graph;
     * num_detections is fetched later but not checked here.
     */
    public static Classifier create(AssetManager assetManager, String modelFilename,String labelFilename){
        final TensorFlowObjectDetectionAPIModel d = new TensorFlowObjectDetectionAPIModel();

        // Fills labels in order so the list index equals the model's class id.
        d.labels.add("???");
        d.labels.add("numbers");
        d.labels.add("date");
        d.inferenceInterface = new TensorFlowInferenceInterface(assetManager,modelFilename,labelFilename);

        final Graph g = d.inferenceInterface.graph();

        d.inputName= "image_tensor";

        if (g.operation(d.inputName) == null)
            throw new RuntimeException("Failed to find input Node '" + d.inputName + "'");

        // -1 marks "no image yet"; feeding before a new_recognizeImage call would pass these as
        // tensor dimensions.
        d.width = -1;
        d.height = -1;


        if (g.operation("detection_scores") == null)
            throw new RuntimeException("Failed to find output Node 'detection_scores'");
        if (g.operation("detection_boxes") == null)
            throw new RuntimeException("Failed to find output Node 'detection_boxes'");
        if (g.operation("detection_classes") == null)
            throw new RuntimeException("Failed to find output Node 'detection_classes'");

        // Pre-allocate buffers.
        d.outputNames = new String[] {"detection_boxes", "detection_scores", "detection_classes", "num_detections"};
        // Sized for 10 detections with four box coordinates each; each recognize call replaces
        // these arrays before fetching.
        d.outputScores = new float[10];
        d.outputBoxes = new float[10 * 4];
        d.outputClasses = new float[10];
        d.numDetections = new float[1];
        return d;
    }

    /**
     * Uses the pixels and imageBytes buffers and the width and height left by the last
     * new_recognizeImage(Bitmap, ...) call, and keeps only class 1 detections.
     */
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");
        // Convert the ARGB pixels into RGB bytes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Example: pixel 0xFF112233 becomes bytes 0x11, 0x22, 0x33 at offsets 0, 1, 2; the alpha
        // byte is dropped.
        for (int i = 0; i < pixels.length; ++i) {
            imageBytes[i * 3 + 2] = (byte) (pixels[i] & 0xFF);
            imageBytes[i * 3 + 1] = (byte) ((pixels[i] >> 8) & 0xFF);
            imageBytes[i * 3 + 0] = (byte) ((pixels[i] >> 16) & 0xFF);
        }
        Trace.endSection();

        // Copy the input data into TensorFlow.
        Trace.beginSection("feed");
        // Feeds a 1 x height x width x 3 tensor; the array must hold exactly that many bytes.
        inferenceInterface.feed(inputName, imageBytes, 1, height, width, 3);
        Trace.endSection();

        // Run the inference call.
        Trace.beginSection("run");
        inferenceInterface.run(outputNames, logStats);
        Trace.endSection();

        // Copy the output Tensor back into the output array.
        Trace.beginSection("fetch");
        // Fresh arrays on every call, so a list returned earlier is never affected by a later run.
        outputBoxes = new float[10 * 4];
        outputScores = new float[10];
        outputClasses = new float[10];
        numDetections = new float[1];
        inferenceInterface.fetch(outputNames[0], outputBoxes);
        inferenceInterface.fetch(outputNames[1], outputScores);
        inferenceInterface.fetch(outputNames[2], outputClasses);
        inferenceInterface.fetch(outputNames[3], numDetections);
        Trace.endSection();

        // Find the best detections.
        final PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(
                        1,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(final Recognition lhs, final Recognition rhs) {
                                // Reversed to put high confidence at the head of the queue.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });

        // Scale the results to fit the image dimensions; only class 1 detections are kept.
        for (int i = 0; i < outputScores.length; ++i) {
            // Exact float compare works because the class output holds whole numbers; for example
            // 1.0 passes and 2.0 is skipped.
            if (outputClasses[i] == 1.0F) {
                // Boxes arrive as normalized [top, left, bottom, right]; for a 640x480 image, box
                // [0.1, 0.2, 0.5, 0.6] becomes left 128, top 48, right 384, bottom 240.
                final RectF detection =
                        new RectF(
                                outputBoxes[i * 4 + 1] * width,
                                outputBoxes[i * 4 + 0] * height,
                                outputBoxes[i * 4 + 3] * width,
                                outputBoxes[i * 4 + 2] * height);
                // The id is the slot index as a string; the label lookup needs the class to be a
                // valid labels index.
                pq.add(new Recognition("" + i, labels.get((int) outputClasses[i]), outputScores[i], detection));
            }
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        // With 10 output slots the queue never holds more than 10, so this drains it fully in
        // descending-confidence order.
        for (int i = 0, count = Math.min(pq.size(), 10); i < count; ++i) {
            recognitions.add(pq.poll());
        }
        Trace.endSection();
        return recognitions;
    }

    /**
     * Sets width and height from the bitmap and reallocates pixels and imageBytes to match, then
     * runs the same pipeline as recognizeImage but keeps every slot whatever its class.
     */
    @Override
    public List<Recognition> new_recognizeImage(final Bitmap _bitmap, int imageRactWidth, int imageRactHeight) {
        // Copy of the bitmap at its original size.
        final Bitmap bitmap = Bitmap.createScaledBitmap(_bitmap, _bitmap.getWidth()/1, _bitmap.getHeight()/1, false);

        //set img dimensions
        this.width = bitmap.getWidth();
        // These fields are what later recognizeImage calls use for feed shape and box scaling.
        this.height = bitmap.getHeight();

        // Buffers are reallocated on each call, so bitmaps of different sizes can be passed one
        // after another.
        pixels = new int[this.width * this.height];
        imageBytes = new byte[this.width * this.height*3];

        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");
        // Convert the ARGB pixels into RGB bytes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; ++i) {
            imageBytes[i * 3 + 2] = (byte) (pixels[i] & 0xFF);
            imageBytes[i * 3 + 1] = (byte) ((pixels[i] >> 8) & 0xFF);
            imageBytes[i * 3] = (byte) ((pixels[i] >> 16) & 0xFF);
        }
        Trace.endSection();

        // Copy the input data into TensorFlow.
        Trace.beginSection("feed");
        inferenceInterface.feed(inputName, imageBytes, 1, height, width, 3);
        Trace.endSection();

        // Run the inference call.
        Trace.beginSection("run");
        inferenceInterface.run(outputNames, logStats);
        Trace.endSection();

        // Copy the output Tensor back into the output array.
        Trace.beginSection("fetch");
        outputBoxes = new float[10 * 4];
        outputScores = new float[10];
        outputClasses = new float[10];
        numDetections = new float[1];
        inferenceInterface.fetch(outputNames[0], outputBoxes);
        inferenceInterface.fetch(outputNames[1], outputScores);
        inferenceInterface.fetch(outputNames[2], outputClasses);
        inferenceInterface.fetch(outputNames[3], numDetections);
        Trace.endSection();

        // Find the best detections.
        final PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(
                        1,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(final Recognition lhs, final Recognition rhs) {
                                // Reversed to put high confidence at the head of the queue.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });

        // Scale the results to fit the image dimensions.
        for (int i = 0; i < outputScores.length; ++i) {
            // Same normalized-to-pixel mapping as in recognizeImage, using the dimensions of this
            // bitmap.
            final RectF detection =
                    new RectF(
                            outputBoxes[i * 4 + 1] * width,
                            outputBoxes[i * 4 + 0] * height,
                            outputBoxes[i * 4 + 3] * width,
                            outputBoxes[i * 4 + 2] * height);
            // Unlike recognizeImage, every slot is queued; a class outside labels, such as 3,
            // throws here.
            pq.add(new Recognition("" + i, labels.get((int) outputClasses[i]), outputScores[i], detection));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        for (int i = 0, count = Math.min(pq.size(), 10); i < count; ++i) {
            recognitions.add(pq.poll());
        }
        Trace.endSection();
        return recognitions;
    }

    /**
     * Takes pixel data already in RGB byte layout and skips the Bitmap conversion; it still sets
     * width and height, but leaves pixels and imageBytes untouched.
     */
    @Override
    public List<Recognition> new_recognizeImage(final ImageByte imagebyte) {

        //set img dimensions
        this.width = imagebyte.getWidth();
        // The byte array from imagebyte must hold width * height * 3 bytes to match the feed
        // shape.
        this.height = imagebyte.getHeight();

        // Copy the input data into TensorFlow.
        inferenceInterface.feed(inputName, imagebyte.getImageByteArr(),1,height,width,3);

        // Run the inference call.
        inferenceInterface.run(outputNames, logStats);

        // Copy the output Tensor back into the output array.
        Trace.beginSection("fetch");
        outputBoxes = new float[10 * 4];
        outputScores = new float[10];
        outputClasses = new float[10];
        numDetections = new float[1];
        // Fetch order follows outputNames: boxes, scores, classes, then count.
        inferenceInterface.fetch(outputNames[0], outputBoxes);
        inferenceInterface.fetch(outputNames[1], outputScores);
        inferenceInterface.fetch(outputNames[2], outputClasses);
        inferenceInterface.fetch(outputNames[3], numDetections);
        Trace.endSection();

        // Find the best detections.
        final PriorityQueue<Recognition> pq =
                new PriorityQueue<Recognition>(
                        1,
                        new Comparator<Recognition>() {
                            @Override
                            public int compare(final Recognition lhs, final Recognition rhs) {
                                // Reversed to put high confidence at the head of the queue.
                                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                            }
                        });

        // Scale the results to fit the image dimensions.
        for (int i = 0; i < outputScores.length; ++i) {
            final RectF detection =
                    new RectF(
                            outputBoxes[i * 4 + 1] * width,
                            outputBoxes[i * 4 + 0] * height,
                            outputBoxes[i * 4 + 3] * width,
                            outputBoxes[i * 4 + 2] * height);
            // Every slot is kept, as in the Bitmap overload, sorted by score before being
            // returned.
            pq.add(new Recognition("" + i, labels.get((int) outputClasses[i]), outputScores[i], detection));
        }

        final ArrayList<Recognition> recognitions = new ArrayList<>();
        for (int i = 0, count = Math.min(pq.size(), 10); i < count; ++i) {
            recognitions.add(pq.poll());
        }
        return recognitions;
    }

    @Override
    public void enableStatLogging(final boolean logStats) {
        // Passed to each run call, so it takes effect on the next inference.
        this.logStats = logStats;
    }

    @Override
    public String getStatString() {
        // Returns the inference library's stats text, which holds data only once logStats has been
        // enabled for the runs.
        return inferenceInterface.getStatString();
    }

    @Override
    public void close() {
        // Releases the native model; the instance cannot run inference after this.
        inferenceInterface.close();
    }
}
