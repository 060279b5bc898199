/*
 * Tracks every submitted task in one shared list, and membership in that list decides delivery.
 * Whichever comes first wins: the completion posted to the main thread, or a cancel call. So a
 * result is delivered once, and never after cancellation. The executor itself never interrupts
 * work: cancelling only skips a task that has not started and discards a result that has not yet
 * been delivered. Tasks are found by id plus the identity of their result listener, and progress
 * is posted to the main thread as it is reported.
 */
package com.bellenor.liban.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each task's param.createResult on a background thread (one thread per non-parallel
 * execution settings name, a new thread per parallel task) and delivers the result to the task's
 * result listener on the main thread. A task stays known to the executor until its result is
 * delivered or it is canceled; a canceled task delivers nothing.
 */
public class TaskExecutor implements ITaskExecutor {
    /**
     * Daemon threads, all named "TaskExecutor", so pending or running tasks do not keep the JVM
     * alive.
     */
    private static final ThreadFactory DAEMON_THREADS = r -> {
        Thread t = new Thread(r, "TaskExecutor");
        t.setDaemon(true);
        return t;
    };

    private final ITaskContext context;
    private final Handler handlerUi = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the list itself; a task is in it from executeTask until its
     * result is delivered or it is canceled.
     */
    private final ArrayList<RunningTask> tasks = new ArrayList<>();
    /**
     * One single-thread executor per settings name, created on first use, so tasks sharing a name
     * run one at a time in submission order.
     */
    private final HashMap<String, ExecutorService> serialExecutors = new HashMap<>();
    /**
     * A cached pool reuses an idle thread or starts a new one, so parallel tasks never wait for
     * each other.
     */
    private final ExecutorService parallelExecutor = Executors.newCachedThreadPool(DAEMON_THREADS);

    public TaskExecutor(ITaskContext context) {
        this.context = context;
    }

    @Override
    public void executeTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult,
                            ITaskResultListener resultListener, ITaskProgressListener progressListener) {
        RunningTask task = new RunningTask(id, param, bundle, canCacheReferenceToParamResult, resultListener, progressListener);
        synchronized (tasks) {
            // The task is listed before it is submitted; otherwise a fast run could post its
            // completion before the add, find nothing to remove and drop the result.
            tasks.add(task);
        }
        getExecutorService(param.getExecutionSettings(context)).execute(task);
    }

    /**
     * Synchronized on the executor, separately from the tasks lock; e.g. two settings both named
     * "db" and not parallel share one thread.
     */
    private synchronized ExecutorService getExecutorService(TaskExecutionSettings settings) {
        if (settings.isParallel()) {
            return parallelExecutor;
        }
        ExecutorService es = serialExecutors.get(settings.getName());
        if (es == null) {
            es = Executors.newSingleThreadExecutor(DAEMON_THREADS);
            serialExecutors.put(settings.getName(), es);
        }
        return es;
    }

    @Override
    public boolean containsAnyTaskByResultHandler(ITaskResultListener resultListener) {
        synchronized (tasks) {
            for (RunningTask t : tasks) {
                // Listeners are compared by identity, not equals.
                if (t.resultListener == resultListener) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ITask getTask(String id, ITaskResultListener resultListener) {
        synchronized (tasks) {
            for (RunningTask t : tasks) {
                // The id may be null and is compared with equals; if several tasks match, the
                // earliest submitted one is returned.
                if (t.resultListener == resultListener && EqualsUtils.equalsCheckNull(t.id, id)) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public boolean cancelTask(String id, ITaskResultListener resultListener) {
        synchronized (tasks) {
            // getTask locks the same list again, which is allowed because Java monitors are
            // reentrant.
            RunningTask t = (RunningTask) getTask(id, resultListener);
            if (t == null) {
                return false;
            }
            // Set before removal so a task that has not started returns at once; one already
            // running still finishes createResult, but its posted delivery then finds it gone.
            t.canceled = true;
            return tasks.remove(t);
        }
    }

    @Override
    public int cancelTasksByResultHandler(ITaskResultListener resultListener) {
        int c = 0;
        synchronized (tasks) {
            // Walks backwards so removing by index does not shift elements that have not been
            // checked yet.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).resultListener == resultListener) {
                    tasks.remove(i).canceled = true;
                    c++;
                }
            }
        }
        return c;
    }

    @Override
    public boolean addSkipCount(String id, ITaskResultListener resultListener, int skipCount) {
        RunningTask t = (RunningTask) getTask(id, resultListener);
        if (t == null) {
            return false;
        }
        // Returns false for a task already delivered or canceled; the count is only stored here
        // and read back through getSkipCount.
        t.skipCount += skipCount;
        return true;
    }

    private class RunningTask implements ITask, Runnable {
        private final String id;
        private final ITaskParam param;
        private final Bundle bundle;
        private final boolean canCacheReferenceToParamResult;
        private final ITaskResultListener resultListener;
        private final ITaskProgressListener progressListener;
        /**
         * Volatile fields are written on one thread (main, caller or worker) and read on another.
         */
        private volatile boolean canceled = false;
        private volatile int progress = 0;
        private volatile String progressState = null;
        private volatile int skipCount = 0;
        /**
         * Synchronized because the param's worker thread and other callers may use it at the same
         * time.
         */
        private final Map<String, Object> processObjects = Collections.synchronizedMap(new HashMap<>());

        RunningTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult,
                    ITaskResultListener resultListener, ITaskProgressListener progressListener) {
            this.id = id;
            this.param = param;
            this.bundle = bundle;
            this.canCacheReferenceToParamResult = canCacheReferenceToParamResult;
            this.resultListener = resultListener;
            this.progressListener = progressListener;
        }

        @Override
        public void run() {
            // Skips the work when the task was canceled while waiting in its executor's queue.
            if (canceled) {
                return;
            }
            // Runs on the worker thread; per ITaskParam it reports failures in the result rather
            // than throwing.
            final ITaskResult result = param.createResult(context, this);
            handlerUi.post(() -> {
                boolean removed;
                synchronized (tasks) {
                    // Removal under the lock decides delivery: if a cancel already removed the
                    // task, the result is dropped.
                    removed = tasks.remove(this);
                }
                if (removed) {
                    resultListener.onTaskCompleted(id, result, bundle);
                }
            });
        }

        @Override
        public void onTaskProgress(int progress, String progressState) {
            this.progress = progress;
            this.progressState = progressState;
            // The lambda captures this call's arguments, so each post delivers its own values even
            // if newer progress has arrived; canceled is checked when it runs on the main thread.
            handlerUi.post(() -> {
                if (!canceled && progressListener != null) {
                    progressListener.onTaskProgress(id, param, bundle, progress, progressState);
                }
            });
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public ITaskParam getParam() {
            return param;
        }

        @Override
        public Bundle getBundle() {
            return bundle;
        }

        @Override
        public boolean canCacheReferenceToParamResult() {
            return canCacheReferenceToParamResult;
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public String getProgressState() {
            return progressState;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public int getSkipCount() {
            return skipCount;
        }

        @Override
        public ITaskResultListener getListener() {
            return resultListener;
        }

        @Override
        public Object putProcessObj(String key, Object objToSet) {
            return processObjects.put(key, objToSet);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getProcessObj(String key) {
            // Unchecked cast: asking for the wrong type fails with ClassCastException only where
            // the caller uses the value.
            return (T) processObjects.get(key);
        }
    }
}
