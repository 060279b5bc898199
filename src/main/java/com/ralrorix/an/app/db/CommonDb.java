/*
 * Keeps a small set of app state in memory and in a file named CommonDb.obj: the auth token, the
 * settings last accepted by the server, a running notification counter, an API host override and a
 * certificate-check flag. Every accessor synchronizes on the instance, which is also the lock
 * handed to the file helper. Each setter schedules an asynchronous rewrite of the whole file only
 * when a value actually changes. The nested task param compares current preferences with the last
 * sent settings and pushes only the changes, then records the new state here on success.
 */
package com.ralrorix.an.app.db;

import android.content.Context;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.FileUtils;
import com.bellenor.liban.utils.FileUtils.FileObjsStaticInfo;
import com.google.common.collect.ImmutableList;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.sapi.SapiCommon.ISapiParam;
import com.ralrorix.an.app.sapi.SapiPair.SapiDeviceParams;
import com.ralrorix.an.app.sapi.SapiPair.SapiPairResult;
import com.ralrorix.an.app.sapi.SapiSettings;
import com.ralrorix.an.app.sapi.SapiSettings.SapiSetSettingsParam;
import com.ralrorix.an.app.sapi.SapiSettings.SapiSetSettingsResult;
import com.ralrorix.an.app.sapi.SapiSettings.SapiSettingsData;

public class CommonDb {

    private final Context context;
    private final GlobalContext gct;

    private final FileObjsStaticInfo info = new FileObjsStaticInfo(getLock(), "CommonDb.obj") {
        @Override
        public void setDefaults() {
            authToken = null;
            lastSentSettings = null;
            totalNotificationsCount = 0;
            overriddenApiHost = "";
            dontCheckCertificate = false;
        }

        @Override
        public void readObjects(ApiDataInput input) {
            authToken = input.readOptString();
            lastSentSettings = input.readOptObject(SapiSettings.SapiSettingsData.CREATOR);
            totalNotificationsCount = input.readInt();
            // Files written by data versions 9 through 15 hold an extra list at this point; it is
            // read only to step past it and is then dropped.
            if (input.getDataAppVersionCode() > 8 && input.getDataAppVersionCode() <= 15)
            {
                input.readImmutableList(SapiSettings.SapiEnabledCoin.CREATOR);
            }
            // Versions up to 17 end before these two fields, so defaults are used. From 18 on they
            // are read in the same order writeObjects writes them.
            if (input.getDataAppVersionCode() <= 17)
            {
                overriddenApiHost = "";
                dontCheckCertificate = false;
            }
            else
            {
                overriddenApiHost = input.readString();
                dontCheckCertificate = input.readBoolean();
            }
        }

        @Override
        public void writeObjects(ApiDataOutput output) {
            // Always writes the newest layout, so the field order here must match the else branch
            // of readObjects, or existing files will no longer load.
            output.writeOpt(authToken);
            output.writeOpt(lastSentSettings, 0);
            output.write(totalNotificationsCount);
            output.write(overriddenApiHost);
            output.write(dontCheckCertificate);
        }
    };

    private String authToken = null;
    private SapiSettingsData lastSentSettings = null;
    private int totalNotificationsCount = 0;

    private String overriddenApiHost = "";
    private boolean dontCheckCertificate = false;

    /**
     * The file is read in the constructor body, after all field initializers have run, so the
     * declared defaults do not overwrite the loaded values.
     */
    public CommonDb(GlobalContext gct) {
        this.gct = gct;
        this.context = gct.getAndroidContext();
        FileUtils.readObjsFromFile(context, info);
    }

    public Object getLock() {
        return this;
    }

    /**
     * The write is not awaited; info was built with getLock(), the same monitor the synchronized
     * methods hold while calling this.
     */
    private void flushAsync() {
        FileUtils.writeObjsToFileAsync(info);
    }

    public synchronized String getAuthToken() {
        return authToken;
    }

    public synchronized SapiSettingsData getLastSentSettings() {
        return lastSentSettings;
    }

    public synchronized String getOverriddenApiHost() {
        return overriddenApiHost;
    }

    public synchronized boolean getDontCheckCertificate() {
        return dontCheckCertificate;
    }

    /**
     * Both branches clear the last sent settings, so after a new pairing the next sync has no
     * baseline and sends the complete settings. A null result also clears the token.
     */
    public synchronized void setPairResult(SapiPairResult pairResult) {
        if (pairResult == null) {
            authToken = null;
            lastSentSettings = null;
        } else {
            authToken = pairResult.getToken();
            lastSentSettings = null; // force resending all settings for the new auth token
        }

        flushAsync();
    }

