/*
 * Coalesces requests to run one callback on the main thread: schedule posts a single delayed
 * message, and the flag guarded by lock records whether one is pending so it can be cancelled,
 * replaced or run early. The callback itself always runs outside the lock.
 */
package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CallbackScheduler {

    private static final int MESSAGE = 1;

    private boolean callbackScheduled = false;
    private final Runnable callback;
    private final Object lock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            synchronized (lock) {
                callbackScheduled = false;
            }
            callback.run();
        }
    };

    public CallbackScheduler(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Runs on the calling thread, after cancelling any pending delayed run so the callback is not
     * run twice.
     */
    public void runNow() {
        synchronized (lock) {
            if (callbackScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
            }

        }
        callback.run();
    }

    public void runNowIfCallbackScheduled() {
        boolean run = false;
        synchronized (lock) {
            if (callbackScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
                run = true;
            }
        }
        if (run) {
            callback.run();
        }
    }

    public void schedule(long delayMillis, boolean dontCancelIfAlreadyScheduled) {
        synchronized (lock) {
            // With false, a second call restarts the delay: schedule(500, false) at 0 ms and again
            // at 300 ms fires at 800 ms, while with true it still fires at 500 ms.
            if (callbackScheduled && !dontCancelIfAlreadyScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
            }
            if (!callbackScheduled) {
                handler.sendEmptyMessageDelayed(MESSAGE, delayMillis);
                callbackScheduled = true;
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            if (callbackScheduled) {
                handler.removeMessages(MESSAGE);
                callbackScheduled = false;
            }
        }
    }
}
