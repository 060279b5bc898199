// Stand-in for the Android device that hosts the app: runs the app under Robolectric from its launcher activity,
// starts the stub server (stubs/com/ralrorix/stubserver) and lets the user drive the app by typed lines
// (type "help"). It does the host's part only: every screen, call and result is the app's own code.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrorix.an.app.service.MyFirebaseMessagingService;
import com.ralrorix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppHost {
    public static void main(String[] args) {
        System.setProperty("host.port", args.length > 0 ? args[0] : "8765");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(AppHost.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private static class Screen {
        final ActivityController<? extends Activity> ctl;
        final Intent intent;
        final boolean started;
        Screen(ActivityController<? extends Activity> ctl, Intent intent, boolean started) { this.ctl = ctl; this.intent = intent; this.started = started; }
    }

    private final List<Screen> stack = new ArrayList<>();
    private Application app;

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Integer.parseInt(System.getProperty("host.port")));
        app = RuntimeEnvironment.getApplication();
        startProcess(app);
        System.out.println("Stub server on http://localhost:" + server.port() + "/  (set it as API host in the hidden settings)");
        System.out.println("Pairing token: " + server.newPairToken());
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump(1);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "": break;
                    case "quit": server.stop(); return;
                    case "show": break;
                    case "tap": click(find(rest(w, 1))); break;
                    case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                    case "menu": menu(null); break;
                    case "pick": menu(rest(w, 1)); break;
                    case "back": top().onBackPressed(); break;
                    case "push": push(line.substring(4).trim()); break;
                    case "notifs": notifs(-1, false); break;
                    case "open": notifs(Integer.parseInt(w[1]), true); break;
                    case "dismiss": notifs(Integer.parseInt(w[1]), false); break;
                    case "camera": CameraSource.setImageFile(new File(rest(w, 1))); break;
                    case "token": System.out.println("Pairing token: " + server.newPairToken()); break;
                    case "wait": pump(w.length > 1 ? Double.parseDouble(w[1]) : 3); break;
                    default: help();
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            pump(0.5);
            if (!w[0].equals("help") && !w[0].equals("token")) show();
        }
    }

    /**
     * Does what the device does when the app's process starts: names the process after the package, gives it a
     * connected and validated network, and creates the content providers that the manifest declares.
     */
    @SuppressWarnings("unchecked")
    public static void startProcess(Context ctx) throws Exception {
        ShadowApplication.setProcessName(ctx.getPackageName());
        ctx.getApplicationInfo().processName = ctx.getPackageName();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
        if (pi.providers == null) return;
        for (ProviderInfo p : pi.providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }

    private static void help() {
        System.out.println("show | tap <id or text> | type <id> <text> | menu | pick <menu id or title> | back\n"
                + "push k=v;k=v... | notifs | open <n> | dismiss <n> | camera <image file> | token | wait [s] | quit");
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).ctl.get();
    }

    /** Runs the main looper for the given seconds while background work ends, and starts and finishes activities as the system does. */
    private void pump(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) start(i);
            for (int k = stack.size() - 1; k >= 0; k--) {
                Screen s = stack.get(k);
                if (!s.ctl.get().isFinishing()) continue;
                stack.remove(k);
                boolean wasTop = k == stack.size();
                if (s.started) {
                    if (wasTop) s.ctl.pause();
                    s.ctl.stop();
                }
                s.ctl.destroy();
                if (wasTop && !stack.isEmpty()) {
                    Activity below = top();
                    try {
                        shadowOf(below).receiveResult(s.intent, shadowOf(s.ctl.get()).getResultCode(), shadowOf(s.ctl.get()).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code
                    }
                    stack.get(stack.size() - 1).ctl.restart().resume();
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        if (stack.isEmpty()) System.out.println("(no activity left; type quit)");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent i) {
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("-> outside intent: " + i.getAction() + " " + i.getData());
            return;
        }
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            for (Screen s : stack) s.ctl.get().finish();
        else if (!stack.isEmpty()) stack.get(stack.size() - 1).ctl.pause().stop();
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            // An activity that finishes in onCreate is destroyed without being started, as on a device.
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, i).create();
            boolean started = !ctl.get().isFinishing();
            if (started) ctl.start().postCreate(null).resume().visible().windowFocusChanged(true);
            stack.add(new Screen(ctl, i, started));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private List<View> roots() {
        List<View> r = new ArrayList<>();
        if (!stack.isEmpty()) r.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) r.add(d.getWindow().getDecorView());
        return r;
    }

    private void show() {
        if (!stack.isEmpty()) System.out.println("== " + top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
        for (View root : roots()) {
            if (root != roots().get(0)) System.out.println("== dialog");
            print(root, "");
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            String checked = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"") + checked);
            indent += "  ";
        }
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) print(((ViewGroup) v).getChildAt(k), indent);
    }

    private View find(String key) {
        List<View> roots = roots();
        for (int k = roots.size() - 1; k >= 0; k--) {
            View v = find(roots.get(k), key);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (key.equals(idName(v)) || (v instanceof TextView && key.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View f = find(((ViewGroup) v).getChildAt(k), key);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps a view as a finger would: the view or its nearest clickable parent, or the list row that holds it. */
    private void click(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    private void menu(String pick) {
        Menu m = shadowOf(top()).getOptionsMenu();
        if (m == null) { System.out.println("(no menu)"); return; }
        for (int k = 0; k < m.size(); k++) {
            MenuItem it = m.getItem(k);
            String id = it.getItemId() > 0 ? top().getResources().getResourceEntryName(it.getItemId()) : "";
            if (pick == null) System.out.println("menu #" + id + " \"" + it.getTitle() + "\"");
            else if (pick.equals(id) || pick.equals(String.valueOf(it.getTitle()))) {
                top().onOptionsItemSelected(it);
                return;
            }
        }
        if (pick != null && pick.equals("home")) top().onOptionsItemSelected(shadowOf(top()).getOptionsMenu().add(0, android.R.id.home, 0, ""));
    }

    private void push(String data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("host@fcm");
        for (String kv : data.split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) b.addData(kv.substring(0, eq).trim(), kv.substring(eq + 1));
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(b.build());
    }

    private void notifs(int n, boolean open) throws PendingIntent.CanceledException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (n < 0) {
            for (int k = 0; k < all.size(); k++)
                System.out.println(k + ": " + all.get(k).extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + all.get(k).extras.getCharSequence(Notification.EXTRA_TEXT));
            return;
        }
        Notification no = all.get(n);
        PendingIntent pi = open ? no.contentIntent : no.deleteIntent;
        if (pi != null) pi.send();
        if (!open || (no.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            android.service.notification.StatusBarNotification[] sbn = nm.getActiveNotifications();
            if (n < sbn.length) nm.cancel(sbn[n].getTag(), sbn[n].getId());
        }
    }
}
