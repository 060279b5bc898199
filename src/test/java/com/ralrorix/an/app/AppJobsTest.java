/*
 * End-to-end Robolectric tests that drive the app's screens, push service and settings against a
 * local StubServer. Each test starts its own server, starts the app and sets the app's API host
 * override to the server, so the app's calls go to the stub. Helpers pair a device through the
 * code dialog, read the next started intent and post JSON straight to the stub to change or read
 * server state outside the app. waitFor polls a condition because the app's calls finish on other
 * threads.
 */
package com.ralrorix.an.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.vision.CameraSource;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrorix.an.app.activity.DashboardActivity;
import com.ralrorix.an.app.activity.ErrorDetailActivity;
import com.ralrorix.an.app.activity.HiddenSettingsActivity;
import com.ralrorix.an.app.activity.InitActivity;
import com.ralrorix.an.app.activity.NotificationActivity;
import com.ralrorix.an.app.activity.PairActivity;
import com.ralrorix.an.app.activity.QRCodeScanActivity;
import com.ralrorix.an.app.activity.SettingsActivity;
import com.ralrorix.an.app.activity.WebViewActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.service.MyFirebaseMessagingService;
import com.ralrorix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.ralrorix.an.app.FakeApiBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the app, each started as a user starts it, against the stub server through the API-host setting. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private StubServer server;
    private Application app;
    private GlobalContext gct;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = FakeApiBase.startApp();
        gct = GlobalContext.get();
        // Set right after startApp, before any screen is built, so the first call already goes to
        // the stub.
        gct.getCommonDb().setOverriddenApiHost(server.apiHost());
    }

    @After
    public void tearDown() {
        // Each test has its own server, so device tokens and feedback from one test do not reach
        // the next.
        server.stop();
    }

    /**
     * Pops the next intent started by that activity; null when none was started, which the
     * hidden-settings test relies on.
     */
    private Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the token into PairActivity's code dialog and waits for the pair call to end. */
    private PairActivity typeToken(String token) throws InterruptedException {
        PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
        pair.findViewById(R.id.btn_enter_code).performClick();
        // Runs the click's queued work so the code dialog exists before latestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(token);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for either outcome: a good token finishes PairActivity, a bad one shows a new
        // error dialog, so the latest dialog no longer being the one typed into marks the failure
        // path.
        waitFor("pair result", () -> pair.isFinishing() || latestDialog() != dialog);
        return pair;
    }

    private String pairDevice() throws InterruptedException {
        // Pairs with a fresh server token; success must start DashboardActivity, and the auth
        // token the app stored is returned.
        PairActivity pair = typeToken(server.newPairToken());
        Intent next = nextStarted(pair);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        return gct.getAuthToken();
    }

    /**
     * A plain HttpURLConnection POST, outside the app's own client, so a test can act on the stub
     * directly; getInputStream throws IOException when the server answers with an error status.
     */
    private static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startWithoutTokenOpensInitWithLogInAndSignUp() {
        // With no auth token stored, create alone makes DashboardActivity finish and start
        // InitActivity.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).create();
        assertTrue(dashboard.get().isFinishing());
        assertEquals(InitActivity.class.getName(), nextStarted(dashboard.get()).getComponent().getClassName());

        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        init.findViewById(R.id.btn_log_in).performClick();
        assertEquals(PairActivity.class.getName(), nextStarted(init).getComponent().getClassName());
        init.findViewById(R.id.btn_sign_up).performClick();
        // Sign up starts a VIEW intent whose data contains signup rather than a screen of the app.
        Intent browser = nextStarted(init);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("signup"));
    }

    @Test
    public void pairByTypedTokenStoresTokenAndLabel() throws Exception {
        String token = pairDevice();
        // The server must hold exactly one device token, the one the app stored.
        assertEquals(server.deviceTokens(), List.of(token));
        assertTrue(gct.getSharedPrefDb().getDeviceLabel().length() > 0);
    }

    @Test
    public void wrongTokenShowsServerErrorWithDetails() throws Exception {
        PairActivity pair = typeToken("WRONG");
        // A rejected token leaves the auth token null or empty.
        assertTrue(gct.getAuthToken() == null || gct.getAuthToken().isEmpty());
        String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("not valid"));

        // The error dialog's negative button starts the details screen; that intent is then built
        // into ErrorDetailActivity to check the same message shows there.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = nextStarted(pair);
        assertEquals(ErrorDetailActivity.class.getName(), details.getComponent().getClassName());
        ErrorDetailActivity detail = Robolectric.buildActivity(ErrorDetailActivity.class, details).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.text)).getText().toString().contains("not valid"));
    }

    @Test
    public void pairByQrCodeReadsTokenFromCameraFrames() throws Exception {
        File png = File.createTempFile("pair", ".png");
        String token = server.newPairTokenQr(png);
        // CameraSource takes its frames from this PNG, so the QR code the server drew reaches the
        // scanner.
        CameraSource.setImageFile(png);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
        pair.findViewById(R.id.btn_scan_qr_code).performClick();
        Intent scanIntent = nextStarted(pair);
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class, scanIntent).setup().get();
        SurfaceView surface = scan.findViewById(R.id.surface_view);
        // Robolectric never creates the surface itself, so its callbacks are called by hand to
        // start the camera.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        waitFor("QR code", scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // Hands the scanner's result back to PairActivity, which then makes the pair call.
        shadowOf(pair).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        waitFor("pairing", pair::isFinishing);
        assertEquals(server.deviceTokens(), List.of(gct.getAuthToken()));
        png.delete();
        assertNotNull(token);
    }

    @Test
    public void dashboardShowsEachEnabledCoinAndLeavesOnTokenGone() throws Exception {
        String token = pairDevice();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ViewPager pager = dashboard.findViewById(R.id.view_pager);
        // Coin data loads off the main thread, so this waits until the pager has pages and the
        // hr_user_scoring text ends in H/s.
        waitFor("coin pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                && pager.findViewById(R.id.txt_hr_user_scoring) != null
                && ((TextView) pager.findViewById(R.id.txt_hr_user_scoring)).getText().toString().endsWith("H/s"));
        assertTrue(((TextView) pager.findViewById(R.id.txt_total_balance)).getText().length() > 0);
        assertNotNull(dashboard.getCurrCoinKeyIfAny());
        // The page shown and the model's selected coin must agree.
        assertEquals(dashboard.getCurrCoinKeyIfAny(), dashboard.getModel().getCurrCoinSelected().getValue());

        // Unlinks the device on the server outside the app; a dashboard opened afterwards must
        // clear the stored token and finish.
        post(server.apiHost() + "api/v4/devices/unlink/?token=" + token, "{}");
        ActivityController<DashboardActivity> again = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor("token cleared", () -> gct.getAuthToken() == null || gct.getAuthToken().isEmpty());
        waitFor("init screen", () -> again.get().isFinishing());
    }

    @Test
    public void settingsLoadFromServerAndSendChanges() throws Exception {
        String token = pairDevice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The progress bar leaving the screen marks the end of the settings load.
        waitFor("settings loaded", () -> settings.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The preference defaults to true here, so reading false shows that loading wrote the
        // server's value into the default preferences.
        assertTrue(!prefs.getBoolean(app.getString(R.string.pref_notif_news_key), true));

        // Changing the preference alone must send it; the test polls the server's get_settings
        // until notify_news is true.
        prefs.edit().putBoolean(app.getString(R.string.pref_notif_news_key), true).apply();
        waitFor("set_settings", () -> {
            try {
                return post(server.apiHost() + "api/v4/devices/get_settings/?token=" + token, "{}").contains("\"notify_news\":true");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void unlinkFromSettingsClearsTokenAndOpensInit() throws Exception {
        pairDevice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("settings loaded", () -> !settings.getTaskHandler().containsAnyTask()); // unlink waits for running calls
        settings.onUnlinkFromAccountClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the unlink dialog; the server must drop the token and the app must clear its
        // own before the screen finishes.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("unlinked", () -> server.deviceTokens().isEmpty() && (gct.getAuthToken() == null || gct.getAuthToken().isEmpty()));
        waitFor("init screen", settings::isFinishing);
    }

    @Test
    public void hiddenSettingsOpenAfterTenTapsAndKeepTheApiHost() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Nine taps on the logo start nothing; the tenth starts HiddenSettingsActivity.
        for (int i = 0; i < 9; i++) init.findViewById(R.id.img_logo).performClick();
        assertNull(nextStarted(init));
        init.findViewById(R.id.img_logo).performClick();
        Intent hidden = nextStarted(init);
        assertEquals(HiddenSettingsActivity.class.getName(), hidden.getComponent().getClassName());

        ActivityController<HiddenSettingsActivity> ctl = Robolectric.buildActivity(HiddenSettingsActivity.class, hidden).setup();
        EditText host = ctl.get().findViewById(R.id.edit_api_host);
        // The field shows the override set in setUp.
        assertEquals(server.apiHost(), host.getText().toString());
        host.setText("http://localhost:1/");
        // The edited host is stored when the screen pauses.
        ctl.pause();
        assertEquals("http://localhost:1/", gct.getOverriddenApiHost());
    }

    @Test
    public void pushShowsNotificationAndFeedbackReachesServer() throws Exception {
        String token = pairDevice();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A data-only message with sp_ keys; the service must show one notification titled from
        // sp_title and report notification_received to the server.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("sp_body", "<b>Payout</b> sent")
                .addData("sp_title", "Payout").addData("sp_notification_id", "42").addData("sp_url", "https://pool.example/n/42").build());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Payout", shadowOf(shown.get(0)).getContentTitle().toString());
        waitFor("received feedback", () -> server.feedback().stream().anyMatch(f -> f.startsWith("notification_received")));

        NotificationActivity page = Robolectric.buildActivity(NotificationActivity.class,
                NotificationActivity.createIntent(app, Uri.parse("https://pool.example/n/42"))).setup().get();
        WebView pageView = page.findViewById(R.id.web_view);
        // An UNKNOWN_TYPE hit result with no extra, followed by a new-window request, must start
        // no other activity.
        shadowOf(pageView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        shadowOf(pageView).getWebChromeClient().onCreateWindow(pageView, false, false, null);
        assertNull(nextStarted(page));

        // The delete receiver is called by hand, as when the notification is deleted, and must
        // send notification_dismissed for id 42 with the paired token.
        new MyFirebaseMessagingService.OnNotificationDeleteReceiver().onReceive(app,
                MyFirebaseMessagingService.OnNotificationDeleteReceiver.createIntent(app, token, "42"));
        waitFor("dismissed feedback", () -> server.feedback().stream().anyMatch(f -> f.startsWith("notification_dismissed")));
    }

    @Test
    public void webViewActivityLoadsTheGivenAddress() {
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(app, "https://pool.example/about", "About")).setup();
        assertEquals("https://pool.example/about", shadowOf((WebView) web.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        // After recreate the new WebView must still hold the given address, read through getUrl.
        web.recreate();
        assertEquals("https://pool.example/about", ((WebView) web.get().findViewById(R.id.web_view)).getUrl());
    }
}
