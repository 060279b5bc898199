/*
 * Robolectric tests of the library's task and event machinery as the app's types use it. One test
 * queues progress on a TaskHandler while its owner is hidden and checks the replay on unhide; one
 * checks EventObservable's active tracking and an observer leaving from inside its callback. One
 * runs real tasks through the global executor while driving the main looper by hand, to see
 * delivery and cancellation, and one round-trips app parcelables through a Parcel.
 */
package com.bellenor.liban;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.bellenor.liban.base.CommonClasses.FragmentHideableHelper;
import com.bellenor.liban.base.CommonClasses.ILifecycleOwnerExt;
import com.bellenor.liban.base.EventObservable;
import com.bellenor.liban.base.EventObservable.EventObserver;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskHandler;
import com.bellenor.liban.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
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

/** The library's task executor, task handler, event observable and parcel format, as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibanRulesTest {

    /**
     * Writes the object together with its class name and reads it back, so the test sees what
     * Parcelable reading rebuilds; the cast is unchecked, so a wrong T fails only where the value
     * is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T viaParcel(Parcelable o) {
        Parcel p = Parcel.obtain();
        p.writeParcelable(o, 0);
        // Rewinds to the start; without it the read would begin after the written data.
        p.setDataPosition(0);
        return (T) p.readParcelable(LibanRulesTest.class.getClassLoader());
    }

    /** Waits until the worker thread has posted to the main looper, without running the post. */
    private static void waitForPost(ShadowLooper main) throws InterruptedException {
        // A 20-second ceiling, so a worker that never posts fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        // The looper stays idle until the worker posts; the post itself is left queued so the test
        // chooses when delivery happens.
        while (main.isIdle()) {
            assertTrue("timed out waiting for the result", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A lifecycle owner moved by the test, hideable as a fragment is, that records the progress it gets. */
    private static class Owner implements ILifecycleOwnerExt, ITaskResultListener, ITaskProgressListener {
        /**
         * Moved to RESUMED by the test itself; the TaskHandler watches this lifecycle.
         */
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        /**
         * Wraps a bare Fragment only for its hidden-state tracking, which the test flips with
         * onHiddenChanged.
         */
        final FragmentHideableHelper hideable = new FragmentHideableHelper(new Fragment());
        final List<Integer> progress = new ArrayList<>();
        /**
         * When set, each delivered progress hides the owner again, so a hide happens in the middle
         * of a replay.
         */
        boolean hideOnProgress;

        @Override public Lifecycle getLifecycle() { return lifecycle; }
        @Override public FragmentHideableHelper getHideableHelperIfIsFragment() { return hideable; }
        @Override public void onTaskCompleted(String id, ITaskResult result, Bundle bundle) {}

        @Override
        public void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
            this.progress.add(progress);
            if (hideOnProgress) hideable.onHiddenChanged(true);
        }
    }

    /**
     * Three progress values arrive while the owner is hidden. Unhiding with hideOnProgress set
     * delivers 1 and stops, since the owner hides again inside that callback; unhiding once more
     * delivers 2 and 3. The counter in the override fails the test if the replay loops past 100
     * calls.
     */
    @Test
    public void queuedProgressReplayStopsWhenTheOwnerHidesAgain() {
        Owner owner = new Owner();
        int[] calls = {0};
        TaskHandler handler = new TaskHandler(owner) {
            @Override
            public void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
                assertTrue("progress replayed endlessly", ++calls[0] < 100);
                super.onTaskProgress(id, param, bundle, progress, progressState);
            }
        };
        owner.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        // Runs the lifecycle work queued on the main looper, so the handler has seen RESUMED
        // before the hide.
        shadowOf(Looper.getMainLooper()).idle();
        owner.hideable.onHiddenChanged(true);
        for (int p = 1; p <= 3; p++) handler.onTaskProgress("t", null, null, p, null);

        owner.hideOnProgress = true;
        owner.hideable.onHiddenChanged(false);
        assertEquals(List.of(1), owner.progress);
        owner.hideOnProgress = false;
        owner.hideable.onHiddenChanged(false);
        assertEquals(List.of(1, 2, 3), owner.progress);
    }

    @Test
    public void eventObservableCountsAStartedOwnerAtOnceAndLetsAnObserverLeaveFromItsEvent() {
        Owner owner = new Owner();
        owner.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        List<Boolean> activeChanges = new ArrayList<>();
        EventObservable<String> events = new EventObservable<String>(false) {
            @Override
            protected void onAnyObserverActiveChanged(boolean anyObserverActive) {
                activeChanges.add(anyObserverActive);
            }
        };
        List<String> got = new ArrayList<>();
        events.observe(owner, new EventObserver<String>() {
            @Override
            public void onEventObserved(String data) {
                got.add("once " + data);
                events.removeObserver(this);
            }
        });
        assertTrue(events.isAnyObserverActive());
        assertEquals(List.of(true), activeChanges);

        events.observe(owner, got::add);
        events.publishEvent("a");
        events.publishEvent("b");
        // Drains the main looper so any dispatch queued on it has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("once a", "a", "b"), got);
    }

    @Test
    public void executorDeliversOnMainThreadAndDropsCancelledResult() throws Exception {
        // The executor runs each task off the main thread; waitForPost and main.idle split that
        // into the worker having posted and the result being delivered. So the first check sees
        // nothing yet and the second sees "a true true": id a, delivered on the main looper, with
        // a valid result.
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
        // Cancelled after the worker posted but before the looper runs the post: cancelTask still
        // returns true and the queued result is dropped, so got keeps only the entry for a.
        assertTrue(executor.cancelTask("b", listener));
        main.idle();
        assertEquals(List.of("a true true"), got);
    }

    @Test
    public void parcelsOfEachKindReadBack() throws Exception {
        // The coin JSON holds each payout_rule type, an account with no rule, and accounts missing
        // id or name, so each of these shapes goes through the parcel round trip.
        JSONObject coin = new JSONObject("{\"hr_user_scoring\":1.5,\"moni_ok_workers\":2,\"current_round_start\":100,\"rewards\":{\"total_balance\":2.5},"
                + "\"accounts\":[{\"id\":7,\"name\":\"main\",\"balance\":0.1,\"last_payout\":1500000000,\"payout_rule\":{\"type\":\"threshold\",\"threshold\":0.5}},"
                + "{\"id\":8,\"payout_rule\":{\"type\":\"daily\",\"time\":\"12:00\"}},{\"payout_rule\":{\"type\":\"weekly\",\"day_in_period\":3}},"
                + "{\"payout_rule\":{\"type\":\"monthly\",\"day_in_period\":9}},{\"name\":\"no rule\"}]}");
        // equals compares the whole data, so any field lost in the parcel fails here.
        SapiScalarData data = new SapiScalarData("btc", new JSONObject().put("time", 200).put("btc", coin), 300000L);
        assertEquals(data, viaParcel(data));

        // A SapiError built from a server error JSON; its code, message and the owner task id must
        // come back from the parcel.
        SapiError sapiError = viaParcel(SapiError.create(new SapiGetSettingsParam(), new TaskSimple(null, "t1"),
                new JSONObject("{\"status_code\":65,\"error_message\":\"Expired\"}")));
        assertEquals(65, sapiError.getCode());
        assertEquals("Expired", sapiError.getMessage());
        assertEquals("t1", sapiError.getDebugInfo().getTaskId());

        // A connection error whose tag and task id are given as strings must keep its kind, its
        // custom message and the exception text.
        BaseError connection = viaParcel(BaseError.createConnectionError(TaskErrorDebugInfo.createErr("tag", "t2", new IOException("refused"), "retried")));
        assertTrue(BaseError.isConnectionError(connection));
        assertEquals("retried", connection.getDebugInfo().getCustomMsg());
        assertTrue(connection.getDebugInfo().getException().contains("refused"));
    }
}
