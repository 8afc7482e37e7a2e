/*
 * Stand-in, not the original: a small replacement for TensorFlow's Android inference interface,
 * which no served package offers in a form that runs on a JVM. It hands the work on to TensorFlow
 * Java, with only the members this project calls.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;
import org.tensorflow.types.TUint8;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> inputs = new HashMap<>();
    private Result outputs;
    private String statString = "";

    /**
     * Reads the GraphDef named by modelFilename from the assets; there is no label file to read.
     */
    public TensorFlowInferenceInterface(AssetManager assetManager, String modelFilename, String labelFilename) {
        try (InputStream in = assetManager.open(modelFilename)) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            graph.close();
            throw new RuntimeException("Failed to load model from '" + modelFilename + "'", e);
        }
        session = new Session(graph);
    }

    public Graph graph() {
        return graph;
    }

    /** Feeds the bytes as a uint8 tensor of the given shape. */
    public void feed(String inputName, byte[] src, long... dims) {
        Tensor old = inputs.put(inputName, TUint8.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
        if (old != null) {
            old.close();
        }
    }

    public void run(String[] outputNames, boolean enableStats) {
        long start = System.nanoTime();
        Session.Runner runner = session.runner();
        // Fed tensors stay and are fed again on every later run until replaced, whereas the
        // library clears its feeds after each run.
        for (Map.Entry<String, Tensor> input : inputs.entrySet()) {
            runner.feed(input.getKey(), input.getValue());
        }
        for (String name : outputNames) {
            runner.fetch(name);
        }
        closeOutputs();
        outputs = runner.run();
        // Only the elapsed time is kept, whereas the library's stats string summarises per-node
        // run statistics.
        statString = enableStats ? "run: " + (System.nanoTime() - start) / 1000 + " us" : "";
    }

    public void fetch(String outputName, float[] dst) {
        ((TFloat32) output(outputName)).copyTo(DataBuffers.of(dst, false, false));
    }

    public void fetch(String outputName, long[] dst) {
        ((TInt64) output(outputName)).copyTo(DataBuffers.of(dst, false, false));
    }

    public String getStatString() {
        return statString;
    }

    public void close() {
        closeOutputs();
        for (Tensor input : inputs.values()) {
            input.close();
        }
        inputs.clear();
        session.close();
        graph.close();
    }

    private Tensor output(String name) {
        return outputs.get(name).orElseThrow(() -> new IllegalArgumentException("Node '" + name + "' was not fetched"));
    }

    private void closeOutputs() {
        if (outputs != null) {
            outputs.close();
            outputs = null;
        }
    }
}
