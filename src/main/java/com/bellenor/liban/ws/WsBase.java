/*
 * Runs web service calls as tasks: a WsParam subclass supplies a request builder and a response
 * parser, and createResultUncached builds the request once, sends it through the client from
 * getClient and turns the response into a result. An IOException on an attempt leads to another
 * attempt, with the next attempt index, until getRetries is reached or the owner task is
 * cancelled; createErrorResult then wraps a connection error. A TaskException from either abstract
 * method is not caught and leaves the call. WsResult only carries the param and the error through
 * TaskResult.
 */
package com.bellenor.liban.ws;

import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WsBase {

    public interface IWsParam extends ITaskParam {
    }

    public interface IWsResult extends ITaskResult {
        @Override
        IWsParam getParam();
    }

    /**
     * Param of a web service call: builds the request, sends it with OkHttp (again after an
     * IOException, up to getRetries more times) and turns the response into a result; a call that
     * still fails gives a connection error result.
     */
    public static abstract class WsParam extends TaskParam implements IWsParam {

        /**
         * One client shared by every WsParam that keeps the default getClient, so their calls
         * share its connection pool.
         */
        private static final OkHttpClient defaultClient = new OkHttpClient();

        /**
         * reuseCallId is the attempt index, 0 for the first call and 1 for the first retry, so an
         * override can give each attempt its own client.
         */
        protected OkHttpClient getClient(ITaskContext context, ITask owner, int reuseCallId) {
            return defaultClient;
        }

        /**
         * Extra attempts after the first; with the default 0 a failed call is not repeated, with 2
         * there are up to three attempts.
         */
        protected int getRetries(ITaskContext context, ITask owner) {
            return 0;
        }

        protected abstract Request.Builder createRequest(ITaskContext context, ITask owner) throws TaskException;

        protected abstract IWsResult createResult(ITaskContext context, ITask owner, Response response) throws TaskException, IOException;

        @Override
        public IWsResult createResultUncached(ITaskContext context, ITask owner) throws TaskException {
            // Built once, outside the loop, so every attempt sends the same Request.
            Request request = createRequest(context, owner).build();
            for (int i = 0; ; i++) {
                // try-with-resources closes the Response once createResult returns, so
                // createResult must read the body before it returns; an IOException thrown inside
                // createResult also takes the retry path.
                try (Response response = getClient(context, owner, i).newCall(request).execute()) {
                    return createResult(context, owner, response);
                } catch (IOException e) {
                    // i counts failed attempts from 0: with getRetries 1, the first failure (i=0)
                    // retries and the second (i=1) returns the error; a cancelled owner stops
                    // retrying at once.
                    if (i >= getRetries(context, owner) || owner.isCanceled()) {
                        return createErrorResult(context, owner, BaseError.createConnectionError(TaskErrorDebugInfo.createErr(this, owner, e, "")));
                    }
                }
            }
        }

        @Override
        public abstract IWsResult createErrorResult(ITaskContext context, ITask owner, ITaskError error);
    }

    public static class WsResult<TParam extends IWsParam> extends TaskResult<TParam> implements IWsResult {
        public WsResult(TParam param, ITaskError error) {
            super(param, error);
        }
    }
}
