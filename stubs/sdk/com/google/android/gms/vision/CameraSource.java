/*
 * Imitates the vision CameraSource on android.hardware.Camera. start opens the camera facing the
 * chosen way, picks the supported preview size closest to the requested one, and runs the preview
 * on the holder. Each NV21 frame goes to the detector on a single worker thread; stop and release
 * tear this down.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the Play services vision CameraSource (play-services-vision), which no package
 * registry serves. It runs an android.hardware.Camera preview on the given surface and hands the
 * preview frames (NV21) to the detector on one worker thread; frames that arrive while the
 * detector is still busy are dropped. The open camera is kept in a Camera field, where
 * analytics.TorchController finds it by reflection.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> detector;
    private final int facing;
    private final boolean autoFocus;
    private final int requestedWidth;
    private final int requestedHeight;

    private Camera camera;
    private ExecutorService frameExecutor;
    private final AtomicBoolean detecting = new AtomicBoolean(false);

    private CameraSource(Builder builder) {
        this.detector = builder.detector;
        this.facing = builder.facing;
        this.autoFocus = builder.autoFocus;
        this.requestedWidth = builder.requestedWidth;
        this.requestedHeight = builder.requestedHeight;
    }

    /**
     * Opens the camera facing the chosen way and starts its preview on the surface.
     *
     * @throws IOException when there is no such camera, it cannot be opened, or the surface
     *                     cannot show its preview
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        Camera opened = openCamera();
        try {
            Camera.Parameters params = opened.getParameters();
            Camera.Size size = closestPreviewSize(params.getSupportedPreviewSizes());
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = params.getSupportedFocusModes();
            if (autoFocus && focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            opened.setParameters(params);

            final int width = size.width;
            final int height = size.height;
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            opened.setPreviewCallback((data, cam) -> onPreviewFrame(executor, data, width, height));
            opened.setPreviewDisplay(holder);
            opened.startPreview();
            frameExecutor = executor;
            camera = opened;
        } catch (IOException | RuntimeException e) {
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return this;
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    throw new IOException("Could not open camera " + id, e);
                }
            }
        }
        throw new IOException("Could not find requested camera.");
    }

    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void onPreviewFrame(ExecutorService executor, byte[] data, int width, int height) {
        // A frame that arrives while the detector is still busy is lost for good here. The real
        // CameraSource keeps the newest pending frame and hands it over once the detector is free.
        if (data == null || !detecting.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                detector.receiveFrame(data, width, height);
            } finally {
                detecting.set(false);
            }
        });
    }

    /**
     * Stops the preview and frees the camera; start may be called again afterwards.
     */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        frameExecutor.shutdown();
        frameExecutor = null;
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {

        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private boolean autoFocus = false;
        private int requestedWidth = 1024;
        private int requestedHeight = 768;

        /**
         * The context is ignored and neither argument is checked. The real Builder throws
         * IllegalArgumentException when the context or the detector is null.
         */
        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            this.autoFocus = enabled;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.requestedWidth = width;
            this.requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
