/*
 * Stands in for the mining pool's device API (see the app's sapi/ classes):
 * a small HTTP server on 127.0.0.1 that issues pairing tokens, pairs devices, keeps each device's
 * settings, computes scalar (dashboard) figures from its own state and the clock, accepts unlink
 * and records notification feedback. Plain JVM (com.sun.net.httpserver), so tests can start it
 * in-process with StubServer.start(port); run standalone with: java ... StubServer [port].
 * Status codes as the app reads them: 0 ok, 16 unknown token, 18 bad request, 65 bad pairing token.
 */
package com.ralrorix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP stub of a pool's device API. Each request goes through handle, which parses the token
 * from the query and a JSON object from the body. It then runs call while holding the server's
 * lock, so pairing tokens, devices, pool rounds and feedback are only changed one request at a
 * time. A device exists only after a pairing token has been consumed by pair, and it lasts until
 * unlink. The scalar figures come from the device's random seed, fixed 15-minute worker slots and
 * each coin's pool rounds, which are advanced lazily up to the current second whenever they are
 * read.
 */
public final class StubServer {
    public static final int OK = 0, TOKEN_DOES_NOT_EXIST = 16, BAD_REQUEST = 18, PAIR_TOKEN_EXPIRED = 65;
    static final long PAIR_TOKEN_TTL_MS = 30 * 60 * 1000L;

    /** One row per coin: key, title, worker H/s, pool H/s, mean round s, block s, block reward, payout threshold, block height on 2024-01-01. */
    private static final Object[][] COINS = {
            {"btc", "Bitcoin", 1.1e14, 4.0e19, 21600, 600, 3.125, 0.01, 823_786L},
            {"ltc", "Litecoin", 9.5e9, 2.0e14, 3600, 150, 6.25, 0.5, 2_600_000L},
            {"xmr", "Monero", 2.0e4, 4.0e8, 1800, 120, 0.6, 0.1, 3_060_000L},
            {"zec", "Zcash", 1.4e5, 2.0e9, 7200, 75, 1.5625, 0.2, 2_360_000L},
    };
    private static final List<String> BOOL_KEYS = Arrays.asList("dashboard_autorefresh", "notify_monitoring", "notify_payouts", "notify_news");
    private static final List<String> STRING_KEYS = Arrays.asList("device_label", "platform", "device_make", "language", "country", "firebase_notification_token");

    private static final class Device {
        final String token;
        final long seed, miningSince; // miningSince: the account mined this long (s) before pairing
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<String> enabledCoins = new ArrayList<>();

        Device(String token, long seed, long pairedAt) { this.token = token; this.seed = seed; this.miningSince = pairedAt - (20 + seed % 200) * 86400; }
    }

    /** A coin's pool rounds: lengths drawn from the round index, advanced lazily against the clock. */
    private static final class Pool {
        long roundStart, index;
        final ArrayDeque<Double> factors = new ArrayDeque<>(); // closed rounds' length over the mean, newest first
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> pairTokens = new HashMap<>(); // token -> expiry (ms)
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Pool> pools = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private int pairedCount;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v4/devices/", this::handle);
        long now = System.currentTimeMillis() / 1000;
        for (int c = 0; c < COINS.length; c++) {
            Pool p = new Pool();
            p.index = 1000;
            p.roundStart = now - (long) (u(c, -1) * roundLength(c, p.index));
            for (long k = p.index - 1; k > p.index - 251; k--) p.factors.addLast(roundFactor(c, k));
            pools.put((String) COINS[c][0], p);
        }
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port (see port()). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** The API host to enter in the app's hidden settings. */
    public String apiHost() { return "http://127.0.0.1:" + port() + "/"; }

    /** Issues a one-time pairing token, valid for 30 minutes, and prints it. */
    public synchronized String newPairToken() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        pairTokens.put(b.toString(), System.currentTimeMillis() + PAIR_TOKEN_TTL_MS);
        System.out.println("[stub] pairing token: " + b + " (valid 30 min)");
        return b.toString();
    }

