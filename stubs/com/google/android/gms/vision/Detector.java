/*
 * Stand-in for Google Vision's Detector (play-services-vision, not served here): detect() finds
 * items in a frame; receiveFrame() hands them to the processor on the caller's (camera) thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        Processor<T> p;
        synchronized (this) { p = processor; }
        if (p != null) p.receiveDetections(new Detections<>(detect(frame)));
    }

    /** Drops the processor, after releasing it. */
    public void release() {
        Processor<T> p;
        synchronized (this) { p = processor; processor = null; }
        if (p != null) p.release();
    }

    public interface Processor<T> {
        void release();
        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) { this.items = items; }

        public SparseArray<T> getDetectedItems() { return items; }
    }
}
