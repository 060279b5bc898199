package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.ITaskError;

import java.util.Locale;

public class TaskInterfaces {

    /**
     * Environment that params run their work in; language and country default to the JVM locale.
     */
    public interface ITaskContext {
        Context getAndroidContext();
        boolean getAppIsInProductionMode();

        default String getAppCurrentLangAbbrev() {
            return Locale.getDefault().getLanguage();
        }

        default String getPrimaryCountryAbbrev() {
            return Locale.getDefault().getCountry();
        }
    }

    public interface ITaskParam {
        String getLogTag();
        TaskExecutionSettings getExecutionSettings(ITaskContext context);

        /**
         * Runs the work synchronously on the calling thread; failures come back as an error
         * result, never as an exception.
         */
        ITaskResult createResult(ITaskContext context, ITask owner);
    }

    public interface ITaskResult {
        ITaskParam getParam();
        ITaskError getError();
        boolean isValidResult();
    }

    public interface ITask {
        String getId();
        ITaskParam getParam();
        Bundle getBundle();
        boolean canCacheReferenceToParamResult();
        int getProgress();
        String getProgressState();
        boolean isCanceled();
        int getSkipCount();

        /**
         * Called by the running param from its worker thread.
         */
        void onTaskProgress(int progress, String progressState);
        ITaskResultListener getListener();

        /**
         * Objects that the running param keeps with its task; returns the previous object.
         */
        Object putProcessObj(String key, Object objToSet);
        <T> T getProcessObj(String key);
    }

    public interface ITaskResultListener {
        void onTaskCompleted(String id, ITaskResult result, Bundle bundle);
    }

    public interface ITaskProgressListener {
        void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressState);
    }

    /**
     * Runs tasks off the main thread and calls their listeners back on it. Tasks are identified by
     * their id together with their result listener.
     */
    public interface ITaskExecutor {
        void executeTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult,
                         ITaskResultListener resultListener, ITaskProgressListener progressListener);
        boolean containsAnyTaskByResultHandler(ITaskResultListener resultListener);
        ITask getTask(String id, ITaskResultListener resultListener);
        boolean cancelTask(String id, ITaskResultListener resultListener);
        int cancelTasksByResultHandler(ITaskResultListener resultListener);
        boolean addSkipCount(String id, ITaskResultListener resultListener, int skipCount);
    }
}