    /** Issues a pairing token and writes it as a QR code PNG (needs zxing core on the classpath). */
    public String newPairTokenQr(File png) throws Exception {
        String token = newPairToken();
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(token, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        javax.imageio.ImageIO.write(img, "png", png);
        System.out.println("[stub] QR code of " + token + " written to " + png);
        return token;
    }

    /** Notification feedback received so far, e.g. "notification_received id=7 device=Pixel". */
    public synchronized List<String> feedback() { return new ArrayList<>(feedback); }

    /** Tokens of the paired devices. */
    public synchronized List<String> deviceTokens() { return new ArrayList<>(devices.keySet()); }

    private void handle(HttpExchange ex) throws IOException {
        String sub = ex.getRequestURI().getPath().substring("/api/v4/devices/".length()).replaceAll("/+$", "");
        Map<String, Object> reply;
        try {
            if (!ex.getRequestMethod().equals("POST")) throw new ApiError(BAD_REQUEST, "POST expected");
            String token = null, query = ex.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&"))
                if (kv.startsWith("token=")) token = URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8);
            Object body;
            try {
                body = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiError(BAD_REQUEST, e.getMessage());
            }
            if (!(body instanceof Map)) throw new ApiError(BAD_REQUEST, "JSON object expected");
            @SuppressWarnings("unchecked") Map<String, Object> req = (Map<String, Object>) body;
            synchronized (this) {
                reply = envelope(OK, "", call(sub, token, req));
            }
        } catch (ApiError e) {
            reply = envelope(e.code, e.getMessage(), new LinkedHashMap<>());
        } catch (RuntimeException e) {
            reply = envelope(BAD_REQUEST, String.valueOf(e), new LinkedHashMap<>());
        }
        System.out.println("[stub] " + sub + " -> " + reply.get("status_code") + " " + reply.get("error_message"));
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(sub.isEmpty() || sub.contains("/") ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, Object> envelope(int code, String message, Map<String, Object> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status_code", code);
        m.put("error_message", message);
        m.put("data", data);
        return m;
    }

    private static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private Map<String, Object> call(String sub, String token, Map<String, Object> req) {
        Map<String, Object> data = new LinkedHashMap<>();
        switch (sub) {
            case "pair": {
                Object pt = req.get("pair_token");
                Long expiry = pt instanceof String ? pairTokens.get(((String) pt).trim().toUpperCase()) : null;
                if (expiry == null || expiry < System.currentTimeMillis())
                    throw new ApiError(PAIR_TOKEN_EXPIRED, "The pairing token is not valid or has expired.");
                pairTokens.remove(((String) pt).trim().toUpperCase());
                byte[] t = new byte[16];
                random.nextBytes(t);
                StringBuilder hex = new StringBuilder();
                for (byte b : t) hex.append(String.format("%02x", b));
                Device d = new Device(hex.toString(), random.nextInt(1 << 30), System.currentTimeMillis() / 1000);
                Map<String, Object> params = new LinkedHashMap<>(req);
                params.keySet().retainAll(STRING_KEYS.subList(1, STRING_KEYS.size()));
                params.put("app_version_code", req.get("app_version_code"));
                applySettings(d, params);
                Object make = d.settings.get("device_make");
                d.settings.put("device_label", make instanceof String && !((String) make).isEmpty() ? make : "Device " + (pairedCount + 1));
                for (String k : BOOL_KEYS) d.settings.put(k, !k.equals("notify_news"));
                d.enabledCoins.addAll(Arrays.asList("btc", "ltc", "zec"));
                d.settings.put("notify_rewards_btc", true);
                pairedCount++;
                devices.put(d.token, d);
                System.out.println("[stub] paired device '" + d.settings.get("device_label") + "' token " + d.token);
                data.put("token", d.token);
                data.put("device_label", d.settings.get("device_label"));
                return data;
            }
            case "notification_received":
            case "notification_dismissed": {
                Device d = device(req.get("token") instanceof String ? (String) req.get("token") : token);
                String line = sub + " id=" + req.get("notification_id") + " device=" + d.settings.get("device_label");
                feedback.add(line);
                System.out.println("[stub] " + line);
                return data;
            }
            default:
        }
        Device d = device(token);
        switch (sub) {
            case "get_settings": return settings(d);
            case "set_settings": applySettings(d, req); return settings(d);
            case "scalar": return scalar(d, System.currentTimeMillis() / 1000);
            case "unlink":
                devices.remove(d.token);
                System.out.println("[stub] unlinked device '" + d.settings.get("device_label") + "'");
                return data;
            default: throw new ApiError(BAD_REQUEST, "Unknown call: " + sub);
        }
    }

    private Device device(String token) {
        Device d = token == null ? null : devices.get(token);
        if (d == null) throw new ApiError(TOKEN_DOES_NOT_EXIST, "The token does not exist.");
        return d;
    }

    private static int coinIndex(String key) {
        for (int c = 0; c < COINS.length; c++) if (COINS[c][0].equals(key)) return c;
        return -1;
    }

    /** Checks every field first, then stores them all; unknown keys (e.g. __meta__) are ignored. */
    private static void applySettings(Device d, Map<String, Object> req) {
        Map<String, Object> set = new LinkedHashMap<>();
        List<String> coins = null;
        for (Map.Entry<String, Object> e : req.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            boolean bool = BOOL_KEYS.contains(k) || k.startsWith("notify_rewards_") && coinIndex(k.substring(15)) >= 0;
            if (k.equals("enabled_coins")) { // not sent by the app; lets a test or the console pick coins
                Iterable<?> keys = v instanceof Map ? ((Map<?, ?>) v).keySet() : v instanceof List ? (List<?>) v : null;
                if (keys == null) throw new ApiError(BAD_REQUEST, "enabled_coins: object or array expected");
                coins = new ArrayList<>();
                for (Object[] coin : COINS) for (Object c : keys) if (coin[0].equals(c)) coins.add((String) coin[0]);
            } else if (v != null && (bool && !(v instanceof Boolean) || STRING_KEYS.contains(k) && !(v instanceof String)
                    || k.equals("app_version_code") && !(v instanceof Long))) {
                throw new ApiError(BAD_REQUEST, "Wrong type of " + k);
            } else if (v != null && (bool || STRING_KEYS.contains(k) || k.equals("app_version_code"))) {
                set.put(k, v);
            }
        }
        d.settings.putAll(set);
        if (coins != null) { d.enabledCoins.clear(); d.enabledCoins.addAll(coins); }
    }

    private static Map<String, Object> settings(Device d) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : d.settings.entrySet()) if (!e.getKey().startsWith("notify_rewards_")) m.put(e.getKey(), e.getValue());
        Map<String, Object> coins = new LinkedHashMap<>();
        for (String c : d.enabledCoins) {
            coins.put(c, COINS[coinIndex(c)][1]);
            m.put("notify_rewards_" + c, Boolean.TRUE.equals(d.settings.get("notify_rewards_" + c)));
        }
        m.put("enabled_coins", coins);
        return m;
    }

