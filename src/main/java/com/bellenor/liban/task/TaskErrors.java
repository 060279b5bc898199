/*
 * Models a task's outcome as a parcelable error object, with BaseError covering both the OK case
 * and the library's generic failure kinds through an int type. Each error carries a
 * TaskErrorDebugInfo snapshot taken when it is built. That snapshot only gets a stack trace and
 * recent log lines once setup has turned them on. Errors are saved field by field, the base
 * class's debug info first and a subclass's own fields after, and are read back in that same
 * order. TaskException wraps an error so work code can throw it, with the error's analytics id as
 * its message.
 */
package com.bellenor.liban.task;

import android.os.Parcelable;
import android.widget.Toast;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class TaskErrors {

    /**
     * Outcome of a task; an OK error means success. Errors are parcelable so they can travel in
     * intents and saved states.
     */
    public interface ITaskError extends Parcelable {
        boolean isOk();
        String getMsg(ITaskContext context);
        String getDecoratedMsg(ITaskContext context);
        TaskErrorDebugInfo getDebugInfo();
        String getGoogleAnalyticsId();
    }

    /**
     * Base for concrete errors: it is not OK unless a subclass overrides isOk, its decorated
     * message is the plain message, and its analytics id comes from the runtime class name.
     */
    public static abstract class TaskError extends ApiParcelable implements ITaskError {
        private final TaskErrorDebugInfo debugInfo;

        public TaskError(TaskErrorDebugInfo debugInfo) {
            this.debugInfo = debugInfo;
        }

        public TaskError(ApiDataInput di) {
            // Reads the debug info first, matching save, which writes it before any subclass
            // fields.
            debugInfo = di.readObject(TaskErrorDebugInfo.CREATOR);
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.write(debugInfo, flags);
        }

        @Override
        public boolean isOk() {
            return false;
        }

        @Override
        public String getDecoratedMsg(ITaskContext context) {
            return getMsg(context);
        }

        @Override
        public TaskErrorDebugInfo getDebugInfo() {
            return debugInfo;
        }

        @Override
        public String getGoogleAnalyticsId() {
            // Simple name of the runtime class, e.g. a subclass named QuotaError reports
            // "QuotaError"; BaseError overrides this to add its type.
            return getClass().getSimpleName();
        }

        /**
         * Shows the decorated message as a long toast; Toast needs a thread with a Looper, usually
         * the main thread.
         */
        public static void showToast(ITaskContext context, ITaskError error) {
            Toast.makeText(context.getAndroidContext(), error.getDecoratedMsg(context), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The library's own error kinds, including the OK "error" of a successful result.
     */
    public static class BaseError extends TaskError {
        /**
         * Rebuilds a BaseError from saved data through the reading constructor.
         */
        public static final ApiCreator<BaseError> CREATOR = new ApiCreator<BaseError>() {
            @Override
            public BaseError create(ApiDataInput di) {
                return new BaseError(di);
            }

            @Override
            public BaseError[] newArray(int length) {
                return new BaseError[length];
            }
        };

        /**
         * Kept in type and saved as a plain int; isOk and getMsg both decide on these values.
         */
        public static final int TYPE_OK = 0;
        public static final int TYPE_CONNECTION = 1;
        public static final int TYPE_CONNECTION_UNEXPECTED_RES = 2;
        public static final int TYPE_LOGIN = 3;
        public static final int TYPE_UNKNOWN = 4;

        private final int type;

        private BaseError(TaskErrorDebugInfo debugInfo, int type) {
            super(debugInfo);
            this.type = type;
        }

        public BaseError(ApiDataInput di) {
            super(di);
            // Read after the superclass constructor has consumed the debug info, mirroring the
            // order in save.
            type = di.readInt();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            out.write(type);
        }

        public static BaseError createOk(TaskErrorDebugInfo debugInfo) {
            return new BaseError(debugInfo, TYPE_OK);
        }

        /**
         * Builds the debug info from the param's log tag and the owning task's id, stamped with
         * the current time.
         */
        public static BaseError createOk(ITaskParam param, ITask owner) {
            return createOk(TaskErrorDebugInfo.createOk(param.getLogTag(), owner.getId()));
        }

        public static BaseError createConnectionError(TaskErrorDebugInfo debugInfo) {
            return new BaseError(debugInfo, TYPE_CONNECTION);
        }

        public static BaseError createConnectionUnexpectedRes(TaskErrorDebugInfo debugInfo) {
            return new BaseError(debugInfo, TYPE_CONNECTION_UNEXPECTED_RES);
        }

        public static BaseError createLoginError(TaskErrorDebugInfo debugInfo) {
            return new BaseError(debugInfo, TYPE_LOGIN);
        }

        public static BaseError createUnknownError(TaskErrorDebugInfo debugInfo) {
            return new BaseError(debugInfo, TYPE_UNKNOWN);
        }

        /**
         * True only for a BaseError of TYPE_CONNECTION; an unexpected-response error, any other
         * type or any other error class gives false.
         */
        public static boolean isConnectionError(ITaskError error) {
            return error instanceof BaseError && ((BaseError) error).type == TYPE_CONNECTION;
        }

        public int getType() {
            return type;
        }

        @Override
        public boolean isOk() {
            return type == TYPE_OK;
        }

        @Override
        public String getMsg(ITaskContext context) {
            switch (type) {
                case TYPE_OK: return "OK";
                case TYPE_CONNECTION: return "Could not connect to the server. Please check your internet connection.";
                case TYPE_CONNECTION_UNEXPECTED_RES: return "The server sent an unexpected response.";
                case TYPE_LOGIN: return "You are not logged in.";
                // Covers TYPE_UNKNOWN and any other int, such as a type value read back from saved
                // data that matches none of the constants.
                default: return "An unexpected error occurred.";
            }
        }

        @Override
        public String getGoogleAnalyticsId() {
            // Includes the numeric type, e.g. a login error reports "BaseError:3", so analytics
            // can tell the kinds apart within this one class.
            return "BaseError:" + type;
        }
    }

    /**
     * What was known when an error (or an OK result) was made: which param and task, when, an
     * optional message, the exception's stack trace and the last log lines (as set by setup).
     */
    public static class TaskErrorDebugInfo extends ApiParcelable {
        public static final ApiCreator<TaskErrorDebugInfo> CREATOR = new ApiCreator<TaskErrorDebugInfo>() {
            @Override
            public TaskErrorDebugInfo create(ApiDataInput di) {
                return new TaskErrorDebugInfo(di);
            }

            @Override
            public TaskErrorDebugInfo[] newArray(int length) {
                return new TaskErrorDebugInfo[length];
            }
        };

        /**
         * Read by createErr each time a debug info is made; both stay false until setup is called,
         * so by default errors carry an empty exception string and no log lines.
         */
        private static boolean withException = false;
        private static boolean withPrevLogEntries = false;

        private final String paramLogTag;
        private final String taskId;
        private final long timestamp;
        private final String customMsg;
        private final String exception;
        private final List<String> prevLogEntries;

        public static void setup(boolean withException, boolean withPrevLogEntries) {
            TaskErrorDebugInfo.withException = withException;
            TaskErrorDebugInfo.withPrevLogEntries = withPrevLogEntries;
        }

        private TaskErrorDebugInfo(String paramLogTag, String taskId, String customMsg, String exception, List<String> prevLogEntries) {
            this.paramLogTag = paramLogTag;
            this.taskId = taskId;
            // Time of creation; a copy read back from saved data keeps the saved time instead of
            // being stamped again.
            this.timestamp = System.currentTimeMillis();
            // A null custom message is stored as an empty string, so objects built here never
            // return null from getCustomMsg.
            this.customMsg = customMsg != null ? customMsg : "";
            this.exception = exception;
            this.prevLogEntries = prevLogEntries;
        }

        public TaskErrorDebugInfo(ApiDataInput di) {
            // Field order here must match save exactly: tag, id, time, message, exception, then a
            // count followed by that many entries.
            paramLogTag = di.readOptString();
            taskId = di.readOptString();
            timestamp = di.readLong();
            customMsg = di.readString();
            exception = di.readString();
            ImmutableList.Builder<String> b = ImmutableList.builder();
            // A count of zero or less gives an empty list; the result is immutable either way.
            for (int i = di.readInt(); i > 0; i--) {
                b.add(di.readString());
            }
            prevLogEntries = b.build();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            out.writeOpt(paramLogTag);
            out.writeOpt(taskId);
            out.write(timestamp);
            out.write(customMsg);
            out.write(exception);
            // The size goes before the entries so the reader knows how many strings follow.
            out.write(prevLogEntries.size());
            for (String entry : prevLogEntries) {
                out.write(entry);
            }
        }

        public static TaskErrorDebugInfo createOk(String paramLogTag, String taskId) {
            // OK info has an empty message, an empty exception and no log lines, whatever the
            // setup flags say.
            return new TaskErrorDebugInfo(paramLogTag, taskId, "", "", ImmutableList.of());
        }

        public static TaskErrorDebugInfo createErr(String paramLogTag, String taskId, Exception e, String customMsg) {
            // The stack trace is recorded only when setup enabled it and an exception is given,
            // else an empty string; log lines are a copy of LogUtils's recent entries at this
            // moment.
            return new TaskErrorDebugInfo(paramLogTag, taskId, customMsg,
                    withException && e != null ? Throwables.getStackTraceAsString(e) : "",
                    withPrevLogEntries ? LogUtils.getPrevLogEntries() : ImmutableList.of());
        }

        public static TaskErrorDebugInfo createErr(ITaskParam param, ITask owner, Exception e, String customMsg) {
            return createErr(param.getLogTag(), owner.getId(), e, customMsg);
        }

        public static TaskErrorDebugInfo createErr(ITaskParam param, ITask owner) {
            // No exception and an empty message, but recent log lines are still collected if setup
            // enabled them.
            return createErr(param, owner, null, "");
        }

        public String getParamLogTag() {
            return paramLogTag;
        }

        public String getTaskId() {
            return taskId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getCustomMsg() {
            return customMsg;
        }

        public String getException() {
            return exception;
        }

        public List<String> getPrevLogEntries() {
            return prevLogEntries;
        }
    }

    /**
     * Carries a task error out of a param's work; TaskParam.createResult turns it into the param's
     * error result.
     */
    public static class TaskException extends Exception {
        private final ITaskError error;

        public TaskException(ITaskError error) {
            // The message is the error's analytics id, e.g. "BaseError:1" for a connection error;
            // a null error throws NullPointerException here.
            super(error.getGoogleAnalyticsId());
            this.error = error;
        }

        public ITaskError getError() {
            return error;
        }
    }
}
