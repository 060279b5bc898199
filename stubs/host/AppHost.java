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
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1400dp")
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
    private final Set<SurfaceView> surfaces = new HashSet<>();
    private Application app;
    private long lastFrame = System.currentTimeMillis(), lastMinute = System.currentTimeMillis() / 60000;
    private Bitmap frame;
    private ShadowActivity.PermissionsRequest permissionAsked, permissionShown;

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(Integer.parseInt(System.getProperty("host.port")));
        app = RuntimeEnvironment.getApplication();
        startProcess(app);
        // As on the device, view animations run as the frames are drawn, and end with the view's onAnimationEnd
        ShadowView.setUseRealViewAnimations(true);
        System.out.println("Stub server on http://localhost:" + server.port() + "/  (set it as API host in the hidden settings)");
        System.out.println("Pairing token: " + server.newPairToken());
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump(1);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                advance(); // the device's clock went on while the user was thinking
                switch (w[0]) {
                    case "": break;
                    case "quit": server.stop(); return;
                    case "show": break;
                    case "tap": click(find(rest(w, 1))); break;
                    // Sets the whole text at once, with no key events or input method, unlike
                    // typing on a device.
                    case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
                    case "menu": menu(null); break;
                    case "pick": menu(rest(w, 1)); break;
                    // Calls onBackPressed on the top activity directly, so a dialog that is
                    // showing gets no back press here, whereas on a device back reaches the
                    // dialog's window first and usually closes it.
                    case "back": top().onBackPressed(); break;
                    case "push": push(line.substring(4).trim()); break;
                    case "notifs": notifs(-1, false); break;
                    case "open": notifs(Integer.parseInt(w[1]), true); break;
                    case "dismiss": notifs(Integer.parseInt(w[1]), false); break;
                    case "swipe": swipe(find(w[1]), w.length > 2 ? w[2] : "down"); break;
                    case "allow": case "deny": answerPermission(w[0].equals("allow")); break;
                    case "camera": CameraSource.setImageFile(new File(rest(w, 1))); break;
                    case "qr": System.out.println("Pairing token: " + server.newPairTokenQr(new File(rest(w, 1)))); break;
                    case "token": System.out.println("Pairing token: " + server.newPairToken()); break;
                    case "wait": pump(w.length > 1 ? Double.parseDouble(w[1]) : 3); break;
                    default: help();
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            pump(0.5);
            if (!w[0].equals("help") && !w[0].equals("token") && !w[0].equals("qr")) show();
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
        // The network is always connected and validated here, and it never changes afterwards,
        // unlike a device's.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The providers are created here, after the Application has been created, whereas on a
        // device content providers are created before Application.onCreate runs.
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
        if (pi.providers == null) return;
        for (ProviderInfo p : pi.providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }

    private static void help() {
        System.out.println("show | tap <id or text> | type <id> <text> | swipe <id> down|left|right | menu | pick <menu id or title>\n"
                + "back | allow | deny | push k=v;k=v... | notifs | open <n> | dismiss <n> | qr <image file> | camera <image file>\n"
                + "token | wait [s] | quit");
    }

    private static String rest(String[] w, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(w, from, w.length));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).ctl.get();
    }

    /**
     * Runs the main looper for the given seconds while background work ends, as the device does: its clock follows the
     * real time, each frame draws the windows on screen and creates or destroys their surfaces, a minute tick is
     * broadcast at each new minute, activities are started (those started together in the order the app gave them)
     * and finished, and a permission request is shown for the user to answer.
     */
    private void pump(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            advance();
            if (System.currentTimeMillis() / 60000 != lastMinute) {
                lastMinute = System.currentTimeMillis() / 60000;
                // The minute tick is sent only while pump runs, so none arrives while the host
                // waits for a typed line, whereas a device's system sends it every minute; on a
                // device an app may not send this protected broadcast itself.
                app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (List<Intent> started = new ArrayList<>(); ; started.clear()) {
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
                if (started.isEmpty()) break;
                Collections.reverse(started);
                for (Intent i : started) start(i);
            }
            for (int k = stack.size() - 1; k >= 0; k--) {
                Screen s = stack.get(k);
                if (!s.ctl.get().isFinishing()) continue;
                stack.remove(k);
                boolean wasTop = k == stack.size();
                if (s.started) {
                    if (wasTop) {
                        s.ctl.pause();
                        surfaces(null);
                    }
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
            surfaces(stack.isEmpty() ? null : top());
            if (!stack.isEmpty()) askPermission();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        if (stack.isEmpty()) System.out.println("(no activity left; type quit)");
    }

    /** Moves the looper clock on by the real time that passed, running what falls due, and draws a frame at that time. */
    private void advance() {
        long real = System.currentTimeMillis();
        // The looper clock moves only when this runs, not continuously as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, real - lastFrame)));
        lastFrame = real;
        for (View root : roots()) {
            if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(frame));
        }
    }

    /** Creates the surfaces of the shown SurfaceViews of the given activity's window, and destroys the others. */
    private void surfaces(Activity shown) {
        Set<SurfaceView> now = new HashSet<>();
        if (shown != null && !shown.isFinishing()) collectSurfaces(shown.getWindow().getDecorView(), now);
        for (SurfaceView v : new ArrayList<>(surfaces))
            if (!now.contains(v)) {
                surfaces.remove(v);
                for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) cb.surfaceDestroyed(v.getHolder());
            }
        for (SurfaceView v : now)
            if (surfaces.add(v))
                for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks())) {
                    cb.surfaceCreated(v.getHolder());
                    // Always reports PixelFormat.OPAQUE, whatever format the app set on the
                    // holder, which on a device is the format passed here.
                    cb.surfaceChanged(v.getHolder(), android.graphics.PixelFormat.OPAQUE, v.getWidth(), v.getHeight());
                }
    }

    private static void collectSurfaces(View v, Set<SurfaceView> into) {
        if (!v.isShown() || v.getWidth() <= 0 || v.getHeight() <= 0) return;
        if (v instanceof SurfaceView) into.add((SurfaceView) v);
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collectSurfaces(((ViewGroup) v).getChildAt(k), into);
    }

    /** Shows the top activity's new permission request, which the user answers with allow or deny. */
    private void askPermission() {
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        if (r == null || r == permissionShown) return;
        permissionShown = permissionAsked = r;
        System.out.println("?? " + top().getClass().getSimpleName() + " asks for " + String.join(", ", r.requestedPermissions) + ": type allow or deny");
    }

    private void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest r = permissionAsked;
        if (r == null) { System.out.println("(no permission request)"); return; }
        permissionAsked = null;
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
        top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    /** Drags a finger across the view (down, left or right), as MotionEvents through its window, taking real time. */
    private void swipe(View v, String direction) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        float dx = direction.equals("left") ? -0.8f * v.getWidth() : direction.equals("right") ? 0.8f * v.getWidth() : 0;
        float dy = direction.equals("down") ? 0.6f * v.getHeight() : 0;
        if (dx == 0 && dy == 0) throw new IllegalArgumentException("swipe down, left or right");
        if (dy != 0) y = at[1] + v.getHeight() * 0.2f;
        x -= dx / 2; // from near one edge to near the other, past the half a pager needs to turn the page
        View root = v.getRootView();
        long down = SystemClock.uptimeMillis();
        int steps = 12;
        for (int k = 0; k <= steps + 1; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(k, steps) / (float) steps;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            Thread.sleep(16);
            advance();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent i) {
        // On a device the system shows a permission dialog; here the request is only printed, and
        // it waits for a typed allow or deny.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) return; // shown by askPermission
        if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
            // An implicit intent or one for another app opens nothing here, whereas a device would
            // resolve it to a matching activity, possibly one in this app.
            System.out.println("-> outside intent: " + i.getAction() + " " + i.getData());
            return;
        }
        // Only FLAG_ACTIVITY_CLEAR_TASK is honoured here, even without FLAG_ACTIVITY_NEW_TASK,
        // which a device requires with it; every other intent pushes a new instance whatever its
        // other flags or the activity's launch mode.
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            for (Screen s : stack) s.ctl.get().finish();
        else if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).ctl.pause();
            surfaces(null);
            stack.get(stack.size() - 1).ctl.stop();
        }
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
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && ownedByTop(d)) r.add(d.getWindow().getDecorView());
        return r;
    }

    /** Whether the dialog belongs to the window on top (a dialog of an activity below it is not on screen). */
    private boolean ownedByTop(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return !(c instanceof Activity) || (!stack.isEmpty() && c == top());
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
        String text = v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null ? "page " + shadowOf((WebView) v).getLastLoadedUrl() : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            String checked = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text.isEmpty() ? "" : " \"" + text.replace("\n", "\\n") + "\"") + checked);
            indent += "  ";
        }
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
                if (onScreen(v, ((ViewGroup) v).getChildAt(k))) print(((ViewGroup) v).getChildAt(k), indent);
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
                if (!onScreen(v, ((ViewGroup) v).getChildAt(k))) continue;
                View f = find(((ViewGroup) v).getChildAt(k), key);
                if (f != null) return f;
            }
        return null;
    }

    /** Whether the child lies within its parent's width as scrolled (not a page beside the one on screen). */
    private static boolean onScreen(View parent, View child) {
        return parent.getWidth() == 0 || child.getWidth() == 0 || (child.getRight() > parent.getScrollX() && child.getLeft() < parent.getScrollX() + parent.getWidth());
    }

    /** Taps a view as a finger would: the view or its nearest clickable parent, or the list row that holds it. */
    private void click(View v) {
        // The tap goes through performClick or performItemClick without touch events, so the touch
        // listeners and pressed states that a real finger would trigger do not run.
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
                // The item goes straight to onOptionsItemSelected, skipping the item's own click
                // listener and intent that a device's menu would run first.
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
        // Builds a new service for each push and never destroys it, and calls onMessageReceived on
        // the current thread, whereas Firebase Messaging calls it on a background thread.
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
        Notification notification = all.get(n);
        PendingIntent pi = open ? notification.contentIntent : notification.deleteIntent;
        if (pi != null) pi.send();
        if (!open || (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            android.service.notification.StatusBarNotification[] sbn = nm.getActiveNotifications();
            if (n < sbn.length) nm.cancel(sbn[n].getTag(), sbn[n].getId());
        }
    }
}