    // ---- figures computed from the device's seed, the pool's rounds and the clock ----

    /** A uniform number in [0, 1) fixed by (a, b) (SplitMix64 mixing). */
    private static double u(long a, long b) {
        long z = a * 0x9E3779B97F4A7C15L + b * 0xBF58476D1CE4E5B9L + 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static double num(int c, int col) { return ((Number) COINS[c][col]).doubleValue(); }

    /** Round k's length over the mean: exponential, kept within 0.2..4. */
    private static double roundFactor(int c, long k) { return Math.max(0.2, Math.min(4, -Math.log(1 - u(c + 100, k)))); }

    private static long roundLength(int c, long k) { return Math.round(num(c, 4) * roundFactor(c, k)); }

    private Pool pool(int c, long now) {
        Pool p = pools.get(COINS[c][0]);
        while (p.roundStart + roundLength(c, p.index) <= now) { // a block was found: the round closes
            p.factors.addFirst(roundFactor(c, p.index));
            if (p.factors.size() > 250) p.factors.removeLast();
            p.roundStart += roundLength(c, p.index++);
        }
        return p;
    }

    private static int workers(Device d, int c) { return 1 + (int) ((d.seed + c) % 4); }

    /** Worker i's state in its 15-minute slot at time t: 0 ok, 1 low, 2 off. */
    private static int workerState(Device d, int c, int i, long t) {
        double r = u(d.seed * 31 + c * 16 + i, t / 900);
        return r < 0.08 ? 2 : r < 0.2 ? 1 : 0;
    }

    private static double workerBase(Device d, int c, int i) { return num(c, 2) * (0.8 + 0.4 * u(d.seed, c * 16 + i)); }

    private static double userHashrate(Device d, int c, long t) {
        double sum = 0;
        for (int i = 0; i < workers(d, c); i++) {
            int s = workerState(d, c, i, t);
            sum += workerBase(d, c, i) * (s == 0 ? 1 + 0.05 * Math.sin(t / 300.0 + i) : s == 1 ? 0.35 : 0);
        }
        return sum;
    }

    private static double averageHashrate(Device d, int c, long from, long to) {
        double sum = 0;
        for (int k = 0; k < 48; k++) sum += userHashrate(d, c, from + (to - from) * k / 48);
        return sum / 48;
    }

    private Map<String, Object> scalar(Device d, long now) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("time", now);
        for (String key : d.enabledCoins) {
            int c = coinIndex(key);
            Pool p = pool(c, now);
            Map<String, Object> m = new LinkedHashMap<>();
            int[] states = new int[3];
            for (int i = 0; i < workers(d, c); i++) states[workerState(d, c, i, now)]++;
            m.put("are_cold_data_old", false);
            m.put("hr_user_scoring", averageHashrate(d, c, now - 1800, now));
            m.put("moni_ok_workers", states[0]);
            m.put("moni_low_workers", states[1]);
            m.put("moni_off_workers", states[2]);
            m.put("last_share_ago", states[2] < workers(d, c) ? (long) (u(d.seed + c, now / 5) * 10) : now % 900);
            m.put("hr_user_5m", averageHashrate(d, c, now - 300, now));
            m.put("hr_user_60m", averageHashrate(d, c, now - 3600, now));
            m.put("hr_user_24h", averageHashrate(d, c, now - 86400, now));

            double base = 0;
            for (int i = 0; i < workers(d, c); i++) base += workerBase(d, c, i);
            double rate = base / num(c, 3) * num(c, 6) / num(c, 4); // coins per second at full hashrate
            double allTime = rate * (now - d.miningSince);
            long today = now - now % 86400;
            Map<String, Object> rewards = new LinkedHashMap<>();
            rewards.put("yesterday", rate * 86400 * averageHashrate(d, c, today - 86400, today) / base);
            rewards.put("all_time_earned", allTime);
            List<Object> accounts = new ArrayList<>();
            double total = 0;
            boolean two = d.seed % 2 == 0;
            for (int a = 0; a < (two ? 2 : 1); a++) {
                double share = two ? (a == 0 ? 0.7 : 0.3) : 1, r = rate * share, balance;
                Map<String, Object> rule = new LinkedHashMap<>();
                Long last;
                if (a == 0) {
                    double threshold = num(c, 7);
                    long paid = (long) (allTime * share / threshold);
                    balance = allTime * share - paid * threshold;
                    last = paid > 0 ? d.miningSince + (long) (paid * threshold / r) : null;
                    rule.put("type", "threshold");
                    rule.put("threshold", threshold);
                } else {
                    ZonedDateTime at = Instant.ofEpochSecond(now).atZone(ZoneOffset.UTC), pay = at.withHour(12).withMinute(0).withSecond(0);
                    int day = 1 + (int) (d.seed % 7);
                    switch (c % 3) {
                        case 0: rule.put("type", "daily"); rule.put("time", "12:00 UTC"); if (pay.isAfter(at)) pay = pay.minusDays(1); break;
                        case 1: rule.put("type", "weekly"); rule.put("day_in_period", day); // 1 = Monday
                            pay = pay.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(day))); if (pay.isAfter(at)) pay = pay.minusWeeks(1); break;
                        default: day = 1 + (int) (d.seed % 28); rule.put("type", "monthly"); rule.put("day_in_period", day);
                            pay = pay.withDayOfMonth(day); if (pay.isAfter(at)) pay = pay.minusMonths(1);
                    }
                    last = pay.toEpochSecond() > d.miningSince ? pay.toEpochSecond() : null;
                    balance = r * (now - (last != null ? last : d.miningSince));
                }
                total += balance;
                Map<String, Object> acc = new LinkedHashMap<>();
                acc.put("id", (int) (d.seed % 90000) * 10 + a);
                acc.put("name", a == 0 ? "main" : "savings");
                acc.put("balance", balance);
                acc.put("payout_rule", rule);
                acc.put("last_payout", last);
                accounts.add(acc);
            }
            rewards.put("total_balance", total);
            rewards.put("unconfirmed", rate * (now - p.roundStart));
            m.put("rewards", rewards);
            m.put("accounts", accounts);

