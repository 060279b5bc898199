/*
 * Caches the user's preference values from the default SharedPreferences in fields and reloads all
 * of them whenever any preference changes. Getters and setters synchronize on the instance, which
 * getLock exposes so callers can read several values as one snapshot. Setters write through to
 * preferences. setSettings merges a received SapiSettingsData into them, and loadNotifyRewardCoins
 * builds the reward-coin list from the settings last sent, as held in CommonDb.
 */
package com.ralrorix.an.app.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.sapi.SapiSettings.SapiNotifyRewardSummaryCoin;
import com.ralrorix.an.app.sapi.SapiSettings.SapiSettingsData;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefDb {

    private final Context context;
    private final GlobalContext gct;

    /**
     * Any key change reloads every cached field, including changes made by this class's own
     * setters. The listener is kept in a field because SharedPreferences holds registered
     * listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            reload();
        }
    };

    private final SharedPreferences pref;
    private final String keyDeviceLabel;
    private final String keyDashboardAutorefresh;
    private final String keyNotifWorkerMonitoring;
    private final String keyNotifReward;
    private final String keyNotifPayoutSent;
    private final String keyNotifNews;
    private final String keyMockScalarData;

    private String deviceLabel;
    private boolean dashboardAutorefresh;
    private boolean notifWorkerMonitoring;
    private boolean notifPayoutSent;
    private boolean notifNews;
    private String mockScalarData;

    public SharedPrefDb(GlobalContext gct) {

        this.gct = gct;
        this.context = gct.getAndroidContext();

        pref = PreferenceManager.getDefaultSharedPreferences(context);

        keyDeviceLabel = context.getString(R.string.pref_device_label_key);
        keyDashboardAutorefresh = context.getString(R.string.pref_dashboard_autorefresh_key);
        keyNotifWorkerMonitoring = context.getString(R.string.pref_notif_worker_key);
        keyNotifReward = context.getString(R.string.pref_notif_reward_summary_key);
        keyNotifPayoutSent = context.getString(R.string.pref_notif_payout_sent_key);
        keyNotifNews = context.getString(R.string.pref_notif_news_key);
        keyMockScalarData = context.getString(R.string.pref_mock_scalar_data_key);

        // The fields are filled before the listener is registered, so the cache is complete before
        // any change callback can arrive.
        reload();

        pref.registerOnSharedPreferenceChangeListener(listener);
    }

    public Object getLock() {
        return this;
    }

    public synchronized String getDeviceLabel() {

        return deviceLabel;
    }

    public synchronized boolean getDashboardAutorefresh() {
        return dashboardAutorefresh;
    }

    public synchronized boolean getNotifWorkerMonitoring() {
        return notifWorkerMonitoring;
    }

    public synchronized boolean getNotifPayoutSent() {
        return notifPayoutSent;
    }

    public synchronized boolean getNotifNews() {
        return notifNews;
    }

    public synchronized String getMockScalarData() {
        return mockScalarData;
    }

    /**
     * Coins come only from the last sent settings, so with none the result is empty. The default
     * set, made of the keys marked true there, is used only when no set is stored. Example: last
     * sent A=true, B=false with no stored set gives A true, B false; a stored set {B} gives A
     * false, B true. A stored key absent from the last sent settings is dropped. The CommonDb lock
     * is taken while this one is held.
     */
    public synchronized ImmutableList<SapiNotifyRewardSummaryCoin> loadNotifyRewardCoins() {
        Set<String> notFoundEnabledCoins = new HashSet<>();

        SapiSettingsData lastSentSettings = gct.getCommonDb().getLastSentSettings();
        if (lastSentSettings != null) {
            for (SapiNotifyRewardSummaryCoin notifyCoin : lastSentSettings.getNotifyRewardsSummaryCoins()) {
                if (notifyCoin.value)
                    notFoundEnabledCoins.add(notifyCoin.key);
            }
        }

        Set<String> enabledCoins = pref.getStringSet(keyNotifReward, notFoundEnabledCoins);
        ImmutableList.Builder<SapiNotifyRewardSummaryCoin> ret = ImmutableList.builder();
        if (lastSentSettings != null) {
            for (SapiNotifyRewardSummaryCoin notifyCoin : lastSentSettings.getNotifyRewardsSummaryCoins()) {
                ret.add(notifyCoin.cloneWtValue(enabledCoins.contains(notifyCoin.key)));
            }
        }

        return ret.build();
    }

    /**
     * The cache is updated first; apply writes asynchronously, and the change listener then
     * reloads all fields.
     */
    public synchronized void setDeviceLabel(String value) {
        if (!EqualsUtils.equalsCheckNull(deviceLabel, value)) {
            deviceLabel = value;
            pref.edit().putString(keyDeviceLabel, deviceLabel).apply();
        }
    }

    /**
     * A null Boolean or an empty device label in settings keeps the local value. A field is
     * written only when it differs, and one apply covers all of them.
     */
    public synchronized void setSettings(SapiSettingsData settings) {
        boolean hasChange = false;
        SharedPreferences.Editor edit = pref.edit();

        if (!TextUtils.isEmpty(settings.getDeviceLabel()) && !EqualsUtils.equalsCheckNull(deviceLabel, settings.getDeviceLabel())) {
            deviceLabel = settings.getDeviceLabel();
            edit.putString(keyDeviceLabel, deviceLabel);
            hasChange = true;
        }
        if (settings.getDashboardAutorefresh() != null && dashboardAutorefresh != settings.getDashboardAutorefresh()) {
            dashboardAutorefresh = settings.getDashboardAutorefresh();
            edit.putBoolean(keyDashboardAutorefresh, dashboardAutorefresh);
            hasChange = true;
        }
        if (settings.getNotifyMonitoring() != null && notifWorkerMonitoring != settings.getNotifyMonitoring()) {
            notifWorkerMonitoring = settings.getNotifyMonitoring();
            edit.putBoolean(keyNotifWorkerMonitoring, notifWorkerMonitoring);
            hasChange = true;
        }

        // Reward coins have no cached field, so the stored set itself is compared, with a missing
        // set counting as empty. The set of keys with true values replaces it when the items
        // differ.
        Set<String> enabledCoins = SapiNotifyRewardSummaryCoin.generateKeySetFromTrueValues(settings.getNotifyRewardsSummaryCoins());
        if (!EqualsUtils.itemsEqual(pref.getStringSet(keyNotifReward, new HashSet<String>()), enabledCoins)) {
            edit.putStringSet(keyNotifReward, enabledCoins);
            hasChange = true;
        }

        if (settings.getNotifyPayouts() != null && notifPayoutSent != settings.getNotifyPayouts()) {
            notifPayoutSent = settings.getNotifyPayouts();
            edit.putBoolean(keyNotifPayoutSent, notifPayoutSent);
            hasChange = true;
        }
        if (settings.getNotifyNews() != null && notifNews != settings.getNotifyNews()) {
            notifNews = settings.getNotifyNews();
            edit.putBoolean(keyNotifNews, notifNews);
            hasChange = true;
        }
        // Skipping apply when nothing differs avoids a write and the reload the listener would
        // trigger.
        if (hasChange)
            edit.apply();
    }

    /**
     * Missing keys fall back to an empty label and empty mock data, and to true for every switch.
     * The reward-coin set is not cached; it is read when needed.
     */
    private synchronized void reload() {
        deviceLabel = pref.getString(keyDeviceLabel, "");
        dashboardAutorefresh = pref.getBoolean(keyDashboardAutorefresh, true);
        notifWorkerMonitoring = pref.getBoolean(keyNotifWorkerMonitoring, true);
        notifPayoutSent = pref.getBoolean(keyNotifPayoutSent, true);
        notifNews = pref.getBoolean(keyNotifNews, true);
        mockScalarData = pref.getString(keyMockScalarData, "");
    }

}
