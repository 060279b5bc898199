/*
 * Checks, through the loopback API, that a get_settings reply becomes SapiSettingsData and shared
 * preferences, that set_settings after an accepted send carries only the changed keys, and that
 * the token, API host, last sent settings and device label are read back by new CommonDb and
 * SharedPrefDb instances.
 */
package com.ralrorix.an.app.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.ralrorix.an.app.FakeApiBase;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.sapi.SapiSettings.SapiGetSettingsParam;
import com.ralrorix.an.app.sapi.SapiSettings.SapiGetSettingsResult;
import com.ralrorix.an.app.sapi.SapiSettings.SapiSettingsData;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings read from the server, sent to it, and kept across a restart of the app. */
public class SettingsRulesTest extends FakeApiBase {

    private static ITaskError send() {
        // Runs the send on the test thread; the tests count requests right after it returns.
        return CommonDb.SendSettingsToServerParam.sendSettingsToServerIfNeeded(null);
    }

    private Set<String> lastSentKeys() throws Exception {
        String last = requests.get(requests.size() - 1);
        assertTrue(last, last.startsWith("set_settings "));
        Set<String> keys = new HashSet<>();
        // 13 is the length of "set_settings ", so the rest is the JSON body whose keys are
        // collected.
        new JSONObject(last.substring(13)).keys().forEachRemaining(keys::add);
        return keys;
    }

    @Test
    public void serverSettingsKeepCoinOrderAndRewardSummariesOfEnabledCoins() {
        pairAs("T1");
        // The coins come in the order zec, eth, btc; reward flags exist for btc, zec and ltc, but
        // ltc is not among the enabled coins.
        answer("get_settings", ok("{\"notify_news\":false,\"enabled_coins\":{\"zec\":\"Zcash\",\"eth\":\"Ether\",\"btc\":\"Bitcoin\"},"
                + "\"notify_rewards_btc\":true,\"notify_rewards_zec\":false,\"notify_rewards_ltc\":true}"));
        SapiGetSettingsParam p = new SapiGetSettingsParam();
        SapiSettingsData s = ((SapiGetSettingsResult) p.createResult(gct, new TaskSimple(p, null))).getData();
        // The reply's order is kept, and the list has no eth entry.
        assertEquals("[zec Zcash, btc Bitcoin]", s.getEnabledCoins().stream().map(c -> c.key + " " + c.name).collect(Collectors.toList()).toString());
        // Summaries are expected only for coins both enabled and flagged, so ltc and eth are
        // absent; the comparison is as a set, so order is not checked.
        assertEquals(Set.of("btc Bitcoin true", "zec Zcash false"),
                s.getNotifyRewardsSummaryCoins().stream().map(c -> c.key + " " + c.name + " " + c.value).collect(Collectors.toSet()));

        gct.getSharedPrefDb().setSettings(s);
        // Only coins whose flag is true land in the preference: btc true and zec false give {btc}.
        assertEquals(Set.of("btc"), PreferenceManager.getDefaultSharedPreferences(app).getStringSet(app.getString(R.string.pref_notif_reward_summary_key), null));
        assertFalse(gct.getSharedPrefDb().getNotifNews());
    }

    @Test
    public void onlyChangedSettingsAreSentAfterAnAcceptedSend() throws Exception {
        pairAs("T1");
        assertTrue(send().isOk());
        // The first send in this test includes these fields; containsAll allows further keys.
        assertTrue(lastSentKeys().containsAll(Set.of("dashboard_autorefresh", "notify_monitoring", "notify_payouts", "notify_news", "device_label", "platform")));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes at once, so the next send sees the change.
        prefs.edit().putBoolean(app.getString(R.string.pref_notif_news_key), false).commit();
        answer("set_settings", "{\"status_code\":18,\"error_message\":\"Bad request\"}");
        // A status_code of 18 fails the send, and the changed key is sent again on the next try.
        assertFalse(send().isOk());
        int calls = requests.size();
        answer("set_settings", ok("{}"));
        assertTrue(send().isOk());
        // Exactly one request for the accepted send, carrying only the changed key and __meta__.
        assertEquals(calls + 1, requests.size());
        assertEquals(Set.of("notify_news", "__meta__"), lastSentKeys());

        // With nothing changed since the accepted send, it succeeds without any request.
        assertTrue(send().isOk());
        assertEquals(calls + 1, requests.size());
    }

    @Test
    public void storedValuesAreReadBackByARestartedApp() throws Exception {
        pairAs("T1");
        gct.getSharedPrefDb().setDeviceLabel("Rig 7");
        assertTrue(send().isOk());
        // The stored settings may be written after send returns, so this polls a fresh CommonDb
        // until it reads them.
        waitFor("CommonDb file", () -> new CommonDb(gct).getLastSentSettings() != null);

        // A new CommonDb reads only what was stored, as the app would after a restart.
        CommonDb restarted = new CommonDb(gct);
        assertEquals("T1", restarted.getAuthToken());
        assertEquals(gct.getOverriddenApiHost(), restarted.getOverriddenApiHost());
        assertEquals(gct.getCommonDb().getLastSentSettings(), restarted.getLastSentSettings());
        assertEquals("Rig 7", new SharedPrefDb(gct).getDeviceLabel());
    }
}