            double poolHr = num(c, 3) * (1 + 0.1 * Math.sin(2 * Math.PI * now / 86400)) + userHashrate(d, c, now);
            m.put("hr_pool_scoring", poolHr);
            m.put("current_round_start", p.roundStart);
            m.put("pool_active_workers", Math.round(poolHr / num(c, 2)));
            m.put("round_probability", 1 - Math.exp(-(now - p.roundStart) / num(c, 4)));
            m.put("current_block", ((Number) COINS[c][8]).longValue() + (now - 1_704_067_200L) / (long) num(c, 5));
            m.put("current_difficulty", (long) (poolHr * 25 * num(c, 5) / (c < 2 ? 4294967296.0 : 1)));
            List<Double> factors = new ArrayList<>(p.factors); // luck: expected / actual time of the last n rounds
            for (int n : new int[]{10, 50, 250}) m.put("luck_b" + n, n / factors.subList(0, n).stream().mapToDouble(x -> x).sum());
            data.put(key, m);
        }
        return data;
    }

    /** java ... StubServer [port]: prints a pairing token; then typed lines: token, qr FILE, devices, feedback, quit. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub] device API at " + s.apiHost() + " (enter it as API host in the app's hidden settings)");
        System.out.println("[stub] commands: token | qr FILE | devices | feedback | quit");
        s.newPairToken();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 2);
            switch (w[0]) {
                case "": break;
                case "token": s.newPairToken(); break;
                case "qr":
                    try { s.newPairTokenQr(new File(w.length > 1 ? w[1] : "pair-token.png")); }
                    catch (Throwable e) { System.out.println("[stub] cannot write QR code: " + e); }
                    break;
                case "devices": synchronized (s) { s.devices.values().forEach(d -> System.out.println("[stub] " + d.token + " " + d.settings)); } break;
                case "feedback": s.feedback().forEach(f -> System.out.println("[stub] " + f)); break;
                case "quit": s.stop(); return;
                default: System.out.println("[stub] commands: token | qr FILE | devices | feedback | quit");
            }
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }
}
