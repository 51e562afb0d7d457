/*
 * receiveFrame and detect take raw NV21 bytes and the frame size in this stub, whereas Play
 * services vision passes a Frame object to both.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for the Play services vision Detector (play-services-vision), which no package
 * registry serves. Each frame handed to receiveFrame is decoded by the subclass, and every
 * result, empty or not, goes to the processor, as the real detector does for camera frames.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * Decodes one camera frame in a YUV layout whose first width * height bytes are the luminance
     * plane (NV21, the preview format of android.hardware.Camera).
     */
    protected abstract SparseArray<T> detect(byte[] yuv, int width, int height);

    /**
     * Decodes the frame and passes the detections to the processor; frames are dropped while no
     * processor is set.
     */
    public void receiveFrame(byte[] yuv, int width, int height) {
        Processor<T> target;
        synchronized (this) {
            target = processor;
        }
        if (target != null) {
            target.receiveDetections(new Detections<>(detect(yuv, width, height)));
        }
    }

    /**
     * Releases the processor; later frames are dropped.
     */
    public void release() {
        Processor<T> target;
        synchronized (this) {
            target = processor;
            processor = null;
        }
        if (target != null) {
            target.release();
        }
    }

    /**
     * Receives the detections of each frame, on the camera source's worker thread.
     */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * The items found in one frame, keyed by their order of detection.
     */
    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
