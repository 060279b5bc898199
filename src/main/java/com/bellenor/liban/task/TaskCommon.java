/*
 * Building blocks for tasks. TaskParam turns the work of createResultUncached into a result even
 * when it throws, and TaskResult pairs a param with its error and is valid when that error is OK.
 * TaskSimple is a minimal ITask for running a param directly, and TaskExecutionSettings only
 * carries a name and a parallel flag.
 */
package com.bellenor.liban.task;

import android.os.Bundle;

import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.LogUtils;

import java.util.HashMap;

public class TaskCommon {

    /**
     * Tells the executor where a task runs: tasks whose settings share a name and are not parallel
     * run one after another on that name's own thread; parallel ones each get a thread.
     */
    public static class TaskExecutionSettings {
        private final String name;
        private final boolean parallel;

        public TaskExecutionSettings(String name, boolean parallel) {
            this.name = name;
            this.parallel = parallel;
        }

        public String getName() {
            return name;
        }

        public boolean isParallel() {
            return parallel;
        }
    }

    public static abstract class TaskParam implements ITaskParam {

        @Override
        public String getLogTag() {
            // Uses the simple name of the runtime subclass, so each param logs under its own
            // class; an anonymous subclass gets an empty tag.
            return getClass().getSimpleName();
        }

        /**
         * A TaskException becomes the error result of its error; any other runtime exception
         * becomes an unknown error result.
         */
        @Override
        public ITaskResult createResult(ITaskContext context, ITask owner) {
            try {
                return createResultUncached(context, owner);
            } catch (TaskException e) {
                // The error carried by the TaskException is kept as is, and nothing is logged.
                return createErrorResult(context, owner, e.getError());
            } catch (RuntimeException e) {
                LogUtils.e(getLogTag(), "createResultUncached thrown an exception", e);
                // Other runtime exceptions are logged under the param's tag and reported as an
                // unknown error with debug info from the param, owner and exception; a
                // java.lang.Error is not caught.
                return createErrorResult(context, owner, BaseError.createUnknownError(TaskErrorDebugInfo.createErr(this, owner, e, "")));
            }
        }

        public abstract ITaskResult createResultUncached(ITaskContext context, ITask owner) throws TaskException;

        /**
         * Called from the catch blocks of createResult, so an exception it throws is not caught
         * there and reaches the caller.
         */
        public abstract ITaskResult createErrorResult(ITaskContext context, ITask owner, ITaskError error);
    }

    public static class TaskResult<TParam extends ITaskParam> implements ITaskResult {
        private final TParam param;
        private final ITaskError error;

        public TaskResult(TParam param, ITaskError error) {
            this.param = param;
            this.error = error;
        }

        @Override
        public TParam getParam() {
            return param;
        }

        @Override
        public ITaskError getError() {
            return error;
        }

        @Override
        public boolean isValidResult() {
            // The error must be non-null even for a valid result, since isOk is called on it; a
            // null error throws NullPointerException here.
            return error.isOk();
        }

        public boolean isCacheableResult() {
            // Base results report false; a subclass may override it.
            return false;
        }
    }

    /**
     * Task for running a param synchronously outside the executor, e.g. param.createResult(context,
     * new TaskSimple(param, null)); it is never canceled and reports progress to nobody.
     */
    public static class TaskSimple implements ITask {
        private final ITaskParam param;
        private final String id;
        /**
         * Holds per-task scratch values by key; putProcessObj returns the value it replaced, or
         * null.
         */
        private final HashMap<String, Object> processObjects = new HashMap<>();

        public TaskSimple(ITaskParam param, String id) {
            this.param = param;
            this.id = id;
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
            // Callers must accept a null bundle, listener and progress state from this task.
            return null;
        }

        @Override
        public boolean canCacheReferenceToParamResult() {
            return false;
        }

        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public String getProgressState() {
            return null;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public int getSkipCount() {
            return 0;
        }

        @Override
        public void onTaskProgress(int progress, String progressState) {
        }

        @Override
        public ITaskResultListener getListener() {
            return null;
        }

        @Override
        public Object putProcessObj(String key, Object objToSet) {
            return processObjects.put(key, objToSet);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getProcessObj(String key) {
            // The cast is unchecked: a missing key gives null, and a wrong T fails with
            // ClassCastException at the caller's assignment, not here.
            return (T) processObjects.get(key);
        }
    }
}
