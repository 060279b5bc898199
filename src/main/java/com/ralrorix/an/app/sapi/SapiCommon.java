/*
 * Builds the shared request and response path for the device API. A concrete SapiParam supplies
 * its sub-path and JSON body. createRequest turns these into a JSON request to the default or
 * overridden host and adds app-version metadata. createResult parses the reply into a result whose
 * error comes from the reply's status_code, and an unparseable reply becomes a connection error
 * holding a trimmed copy of the body. SapiAuthParam also puts the auth token in the URL, first has
 * the context send settings when needed, and clears the stored token when the server reports it no
 * longer exists.
 */
package com.ralrorix.an.app.sapi;

import android.net.Uri;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.AppUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.liban.ws.WsBase.IWsParam;
import com.bellenor.liban.ws.WsBase.IWsResult;
import com.bellenor.liban.ws.WsBase.WsParam;
import com.bellenor.liban.ws.WsBase.WsResult;
import com.bellenor.liban.ws.WsUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SapiCommon {

    /**
     * Every SAPI call casts its ITaskContext to this interface without checking, in getClient,
     * createRequest and createResult. A context of another type therefore throws
     * ClassCastException.
     */
    public interface ISapiContext extends ITaskContext {
        boolean getDontCheckCertificates();
        String getOverriddenApiHost();

        ITaskError sendSettingsToServerIfNeeded(ITask owner);

        String getAuthToken();
        void clearAuthToken();

        @Override
        boolean getAppIsInProductionMode();

        JSONObject alterScalarData(JSONObject jsonResult);
    }

    public static abstract class SapiParam extends WsParam implements ISapiParam {

        /**
         * Built lazily once and shared by all SapiParam subclasses; it is only read or assigned
         * while holding the class lock in getClient.
         */
        private static OkHttpClient unsecureClient;

        @Override
        protected OkHttpClient getClient(ITaskContext context, ITask owner, int reuseCallId) {
            // The class lock ensures that only one shared client is created when calls run in
            // parallel.
            synchronized (SapiParam.class) {
                if (((ISapiContext)context).getDontCheckCertificates()) {
                    if (unsecureClient == null) {
                        // This client is used only when the context turns off certificate checks;
                        // otherwise the base class picks the client.
                        unsecureClient = WsUtils.createAllTrustClientBuilder(30000, 30000, 30000).build();
                    }
                    return unsecureClient;
                }
                else {
                    return super.getClient(context, owner, reuseCallId);
                }
            }
        }

        @Override
        public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
            return ISapiParam.TASK_EXECUTION_SETTINGS_SAPI;
        }

        /**
         * Every SAPI call gets 3 retries, whatever the context.
         */
        @Override
        protected int getRetries(ITaskContext context, ITask owner) {
            return 3;
        }

        /**
         * Hook that runs after the path is set and before the URL string is taken. Subclasses may
         * add query parameters here or throw TaskException to stop the request before any network
         * call.
         */
        protected void alterUri(ISapiContext context, ITask owner, Uri.Builder uriBuilder) throws TaskException {
            //do nothing
        }

        protected abstract JSONObject getPostContentParam(ISapiContext context, ITask owner) throws JSONException;

        public abstract String getSubPath();

        /**
         * The steps run in a fixed order: the path is set, then alterUri may append to it, then
         * the body is built. "__meta__" is added last, so it replaces any key of that name a
         * subclass put in the body.
         */
        @Override
        protected Request.Builder createRequest(ITaskContext context, ITask owner) throws TaskException {
            ISapiContext sapiContext = (ISapiContext)context;

            String overriddenApiHost = sapiContext.getOverriddenApiHost();

            // path() replaces any path on the host string, so an overridden host keeps only its
            // scheme and authority. For example, with sub-path "pair" the path becomes
            // api/v4/devices/pair/.
            Uri.Builder uriBuilder = Uri.parse(TextUtils.isEmpty(overriddenApiHost) ? SAPI_HOST : overriddenApiHost)
                    .buildUpon().path("api/v4/devices/" + getSubPath() + "/");

            alterUri(sapiContext, owner, uriBuilder);

            String url = uriBuilder.toString();

            try {
                JSONObject jsonParam = getPostContentParam(sapiContext, owner);

                JSONObject metadata = new JSONObject();
                metadata.put("app_version", "android@" + AppUtils.getAppVersionName());

                jsonParam.put("__meta__", metadata);

                return WsUtils.createRequestAcceptingJsonResponse(url, jsonParam);
            }
            catch (JSONException e) {
                // A JSONException raised while building the body is rethrown unchecked instead of
                // being returned as a task error.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected IWsResult createResult(ITaskContext context, ITask owner, Response response) throws TaskException, IOException {
            // The body is read into a string first so it can still be quoted in the error if JSON
            // parsing fails.
            String responseString = WsUtils.readResponseString(response);

            try {
                JSONObject jsonResult = WsUtils.readResponseJson(responseString);

                return createResult((ISapiContext)context, owner, jsonResult);
            }
            catch (JSONException e) {
                // Bodies over 4096 characters are cut to the first 4096 plus "...". For example, a
                // 5000-character body becomes 4099 characters of debug text.
                String trimmedResStr = responseString.length() > 4096 ? responseString.substring(0, 4096) + "..." : responseString;
                return createErrorResult(context, owner, BaseError.createConnectionUnexpectedRes(TaskErrorDebugInfo.createErr(this, owner, e, "JSONException while parsing response from server:\n\n" + trimmedResStr)));
            }
        }

        public abstract ISapiResult createResult(ISapiContext context, ITask owner, JSONObject jsonResult) throws JSONException;
    }

    /**
     * Base for calls that need the stored auth token. It adds the token to the URL, runs the
     * settings pre-send, and reacts to a token-not-found error.
     */
    public static abstract class SapiAuthParam extends SapiParam {

        @Override
        protected void alterUri(ISapiContext context, ITask owner, Uri.Builder uriBuilder) throws TaskException {
            // TextUtils.isEmpty treats null as empty, so a missing token also fails with a login
            // error before any request is made.
            String authToken = context.getAuthToken();
            if (TextUtils.isEmpty(authToken))
                throw new TaskException(BaseError.createLoginError(TaskErrorDebugInfo.createErr(this, owner, null, "alterUri: authToken is empty")));
            uriBuilder.appendQueryParameter("token", authToken);
        }

        @Override
        public IWsResult createResultUncached(ITaskContext context, ITask owner) throws TaskException {
            ISapiContext sapiContext = (ISapiContext)context;
            // The two settings requests skip the pre-send step, so sending settings never waits on
            // itself. Any other request returns the settings error as its result if that send
            // fails.
            boolean isSetSettingsParam = this instanceof SapiSettings.SapiSetSettingsParam;
            boolean isGetSettingsParam = this instanceof SapiSettings.SapiGetSettingsParam;

            if (!isSetSettingsParam && !isGetSettingsParam) {
                ITaskError sendSettingsError = sapiContext.sendSettingsToServerIfNeeded(owner);
                if (!sendSettingsError.isOk())
                    return createErrorResult(sapiContext, owner, sendSettingsError);
            }

            IWsResult result = super.createResultUncached(sapiContext, owner);

            //clear the auth token if it does not exist anymore
            if (SapiError.isTokenDoesNotExist(result.getError())) {
                sapiContext.clearAuthToken();
            }

            return result;
        }
    }

    /**
     * Base result whose error comes from the reply's status_code; caching is turned off for all
     * SAPI results.
     */
    public static abstract class SapiResult<TSapiParam extends ISapiParam> extends WsResult<TSapiParam> implements ISapiResult {

        public SapiResult(TSapiParam param, ITaskError error) {
            super(param, error);
        }

        /**
         * The super call sets the error before a subclass constructor body runs, so subclasses can
         * check isValidResult there before reading their data fields.
         */
        public SapiResult(TSapiParam param, ISapiContext context, ITask owner, JSONObject jsonResult) throws JSONException {
            super(param, SapiError.create(param, owner, jsonResult));
        }

        @Override
        public boolean isCacheableResult() {
            return false;
        }
    }

    /**
     * Shared constants: the default host, the coin codes, and one execution-settings object
     * returned by every SapiParam.
     */
    public interface ISapiParam extends IWsParam {
        String SAPI_HOST = "https://app.ralrorix.com/";

        String COIN_BTC = "btc";
        String COIN_LTC = "ltc";
        String COIN_XMR = "xmr";
        String COIN_ZEC = "zec";


        @SuppressWarnings("deprecation")
        TaskExecutionSettings TASK_EXECUTION_SETTINGS_SAPI = new TaskExecutionSettings(SapiParam.class.getSimpleName(), false);
    }

    public interface ISapiResult extends IWsResult {
        @Override
        ISapiParam getParam();
    }

    public static class SapiError extends TaskError {
        public static final ApiCreator<SapiError> CREATOR = new ApiCreator<SapiError>() {
            @Override
            public SapiError create(ApiDataInput di) {
                return new SapiError(di);
            }

            @Override
            public SapiError[] newArray(int length) {
                return new SapiError[length];
            }
        };

        public static final int CODE_AUTHENTICATION = 13;
        public static final int CODE_BAD_REQUEST = 18;
        public static final int CODE_TOKEN_DOES_NOT_EXIST = 16;
        public static final int CODE_COIN_TYPE = 45;
        public static final int CODE_DEVICE_PAIR_TOKEN_EXPIRED = 65;
        public static final int CODE_DEVICE_DOES_NOT_EXIST = 66;

        /**
         * A status_code of 0 means success; any other value becomes a SapiError carrying that code
         * and the error_message text. A missing status_code makes getInt throw JSONException,
         * which createResult turns into a connection error.
         */
        public static ITaskError create(ISapiParam param, ITask owner, JSONObject jsonResult) throws JSONException {
            int statusCode = jsonResult.getInt("status_code");
            if (statusCode == 0) {
                return BaseError.createOk(param, owner);
            }
            else {
                String errorMessage = JSONUtils.optStringNotNull(jsonResult, "error_message");
                return new SapiError(TaskErrorDebugInfo.createErr(param, owner), statusCode, errorMessage);
            }
        }

        private final int code;
        private final String message;

        private SapiError(TaskErrorDebugInfo debugInfo, int code, String message) {
            super(debugInfo);
            this.code = code;
            this.message = message;
        }

        /**
         * Fields are read after the base fields and in the same order save writes them. Changing
         * one order without the other corrupts restored errors.
         */
        public SapiError(ApiDataInput di) {
            super(di);
            code = di.readInt();
            message = di.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags) {
            super.save(out, flags);
            out.write(code);
            out.write(message);
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String getMsg(ITaskContext context) {
            return message;
        }


        /**
         * Groups analytics events by numeric code; for example, code 16 yields "SapiError:16".
         */
        @Override
        public String getGoogleAnalyticsId() {
            return "SapiError:" + code;
        }

        /**
         * SapiAuthParam calls this to decide when to clear the stored token; an error of any other
         * type returns false.
         */
        public static boolean isTokenDoesNotExist(ITaskError error) {
            return error instanceof SapiError && ((SapiError) error).code == CODE_TOKEN_DOES_NOT_EXIST;
        }
    }


}
