package com.bellenor.liban;

import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.ralrorix.an.app.db.CommonDb.SendSettingsToServerParam;
import com.ralrorix.an.app.sapi.SapiCommon.SapiError;
import com.ralrorix.an.app.sapi.SapiScalar.SapiScalarData;
import com.ralrorix.an.app.sapi.SapiSettings.SapiGetSettingsParam;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's task executor and its parcel format, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibanRulesTest {

    @SuppressWarnings("unchecked")
    private static <T> T viaParcel(Parcelable o) {
        Parcel p = Parcel.obtain();
        p.writeParcelable(o, 0);
        p.setDataPosition(0);
        return (T) p.readParcelable(LibanRulesTest.class.getClassLoader());
    }

    /** Waits until the worker thread has posted to the main looper, without running the post. */
    private static void waitForPost(ShadowLooper main) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (main.isIdle()) {
            assertTrue("timed out waiting for the result", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void executorDeliversOnMainThreadAndDropsCancelledResult() throws Exception {
        ITaskExecutor executor = GlobalContextLib.get().getTaskExecutor();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        List<String> got = new ArrayList<>();
        ITaskResultListener listener = (id, result, bundle) -> got.add(id + " " + (Looper.myLooper() == Looper.getMainLooper()) + " " + result.isValidResult());

        executor.executeTask("a", new SendSettingsToServerParam(), null, false, listener, null);
        waitForPost(main);
        assertTrue(got.isEmpty());
        main.idle();
        assertEquals(List.of("a true true"), got);

        executor.executeTask("b", new SendSettingsToServerParam(), null, false, listener, null);
        waitForPost(main);
        assertTrue(executor.cancelTask("b", listener));
        main.idle();
        assertEquals(List.of("a true true"), got);
    }

    @Test
    public void parcelsOfEachKindReadBack() throws Exception {
        JSONObject coin = new JSONObject("{\"hr_user_scoring\":1.5,\"moni_ok_workers\":2,\"current_round_start\":100,\"rewards\":{\"total_balance\":2.5},"
                + "\"accounts\":[{\"id\":7,\"name\":\"main\",\"balance\":0.1,\"last_payout\":1500000000,\"payout_rule\":{\"type\":\"threshold\",\"threshold\":0.5}},"
                + "{\"id\":8,\"payout_rule\":{\"type\":\"daily\",\"time\":\"12:00\"}},{\"payout_rule\":{\"type\":\"weekly\",\"day_in_period\":3}},"
                + "{\"payout_rule\":{\"type\":\"monthly\",\"day_in_period\":9}},{\"name\":\"no rule\"}]}");
        SapiScalarData data = new SapiScalarData("btc", new JSONObject().put("time", 200).put("btc", coin), 300000L);
        assertEquals(data, viaParcel(data));

        SapiError sapiError = viaParcel(SapiError.create(new SapiGetSettingsParam(), new TaskSimple(null, "t1"),
                new JSONObject("{\"status_code\":65,\"error_message\":\"Expired\"}")));
        assertEquals(65, sapiError.getCode());
        assertEquals("Expired", sapiError.getMessage());
        assertEquals("t1", sapiError.getDebugInfo().getTaskId());

        BaseError connection = viaParcel(BaseError.createConnectionError(TaskErrorDebugInfo.createErr("tag", "t2", new IOException("refused"), "retried")));
        assertTrue(BaseError.isConnectionError(connection));
        assertEquals("retried", connection.getDebugInfo().getCustomMsg());
        assertTrue(connection.getDebugInfo().getException().contains("refused"));
    }
}
