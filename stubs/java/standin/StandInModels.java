/*
 * Stand-in, not the original: builds the two TensorFlow graphs that CreditCardScanner loads from
 * the app's assets, in place of the trained models, which are not to be had. They compute from
 * their input, with the node names that the code feeds and fetches. The build runs this class to
 * write card_detect.pb and card_ocr.pb into the assets folder given as its argument; trained graphs
 * with the same node names take their place.
 */
package standin;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.op.Ops;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TInt64;
import org.tensorflow.types.TUint8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class StandInModels {
    public static void main(String[] args) throws IOException {
        Path assets = Paths.get(args[0]);
        Files.createDirectories(assets);
        try (Graph g = new Graph()) {
            cardDetector(Ops.create(g));
            Files.write(assets.resolve("card_detect.pb"), g.toGraphDef().toByteArray());
        }
        try (Graph g = new Graph()) {
            numberReader(Ops.create(g));
            Files.write(assets.resolve("card_ocr.pb"), g.toGraphDef().toByteArray());
        }
    }

    /**
     * Input uint8 image_tensor [1,H,W,3]. A pixel is dark when its first channel is below 128.
     * Row 0 of the outputs is the box around all dark pixels as [top/H, left/W, (bottom+1)/H,
     * (right+1)/W], score 1, class 1 and one detection; with no dark pixel its score and the count
     * are 0. The other nine rows are 0.
     */
    static void cardDetector(Ops tf) {
        Operand<TUint8> image = tf.withName("image_tensor").placeholder(TUint8.class);
        Operand<TFloat32> dark = tf.dtypes.cast(tf.math.less(firstChannel(tf, image), tf.constant(128f)), TFloat32.class);
        Operand<TFloat32> rows = tf.max(dark, tf.constant(new int[] {0, 2, 3}));
        Operand<TFloat32> cols = tf.max(dark, tf.constant(new int[] {0, 1, 3}));
        Operand<TFloat32> any = tf.max(rows, tf.constant(0));
        Operand<TFloat32> height = dimension(tf, image, 1);
        Operand<TFloat32> width = dimension(tf, image, 2);

        Operand<TFloat32> box = tf.math.mul(tf.stack(Arrays.asList(
                tf.math.div(firstIndex(tf, rows, height), height),
                tf.math.div(firstIndex(tf, cols, width), width),
                tf.math.div(tf.math.add(lastIndex(tf, rows, height), tf.constant(1f)), height),
                tf.math.div(tf.math.add(lastIndex(tf, cols, width), tf.constant(1f)), width))), any);
        tf.withName("detection_boxes").pad(tf.reshape(box, tf.constant(new int[] {1, 1, 4})),
                tf.constant(new int[][] {{0, 0}, {0, 9}, {0, 0}}), tf.constant(0f));
        // Scores here are only ever 0 or 1, and at most one box is reported, whereas a trained
        // detection graph gives graded scores for several boxes.
        tf.withName("detection_scores").pad(tf.reshape(any, tf.constant(new int[] {1, 1})),
                tf.constant(new int[][] {{0, 0}, {0, 9}}), tf.constant(0f));
        float[][] classes = new float[1][10];
        classes[0][0] = 1f;
        // Classes are a fixed constant, class 1 in row 0 for every image, whereas a trained
        // detection graph computes them from its input.
        tf.withName("detection_classes").constant(classes);
        tf.withName("num_detections").reshape(any, tf.constant(new int[] {1}));
    }

    /**
     * Input uint8 tensor_x [1,H,W,3]; output int64 result_out [30,50]. The image is n = max(1,
     * round(W/H)) equal cells across; each cell's token is round(mean of its first channel / 5).
     * The n tokens come first and every other element is -1.
     */
    static void numberReader(Ops tf) {
        Operand<TUint8> image = tf.withName("tensor_x").placeholder(TUint8.class);
        Operand<TFloat32> cells = tf.math.maximum(tf.constant(1f),
                tf.math.round(tf.math.div(dimension(tf, image, 2), dimension(tf, image, 1))));
        Operand<TInt32> n = tf.dtypes.cast(cells, TInt32.class);
        Operand<TFloat32> means = tf.image.resizeArea(firstChannel(tf, image), tf.stack(Arrays.asList(tf.constant(1), n)));
        Operand<TInt64> tokens = tf.dtypes.cast(tf.reshape(tf.math.round(tf.math.div(means, tf.constant(5f))),
                tf.constant(new int[] {-1})), TInt64.class);
        Operand<TInt32> paddings = tf.reshape(tf.stack(Arrays.asList(tf.constant(0), tf.math.sub(tf.constant(30 * 50), n))),
                tf.constant(new int[] {1, 2}));
        tf.withName("result_out").reshape(tf.pad(tokens, paddings, tf.constant(-1L)), tf.constant(new int[] {30, 50}));
    }

    /** The first channel as float, [1,H,W,1]. */
    private static Operand<TFloat32> firstChannel(Ops tf, Operand<TUint8> image) {
        return tf.dtypes.cast(tf.slice(image, tf.constant(new int[] {0, 0, 0, 0}), tf.constant(new int[] {-1, -1, -1, 1})), TFloat32.class);
    }

    private static Operand<TFloat32> dimension(Ops tf, Operand<TUint8> image, int axis) {
        return tf.dtypes.cast(tf.gather(tf.shape(image), tf.constant(axis), tf.constant(0)), TFloat32.class);
    }

    /** The first index where the 0/1 vector is 1. */
    private static Operand<TFloat32> firstIndex(Ops tf, Operand<TFloat32> flags, Operand<TFloat32> length) {
        Operand<TFloat32> index = tf.range(tf.constant(0f), length, tf.constant(1f));
        return tf.min(tf.math.add(index, tf.math.mul(tf.math.sub(tf.constant(1f), flags), length)), tf.constant(0));
    }

    /** The last index where the 0/1 vector is 1. */
    private static Operand<TFloat32> lastIndex(Ops tf, Operand<TFloat32> flags, Operand<TFloat32> length) {
        Operand<TFloat32> index = tf.range(tf.constant(0f), length, tf.constant(1f));
        return tf.max(tf.math.mul(index, flags), tf.constant(0));
    }
}
