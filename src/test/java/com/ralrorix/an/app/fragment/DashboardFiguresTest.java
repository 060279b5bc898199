/*
 * Checks the text of payout rules and of the dashboard's hashrate, balance and round-time figures,
 * the latter by opening DashboardActivity against canned settings and scalar replies.
 */
package com.ralrorix.an.app.fragment;

import android.app.Activity;
import android.widget.TextView;

import com.ralrorix.an.app.FakeApiBase;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.DashboardActivity;
import com.ralrorix.an.app.sapi.SapiScalar.SapiPayoutRule;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Texts of the dashboard's figures. */
public class DashboardFiguresTest extends FakeApiBase {

    private String rule(String json) throws Exception {
        // Every rule is rendered for the coin code BTC.
        return SapiPayoutRule.createFromJsonIfCan(new JSONObject(json)).getTextValue(app, "BTC");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertStarts(String prefix, String text) {
        assertTrue(text, text.startsWith(prefix));
    }

    @Test
    public void payoutRuleTextPerKind() throws Exception {
        // The threshold 0.5 is shown with eight decimals.
        assertEquals("Payout at 0.50000000 BTC", rule("{\"type\":\"threshold\",\"threshold\":0.5}"));
        assertEquals("---", rule("{\"type\":\"threshold\"}"));
        assertEquals("Daily payout at 12:00 UTC", rule("{\"type\":\"daily\",\"time\":\"12:00 UTC\"}"));
        // day_in_period 7 is shown as Sunday, and 31 as the 31st.
        assertEquals("Weekly payout on Sunday", rule("{\"type\":\"weekly\",\"day_in_period\":7}"));
        assertEquals("Monthly payout on the 31st", rule("{\"type\":\"monthly\",\"day_in_period\":31}"));
        // An unknown type gives no rule at all.
        assertNull(SapiPayoutRule.createFromJsonIfCan(new JSONObject("{\"type\":\"yearly\"}")));
    }

    @Test
    public void dashboardShowsHashrateUnitsAmountsAndRoundDuration() throws Exception {
        pairAs("T1");
        long now = System.currentTimeMillis() / 1000;
        answer("get_settings", ok("{\"enabled_coins\":{\"btc\":\"Bitcoin\"}}"));
        // The round began 97505 seconds ago: 27 h is 97200 s, leaving 305 s, or 5 min 5 s, so the
        // duration first reads 27:05:05.
        answer("scalar", ok("{\"time\":" + now + ",\"btc\":{\"hr_user_scoring\":1234567,\"hr_user_5m\":0.25,\"hr_user_60m\":0.04,"
                + "\"hr_user_24h\":3e21,\"rewards\":{\"total_balance\":12.3456789,\"yesterday\":123456789.5},"
                + "\"current_round_start\":" + (now - 97505) + "}}"));
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The figures are filled after the background load, so this waits for the scoring text.
        waitFor("figures", () -> d.findViewById(R.id.txt_hr_user_scoring) != null && text(d, R.id.txt_hr_user_scoring).length() > 0);

        // 1234567 H/s is 1.235 MH/s, with three decimals after scaling by a million.
        assertEquals("1.235 MH/s", text(d, R.id.txt_hr_user_scoring));
        assertStarts("250.0 mH/s", text(d, R.id.txt_hr_user_5m));
        // 0.04 gives "---", while 0.25 above gives a milli figure.
        assertStarts("---", text(d, R.id.txt_hr_user_60m));
        // 3e21 H/s is 3000 EH/s, so the scale stops at exa.
        assertStarts("3000.0 EH/s", text(d, R.id.txt_hr_user_24h));
        assertStarts("12.34567890 BTC", text(d, R.id.txt_total_balance));
        // The yesterday amount has three decimals, unlike the eight of the balance above.
        assertStarts("123456789.500 BTC", text(d, R.id.txt_yesterday));
        assertStarts("---", text(d, R.id.txt_all_time));
        // Only the prefix is checked, since the seconds may tick past 27:05:05 while the test
        // waits.
        assertStarts("27:05:0", text(d, R.id.txt_current_round_duration));
    }
}
