/*
 * Reports to the server that a notification was received or dismissed. The param's type selects
 * the endpoint, the JSON body carries the token and notification id, and the result holds only the
 * status parsed from the reply.
 */
package com.ralrorix.an.app.sapi;

import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiContext;
import com.ralrorix.an.app.sapi.SapiCommon.SapiParam;
import com.ralrorix.an.app.sapi.SapiCommon.SapiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SapiNotifFeedback {
    /**
     * Extends SapiParam rather than SapiAuthParam. The token therefore goes in the JSON body
     * instead of the URL query, and no settings pre-send runs.
     */
    public static class SapiNotifFeedbackParam extends SapiParam {

        public static final int TYPE_RECEIVED = 1;
        public static final int TYPE_DISMISSED = 2;

        public final int type;
        public final String token;
        public final String notificationId;

        public SapiNotifFeedbackParam(int type, String token, String notificationId) {
            this.type = type;
            this.token = token;
            this.notificationId = notificationId;
        }

        /**
         * TYPE_RECEIVED maps to notification_received and TYPE_DISMISSED to
         * notification_dismissed. Any other type throws NotImplementedException when the request
         * is built, not when the param is constructed.
         */
        @Override
        public String getSubPath() {
            switch (type) {
                case TYPE_RECEIVED:
                    return "notification_received";
                case TYPE_DISMISSED:
                    return "notification_dismissed";
                default:
                    throw new NotImplementedException();
            }
        }

        @Override
        protected JSONObject getPostContentParam(ISapiContext context, ITask owner) throws JSONException {
            // org.json's put removes the key when the value is null, so a null token or
            // notification id is left out of the body.
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("token", token);
            jsonParam.put("notification_id", notificationId);
            return jsonParam;
        }

        @Override
        public SapiNotifFeedbackResult createResult(ISapiContext context, ITask owner, JSONObject jsonResult) throws JSONException {
            return new SapiNotifFeedbackResult(this, context, owner, jsonResult);
        }

        @Override
        public SapiNotifFeedbackResult createErrorResult(ITaskContext context, ITask owner, ITaskError error) {
            return new SapiNotifFeedbackResult(this, error);
        }
    }

    /**
     * Has no data fields; callers check only its error.
     */
    public static class SapiNotifFeedbackResult extends SapiResult<SapiNotifFeedbackParam> {

        public SapiNotifFeedbackResult(SapiNotifFeedbackParam param, ITaskError error) {
            super(param, error);
        }

        public SapiNotifFeedbackResult(SapiNotifFeedbackParam param, ISapiContext context, ITask owner, JSONObject jsonResult) throws JSONException {
            super(param, context, owner, jsonResult);
        }
    }
}
