/*
 * Builds the authenticated "unlink" request, whose body holds only the given token. It pairs that
 * request with a result type that adds no fields beyond SapiResult. Both success and error go
 * through the typed factories, so callers always get a SapiUnlinkResult.
 */
package com.ralrorix.an.app.sapi;

import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiContext;
import com.ralrorix.an.app.sapi.SapiCommon.SapiAuthParam;
import com.ralrorix.an.app.sapi.SapiCommon.SapiResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SapiUnlink {

	public static class SapiUnlinkParam extends SapiAuthParam {

		private final String token;

		public SapiUnlinkParam(String token) {
			super();
			this.token = token;
		}

		public String getToken() { return token; }

		/**
		 * Sends a one-key body such as {"token": value}; a null token leaves the key out, because
		 * JSONObject.put removes a key when given null.
		 */
		@Override
		protected JSONObject getPostContentParam(ISapiContext ctx, ITask task) throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("token", token);
			return obj;
		}

		@Override public SapiUnlinkResult createResult(ISapiContext ctx, ITask task, JSONObject result) throws JSONException {
			return new SapiUnlinkResult(this, ctx, task, result);
		}

		@Override public SapiUnlinkResult createErrorResult(ITaskContext ctx, ITask task, ITaskError error) {
			return new SapiUnlinkResult(this, error);
		}

		@Override public String getSubPath() { return "unlink"; }
	}

	public static class SapiUnlinkResult extends SapiResult<SapiUnlinkParam> {
		public SapiUnlinkResult(SapiUnlinkParam param, ITaskError error) { super(param, error); }
		public SapiUnlinkResult(SapiUnlinkParam param, ISapiContext ctx, ITask task, JSONObject obj) throws JSONException { super(param, ctx, task, obj); }
	}

}
