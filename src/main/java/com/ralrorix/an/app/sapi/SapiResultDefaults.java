package com.ralrorix.an.app.sapi;

import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.ws.WsBase.IWsParam;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiResult;

public final class SapiResultDefaults {

    public static ITaskParam getDefaultParam(ISapiResult _this) {
        return _this.getParam();
    }

    public static IWsParam getDefaultParam2(ISapiResult _this) {
        return _this.getParam();
    }
}
