/*
 * Static helpers that return a SAPI result's param, typed either as a task param or as a
 * web-service param.
 */
package com.ralrorix.an.app.sapi;

import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.ws.WsBase.IWsParam;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiResult;

public final class SapiResultDefaults {

    public static ITaskParam getDefaultParam(ISapiResult result) {
        return result.getParam();
    }

    public static IWsParam getDefaultWsParam(ISapiResult result) {
        return result.getParam();
    }
}
