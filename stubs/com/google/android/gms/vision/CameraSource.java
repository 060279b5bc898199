/*
 * Stand-in for Google Vision's CameraSource (play-services-vision, not served here). The camera
 * is a device: its frames come from an image file that the user names, with setImageFile(File)
 * or the system property stub.camera.image. Once started, a background thread hands the image to
 * the detector as a frame, and again whenever another file is named or the file changes.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.File;
import java.io.IOException;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private static volatile File imageFile = System.getProperty("stub.camera.image") == null ? null : new File(System.getProperty("stub.camera.image"));

    /** Points the camera at an image file (null: the camera sees nothing). */
    public static void setImageFile(File file) {
        imageFile = file;
    }

    public static File getImageFile() {
        return imageFile;
    }

    private final Detector<?> detector;
    private final int requestedWidth, requestedHeight;
    private volatile Thread frames;
    private Size previewSize;

    private CameraSource(Detector<?> detector, int requestedWidth, int requestedHeight) {
        this.detector = detector;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (frames != null) return this;
        File file = imageFile;
        Frame first = file != null && file.isFile() ? Frame.fromImageFile(file) : null;
        previewSize = first != null ? new Size(first.getWidth(), first.getHeight())
                : requestedWidth > 0 && requestedHeight > 0 ? new Size(requestedWidth, requestedHeight) : new Size(1280, 720);
        frames = new Thread(this::deliverFrames, "CameraSource-frames");
        frames.setDaemon(true);
        frames.start();
        return this;
    }

    private void deliverFrames() {
        String delivered = null;
        while (frames == Thread.currentThread()) {
            File file = imageFile;
            String key = file == null ? null : file.getAbsolutePath() + "@" + file.lastModified();
            if (key != null && !key.equals(delivered)) {
                delivered = key;
                try {
                    detector.receiveFrame(Frame.fromImageFile(file));
                } catch (IOException | RuntimeException e) {
                    Log.w("CameraSource", "no frame from " + file, e);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void stop() {
        frames = null;
    }

    /** Stops the frames and releases the detector. */
    public synchronized void release() {
        stop();
        detector.release();
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width, height;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height);
        }
    }
}
