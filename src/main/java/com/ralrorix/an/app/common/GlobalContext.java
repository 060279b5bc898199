/*
 * Holds the app-wide context object and answers the network layer's questions about tokens, hosts
 * and certificate checks by reading two lazily created stores. init builds the single instance and
 * hands it to the library holder, and get casts that holder's instance back to this class, so init
 * has to run first. Token, host and certificate answers come from CommonDb. Scalar data can be
 * swapped for mock JSON kept in SharedPrefDb. Crash reports go to Crashlytics.
 */
package com.ralrorix.an.app.common;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralrorix.an.app.db.CommonDb;
import com.ralrorix.an.app.db.SharedPrefDb;
import com.ralrorix.an.app.sapi.SapiCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalContext extends GlobalContextLib implements SapiCommon.ISapiContext {

    private static final String TAG = GlobalContext.class.getSimpleName();

    //--------------------------------------------------------------------------
    // Request Codes
    //--------------------------------------------------------------------------
    public static final int RQC_QR_CODE_SCAN = 701;

    //--------------------------------------------------------------------------
    // Notifications - Notification IDs
    //--------------------------------------------------------------------------
    public static final int NOTIFS_MAX_COUNT = 5;

    public static final int NOTIF_ID_ERROR = 100;
    public static final int NOTIF_ID_FIRST = 120;

    //--------------------------------------------------------------------------
    // Access
    //--------------------------------------------------------------------------
    static void init(@NonNull Context ctx) {
        // The constructor is private and init is package-private, so only code in this package can
        // create and register the instance.
        GlobalContextLib.init(new GlobalContext(ctx));
    }

    /**
     * The cast expects the instance registered by init; an instance of another GlobalContextLib
     * subclass would fail the cast.
     */
    public static @NonNull GlobalContext get() { return (GlobalContext)GlobalContextLib.get(); }

    //--------------------------------------------------------------------------
    // Instance constructor
    //--------------------------------------------------------------------------
    private GlobalContext(@NonNull Context appContext) {
        super(appContext);
        // Runs on every construction, before either store exists, so logging is already on when
        // the stores are created.
        LogUtils.setLoggingEnabled(true);
        TaskErrors.TaskErrorDebugInfo.setup(true, true);
    }

    //--------------------------------------------------------------------------
    // DB
    //--------------------------------------------------------------------------
    private CommonDb commonDb = null;
    /**
     * Both stores start null and are built on first use by their getters, which lock this object.
     */
    private SharedPrefDb sharedPrefDb = null;

    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * CommonDb; every later call returns that same object.
     */
    public synchronized @NonNull CommonDb getCommonDb() {
        if (commonDb == null) {
            LogUtils.d(TAG, "Before creating CommonDb");
            commonDb = new CommonDb(this);
            LogUtils.d(TAG, "After creating CommonDb");
        }
        return commonDb;
    }

    /**
     * Uses the same lazy, locked pattern as getCommonDb, so SharedPrefDb is created at most once.
     */
    public synchronized @NonNull SharedPrefDb getSharedPrefDb() {
        if (sharedPrefDb == null) {
            LogUtils.d(TAG, "Before creating SharedPrefDb");
            sharedPrefDb = new SharedPrefDb(this);
            LogUtils.d(TAG, "After creating SharedPrefDb");
        }
        return sharedPrefDb;
    }

    //--------------------------------------------------------------------------
    // Application Backup
    //--------------------------------------------------------------------------
    @Override
    public void requestGoogleBackupIfNeeded(@Nullable String apiToken) { }

    //--------------------------------------------------------------------------
    // Application Crash Reporting Tools
    //--------------------------------------------------------------------------
    @Override
    public void logExceptionToCrashlytics(Exception exception) {
        // Hands the exception to the Crashlytics singleton for recording; nothing is rethrown
        // here.
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    //--------------------------------------------------------------------------
    // Sapi Context
    //--------------------------------------------------------------------------
    @Override
    public synchronized @Nullable String getAuthToken() {
        // Locks the same monitor as getCommonDb; Java locks are reentrant, so the nested
        // synchronized call does not block.
        return getCommonDb().getAuthToken();
    }

    @Override
    public synchronized void clearAuthToken() {
        // The token is cleared by storing a null pair result in CommonDb, the same store that
        // getAuthToken reads from.
        getCommonDb().setPairResult(null);
    }

    /**
     * Unlike the token methods this is not synchronized, but getCommonDb still locks while it
     * fetches the store.
     */
    @Override
    public @Nullable String getOverriddenApiHost() {
        return getCommonDb().getOverriddenApiHost();
    }

    @Override
    public boolean getDontCheckCertificates() {
        return getCommonDb().getDontCheckCertificate();
    }

    @Override
    public @Nullable TaskErrors.ITaskError sendSettingsToServerIfNeeded(@Nullable TaskInterfaces.ITask task) {
        // Delegates to a static helper on CommonDb and passes the possibly null task through
        // unchanged.
        return CommonDb.SendSettingsToServerParam.sendSettingsToServerIfNeeded(task);
    }

    @Override
    public @NonNull JSONObject alterScalarData(@NonNull JSONObject data) {
        // When mock text is stored, it replaces the incoming data entirely and data is ignored;
        // when it is null or empty, data is returned as is.
        String mockData = getSharedPrefDb().getMockScalarData();
        if (!TextUtils.isEmpty(mockData)) {
            // Every "^time^" token becomes the current time in whole seconds; for example,
            // 12345678 ms gives "12345", because the long division drops the remainder.
            mockData = mockData.replace("^time^", String.valueOf(System.currentTimeMillis() / 1000L));

            try {
                return new JSONObject(mockData);
            } catch (JSONException e) {
                // Mock text that is not valid JSON raises NotImplementedException instead of
                // falling back to data.
                throw new Exceptions.NotImplementedException();
            }
        } return data;
    }
}
