/*
 * Runs a WorkManager job whose work is done as tasks, while exposing a lifecycle that observers
 * can follow. startWork creates the future, lets the subclass start tasks or finish at once, then
 * raises the lifecycle to RESUMED. Task results go to the subclass through onTaskCompleted.
 * finishWork records one result, cancels tasks and posts to the main looper, which lowers the
 * lifecycle to DESTROYED and resolves the future. The shared state is result and future; a
 * non-null result marks the work as done.
 */
package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.util.concurrent.ListenableFuture;

// Worker that runs its work as tasks via TaskHandler and completes once finishWork() is called
public abstract class TaskWorker extends ListenableWorker implements CommonClasses.ILifecycleOwnerExt, TaskInterfaces.ITaskResultListener {

    private final String tag = getClass().getSimpleName();

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final TaskHandler taskHandler = new TaskHandler(this);

    /**
     * Created fresh in each startWork; it is resolved with the result on the main thread, or given
     * an exception when a step fails.
     */
    private ResolvableFuture<Result> future;

    /**
     * Stays null until finishWork. Once set, later finishWork calls are ignored and onStopped does
     * nothing.
     */
    private Result result = null;

    /**
     * Needs a connected network. The unique name is the class name plus ":Default" (e.g.
     * "a.Sync:Default"), and REPLACE swaps out any request already queued under that name.
     */
    protected static void enqueueWork(Class<? extends ListenableWorker> clazz) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(clazz)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        WorkManager.getInstance(GlobalContextLib.get().getAndroidContext())
                .beginUniqueWork(clazz.getName() + ":Default", ExistingWorkPolicy.REPLACE, workRequest)
                .enqueue();
    }

    // **********************************************************************************
    // (required PUBLIC CONSTRUCTOR signature)
    public TaskWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        // The superclass gets the application context rather than the one passed in.
        super(context.getApplicationContext(), parameters);
    }
    // **********************************************************************************

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @NonNull
    @Override
    public final ListenableFuture<Result> startWork() {
        // Must exist before the hook runs, because the hook may call finishWork, which can report
        // errors through the future.
        future = ResolvableFuture.create();
        onStartWorkExt();

        // After the hook, either a task is running or finishWork was called; otherwise nothing
        // would ever complete the future.
        if (!taskHandler.containsAnyTask() && result == null) {
            throw new IllegalStateException("Invalid state - no task running and no result set (1)");
        }

        // States are set in order, so observers receive each step up to RESUMED.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);

        return future;
    }

    @Override
    public final void onStopped() {
        super.onStopped();

        // A stop before finishWork ends the work as a failure, which also cancels tasks and winds
        // down the lifecycle.
        if (result == null) {
            finishWork(Result.failure());
        }
    }
    @Override
    public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
        return null;
    }


    // **********************************************************************************
    @Override
    public final void onTaskCompleted(String taskUniqueName, TaskInterfaces.ITaskResult result, Bundle extras) {
        try {
            onTaskCompletedExt(taskUniqueName, result, extras);

            // Applies the startWork rule again: after each completion, the subclass must keep a
            // task running or have finished.
            if (!taskHandler.containsAnyTask() && this.result == null) {
                throw new IllegalStateException("Invalid state - no task running and no result set (2)");
            }
        } catch (Exception e) {
            LogUtils.e(tag, "onTaskCompleted (id: " + taskUniqueName + ") thrown an exception", e);
            // Any exception thrown by the subclass ends the work through the future instead of
            // propagating to the task handler; its tasks and lifecycle end as on a failure.
            finishWork(Result.failure());
            // This runs before the posted message, so the future fails with this exception; the
            // later set(result) does not replace it.
            future.setException(e);
        }
    }
    protected abstract void onTaskCompletedExt(@NonNull String taskUniqueName, @NonNull TaskInterfaces.ITaskResult result, @NonNull Bundle extras);


    protected void executeTask(@NonNull String taskUniqueName, @NonNull TaskInterfaces.ITaskParam param, @NonNull Bundle extras, boolean canCacheReferenceToParamResult) {
        taskHandler.executeTask(taskUniqueName, param, extras, canCacheReferenceToParamResult);
    }
    protected @Nullable Result getOptResult() {
        return result;
    }


    protected void finishWork(@NonNull Result result) {
        try {
            if (result == null)
                throw new IllegalArgumentException();

            // Only the first result counts; this keeps the finishing message from being posted
            // twice.
            if (this.result != null) {
                LogUtils.e(tag, "Called finishWork more than once for a single TaskWorker! Ignoring it...");
                return;
            }

            this.result = result;
            // Cancels tasks at once on the calling thread; the main-thread handler cancels again
            // before it winds down.
            taskHandler.cancelAllTasks();
            handlerUi.sendEmptyMessage(MSG_FINISH_WORK);

        } catch (Exception e) {
            LogUtils.e(tag, "finishWork thrown an exception", e);
            future.setException(e);
        }
    }
    /**
     * Runs on the main thread once the lifecycle is back at CREATED and before it reaches
     * DESTROYED.
     */
    protected void onFinishWorkExt() {
    }

    protected abstract void onStartWorkExt();


    // **********************************************************************************

    private static final int MSG_FINISH_WORK = 1;

    /**
     * Bound to the main looper, so the lifecycle changes and the completion of the future always
     * run on the main thread.
     */
    private final Handler handlerUi = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case MSG_FINISH_WORK:
                        taskHandler.cancelAllTasks();
                        if (result == null) {
                            throw new IllegalStateException();
                        }

                        // finish UI scope
                        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
                        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

                        TaskWorker.this.onFinishWorkExt();

                        // finish worker scope
                        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);

                        // Resolves the future returned by startWork with the stored result.
                        future.set(result);
                        break;
                    default:
                        throw new Exceptions.NotImplementedException();
                }
            } catch (Exception e) {
                LogUtils.e(tag, "handleMessage thrown an exception", e);
                future.setException(e);
            }
        }
    };
}
