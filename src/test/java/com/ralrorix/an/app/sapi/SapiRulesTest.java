/*
 * Checks how a get_settings reply turns into the task error. A nonzero status_code gives a
 * SapiError with that code and message, and code 16 also clears the token. An unreadable body or a
 * stopped server shows a message on the dashboard, with the token kept.
 */
package com.ralrorix.an.app.sapi;

import android.view.View;
import android.widget.TextView;

import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.ralrorix.an.app.FakeApiBase;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.DashboardActivity;
import com.ralrorix.an.app.sapi.SapiCommon.SapiError;
import com.ralrorix.an.app.sapi.SapiSettings.SapiGetSettingsParam;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How a response becomes the error of a sapi task. */
public class SapiRulesTest extends FakeApiBase {

    private ITaskError getSettingsError() {
        SapiGetSettingsParam p = new SapiGetSettingsParam();
        // Called on the test thread; a success gives an error object whose isOk is true.
        return p.createResult(gct, new TaskSimple(p, null)).getError();
    }

    private String dashboardError() throws InterruptedException {
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The settings call is done once the progress bar stops showing.
        waitFor("settings call", () -> d.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        return ((TextView) d.findViewById(R.id.txt_error)).getText().toString();
    }

    @Test
    public void statusCodeBecomesTheTaskError() {
        pairAs("T1");
        // With no answer set, the envelope with status 0 gives no error.
        assertTrue(getSettingsError().isOk());

        answer("get_settings", "{\"status_code\":45,\"error_message\":\"Coin not enabled\"}");
        ITaskError e = getSettingsError();
        assertEquals(45, ((SapiError) e).getCode());
        assertEquals("Coin not enabled", e.getDecoratedMsg(gct));
        // An ordinary error keeps the stored token.
        assertEquals("T1", gct.getAuthToken());

        answer("get_settings", "{\"status_code\":16,\"error_message\":\"The token does not exist.\"}");
        assertTrue(SapiError.isTokenDoesNotExist(getSettingsError()));
        // The token-not-found error clears the stored token.
        assertNull(gct.getAuthToken());
    }

    @Test
    public void brokenBodyOrNoServerShowsConnectionErrorOnDashboard() throws Exception {
        pairAs("T1");
        answer("get_settings", "<html>502 Bad Gateway</html>");
        assertEquals("The server sent an unexpected response.", dashboardError());

        // With the server stopped, the connection itself fails.
        server.stop(0);
        assertEquals("Could not connect to the server. Please check your internet connection.", dashboardError());
        assertEquals("T1", gct.getAuthToken());
    }
}