    public synchronized void setLastSentSettings(SapiSettingsData settings) {
        if (!EqualsUtils.equalsCheckNull(lastSentSettings, settings)) {
            lastSentSettings = settings;
            flushAsync();
        }
    }

    /**
     * Returns the count from before the increment. With 5 stored, it stores 6, schedules a write
     * and returns 5, so a fresh store yields 0, 1, 2 on successive calls.
     */
    public synchronized int getAndIncNotificationsCount() {
        totalNotificationsCount++;
        flushAsync();
        return totalNotificationsCount - 1;
    }

    public synchronized void setOverriddenApiHost(String value) {
        if (!EqualsUtils.equalsCheckNull(overriddenApiHost, value)) {
            overriddenApiHost = value;
            flushAsync();
        }
    }

    public synchronized void setDontCheckCertificate(boolean value) {
        if (dontCheckCertificate != value) {
            dontCheckCertificate = value;
            flushAsync();
        }
    }

    //#region SendSettingsToServer

    public static class SendSettingsToServerResult extends TaskResult<SendSettingsToServerParam> {
        public SendSettingsToServerResult(SendSettingsToServerParam param, ITaskError error) {
            super(param, error);
        }
    }

    public static class SendSettingsToServerParam extends TaskParam {

        @Override
        public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) {
            return ISapiParam.TASK_EXECUTION_SETTINGS_SAPI;
        }

        @Override
        public SendSettingsToServerResult createResultUncached(ITaskContext taskContext,
                ITask task) throws TaskException {
            ITaskError error = sendSettingsToServerIfNeeded(task);
            return new SendSettingsToServerResult(this, error);
        }

        @Override
        public SendSettingsToServerResult createErrorResult(ITaskContext taskContext, ITask task,
                ITaskError error) {
            return new SendSettingsToServerResult(this, error);
        }

        /**
         * Static so it can run without a task. When task is null, the debug info gets an empty tag
         * and id, and a TaskSimple wraps the request.
         */
        public static ITaskError sendSettingsToServerIfNeeded(ITask task) {
            GlobalContext gct = GlobalContext.get();

            // With no auth token nothing is sent and an ok result is returned.
            if (TextUtils.isEmpty(gct.getAuthToken())) {
                // user is not logged in
                return BaseError.createOk(
                        TaskErrors.TaskErrorDebugInfo.createErr(task != null ? task.getParam().getLogTag() : "", task != null ? task.getId() : "", null, ""));
            }

            SharedPrefDb spf = gct.getSharedPrefDb();

            SapiSettingsData lastSentSettings = gct.getCommonDb().getLastSentSettings();
            SapiSettingsData newSettings;

            // Holding the SharedPrefDb lock across all the reads gives one snapshot, because a
            // preference change cannot reload fields between getters. loadNotifyRewardCoins also
            // takes the CommonDb lock inside, so this path locks SharedPrefDb before CommonDb.
            synchronized (spf.getLock()) {
                // Enabled coins are copied from the last sent settings, or an empty list when
                // there are none, so this path never reports them as changed.
                newSettings = new SapiSettingsData(
                        spf.getDashboardAutorefresh(),
                        spf.getNotifWorkerMonitoring(),
                        spf.getNotifPayoutSent(),
                        spf.getNotifNews(),
                        spf.getDeviceLabel(),
                        SapiDeviceParams.createCurrent(gct),
                        lastSentSettings != null ? lastSentSettings.getEnabledCoins() : ImmutableList.of(),
                        gct.getSharedPrefDb().loadNotifyRewardCoins()
                );
            }

            if (EqualsUtils.equalsCheckNull(lastSentSettings, newSettings))
                return BaseError.createOk(TaskErrors.TaskErrorDebugInfo.createOk(task != null ? task.getParam().getLogTag() : "", task != null ? task.getId() : ""));

            // Without a baseline the full settings go out; otherwise only what extractChangesOnly
            // returns for the difference is sent.
            SapiSettingsData settings = lastSentSettings == null ? newSettings : lastSentSettings.extractChangesOnly(newSettings);

            SapiSetSettingsParam param = new SapiSetSettingsParam(settings);
            SapiSetSettingsResult result = (SapiSetSettingsResult) param.createResult(gct, task != null ? task : new TaskSimple(param, null));

            // The full newSettings, not the diff, is stored as the baseline, so the next
            // comparison sees the whole current state. On failure the old baseline stays and the
            // same changes are retried next time.
            if (result.isValidResult()) {
                // save last settings so next time we send only difference
                gct.getCommonDb().setLastSentSettings(newSettings);
            }

            return result.getError();
        }

    }

    //#endregion
}
