/*
 * Gives each Robolectric test a loopback HTTP server and a freshly started app whose API host
 * points at it. The server records every request under /api/v4/devices/ and answers with the body
 * a test set for that sub-path, or with an empty success envelope. Tests then pair with pairAs,
 * inspect requests, and use waitFor to poll a condition while running the main looper, since
 * results of background work reach the UI through it.
 */
package com.ralrorix.an.app;

import android.app.Application;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;

import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.sapi.SapiPair.SapiDeviceParams;
import com.ralrorix.an.app.sapi.SapiPair.SapiPairParam;
import com.ralrorix.an.app.sapi.SapiPair.SapiPairResult;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import host.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as AppJobsTest does, pointed through its API-host setting at a loopback server whose answer per call a test sets. */
@RunWith(RobolectricTestRunner.class)
public abstract class FakeApiBase {
    protected Application app;
    protected GlobalContext gct;
    protected HttpServer server;
    /**
     * Keyed by sub-path, such as "pair"; concurrent because the server's handler thread reads it
     * while the test thread writes it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Requests received, each as "sub-path body". */
    protected final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the app's process as the device does, with WorkManager anew as in each new app. */
    static Application startApp() throws Exception {
        // Both static WorkManager instances are cleared so that each start in this JVM builds
        // WorkManager again rather than reusing one left by an earlier test.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        AppHost.startProcess(app);
        return app;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the API host is set
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v4/devices/", ex -> {
            // For /api/v4/devices/pair the split gives "", api, v4, devices and pair, so index 4
            // is the sub-path.
            String sub = ex.getRequestURI().getPath().split("/")[4];
            requests.add(sub + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every reply is HTTP 200, so failures show only in the status_code inside the body.
            byte[] out = answers.getOrDefault(sub, ok("{}")).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        // The host override comes after the start, since it is written through the GlobalContext
        // that the started app provides.
        app = startApp();
        gct = GlobalContext.get();
        gct.getCommonDb().setOverriddenApiHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    protected static String ok(String data) {
        // data is inserted unquoted and must itself be JSON: ok("{}") gives
        // {"status_code":0,"error_message":"","data":{}}.
        return "{\"status_code\":0,\"error_message\":\"\",\"data\":" + data + "}";
    }

    protected void answer(String sub, String body) {
        // A later answer for the same sub-path replaces the earlier one for the rest of the test.
        answers.put(sub, body);
    }

    /** Pairs as PairActivity does: the pair call, then the result stored in CommonDb. */
    protected void pairAs(String token) {
        answer("pair", ok("{\"token\":\"" + token + "\",\"device_label\":\"Rig\"}"));
        SapiPairParam p = new SapiPairParam("PAIR1", SapiDeviceParams.createCurrent(gct));
        // createResult makes the call on the test thread, so the result is at hand when it
        // returns.
        SapiPairResult r = (SapiPairResult) p.createResult(gct, new TaskSimple(p, null));
        assertTrue(r.isValidResult());
        gct.getCommonDb().setPairResult(r);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 20 seconds have passed with the condition still false.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the messages waiting on the main looper, which Robolectric leaves queued while
            // the test thread loops here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
