/*
 * Keeps this device registered with the community server for private-message push and shows the
 * notifications that arrive. setEnabled stores the switch and then calls sync or revoke. sync gets
 * the messaging token, then on a single worker thread makes a GET handshake with the WebView
 * cookie to obtain a CSRF value, and POSTs a register request with a generated device id and
 * secret; the user id it returns becomes bound_user. receive notifies only for data messages aimed
 * at bound_user whose event id has not been seen yet. State is shared through one preferences file
 * and the static syncing/lastSync guard, which is only touched under the class lock.
 */
package de.minedex.community;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registers this device for push notifications about private messages once the
 * member has enabled the feature, and shows the incoming notifications.
 */
public final class NativePush {
    private static final String BASE = "https://www.community.example/";
    private static final String CHANNEL = "private_messages";
    /**
     * A single thread runs every network call in submission order, so an unregister queued by
     * revoke runs after any register already queued.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while a token fetch or registration is in flight; every path that ends a sync resets it
     * under the class lock.
     */
    private static boolean syncing = false;
    /**
     * Start time of the last accepted sync, used for the 20-second throttle of non-forced calls.
     */
    private static long lastSync = 0;

    /**
     * When true, receive still records the event as seen but posts no notification.
     */
    public static volatile boolean foreground = false;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("vd_push", Context.MODE_PRIVATE);
    }

    /**
     * Each random byte becomes two lowercase hex digits, so random(16) gives 32 characters and
     * random(32) gives 64.
     */
    private static String random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Generates the value only when none is stored, then reuses it, so the device id and secret
     * stay the same across registrations. Being synchronized keeps two threads from storing two
     * different values for one key.
     */
    public static synchronized String value(Context c, String key, int length) {
        String value = prefs(c).getString(key, "");
        if (value.isEmpty()) {
            value = random(length);
            prefs(c).edit().putString(key, value).apply();
        }
        return value;
    }

    public static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", false); }

    public static String state(Context c) {
        return prefs(c).getString("status", "Noch nicht verbunden.");
    }

    /**
     * A failure to toggle messaging auto-init is ignored, so the stored switch and the sync or
     * revoke still take effect.
     */
    public static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("enabled", on).apply();
        try { FirebaseMessaging.getInstance().setAutoInitEnabled(on); } catch (Exception ignored) {}
        if (on) sync(c, true); else revoke(c);
    }

    private static boolean permission(Context c) {
        // Before API 33 there is no runtime notification permission, so only the app-level
        // notification switch is checked there.
        return (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    public static void channels(Context c) {
        // sync and receive call this every time; creating a channel that already exists with the
        // same ID is allowed.
        NotificationChannel messages = new NotificationChannel(CHANNEL, "Private Nachrichten", NotificationManager.IMPORTANCE_DEFAULT);
        messages.setDescription("Neue private Nachrichten auf Kiezportal");
        messages.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(messages);
    }

    public static void sync(Context context, boolean force) {
        Context app = context.getApplicationContext();
        channels(app);
        if (!enabled(app)) return;
        // revoke writes its own "switched off" status, so the permission message must be written
        // after it to be the one that remains.
        if (!permission(app)) {
            revoke(app);
            prefs(app).edit().putString("status", "Android-Benachrichtigungen sind nicht erlaubt.").apply();
            return;
        }
        synchronized (NativePush.class) {
            // A forced call skips the time window but never starts while another sync is running.
            // A non-forced call 15 000 ms after the last start returns early, and one at 25 000 ms
            // proceeds.
            if (syncing || (!force && System.currentTimeMillis() - lastSync < 20_000)) return;
            syncing = true;
            lastSync = System.currentTimeMillis();
        }
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        prefs(app).edit().putString("token", token).apply();
                        // The cookie is read here, before the work moves to the worker thread, and
                        // is sent with both the handshake and the register request.
                        String cookie = CookieManager.getInstance().getCookie(BASE);
                        worker.execute(() -> {
                            try {
                                // The switch is checked again before and after each request
                                // because the user may turn push off while the sync is in
                                // progress; in that case the device is unregistered instead.
                                if (!enabled(app)) { unregister(app); return; }
                                // A null payload makes call send a plain GET, which returns the
                                // CSRF value and the configured flag.
                                Reply handshake = call(null, cookie);
                                // 401 or 403 means no logged-in session, so bound_user is cleared
                                // and receive drops every message until a later sync succeeds.
                                if (handshake.code == 401 || handshake.code == 403) {
                                    unregister(app);
                                    prefs(app).edit().remove("bound_user")
                                            .putString("status", "Bitte in der App anmelden.").apply();
                                    return;
                                }
                                // Any other non-200 code, like a JSON field that is missing, ends
                                // up in the catch below and sets the failure status.
                                if (handshake.code != 200) throw new IOException();
                                if (!enabled(app)) { unregister(app); return; }
                                JSONObject body = new JSONObject();
                                body.put("action", "register");
                                body.put("csrf", handshake.data.getString("csrf"));
                                body.put("device_id", value(app, "device_id", 16));
                                body.put("device_secret", value(app, "device_secret", 32));
                                body.put("token", token);
                                Reply response = call(body, cookie);
                                if (response.code != 200) throw new IOException();
                                if (!enabled(app)) { unregister(app); return; }
                                // The configured flag from the handshake, not from the register
                                // reply, decides which success status is stored.
                                prefs(app).edit()
                                        .putString("bound_user", response.data.getString("user_id"))
                                        .putString("status", handshake.data.optBoolean("configured")
                                                ? "Push mit deinem Konto verbunden."
                                                : "Gerät verbunden. Firebase-Serverschlüssel fehlt noch auf der Homepage.").apply();
                            } catch (Exception e) {
                                prefs(app).edit().putString("status",
                                        "Push-Verbindung fehlgeschlagen. Server-Update und Anmeldung prüfen.").apply();
                            } finally {
                                // Releases the guard on every exit from the worker task, including
                                // early returns and exceptions.
                                synchronized (NativePush.class) { syncing = false; }
                            }
                        });
                    })
                    .addOnFailureListener(e -> {
                        prefs(app).edit().putString("status",
                                "Firebase nicht erreichbar. Google Play-Dienste und Internet prüfen.").apply();
                        // The token fetch failed, so no worker task will run and the guard must be
                        // released here.
                        synchronized (NativePush.class) { syncing = false; }
                    });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously while getting the messaging instance or
            // requesting the token.
            synchronized (NativePush.class) { syncing = false; }
            prefs(app).edit().putString("status", "Firebase konnte nicht gestartet werden.").apply();
        }
    }

    /**
     * Stores the new token and, if push is on, runs a forced sync on the main looper so the
     * 20-second throttle cannot drop the new token.
     */
    public static void rotated(Context c, String token) {
        prefs(c).edit().putString("token", token).apply();
        if (enabled(c)) new Handler(Looper.getMainLooper()).post(() -> sync(c, true));
    }

    /**
     * Clears bound_user at once, so receive ignores messages even before the server has processed
     * the unregister. It also cancels notification ID 2001, the one receive posts.
     */
    public static void revoke(Context context) {
        Context app = context.getApplicationContext();
        prefs(app).edit().remove("bound_user").putString("status", "Push-Mitteilungen ausgeschaltet.").apply();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2001);
        worker.execute(() -> unregister(app));
    }

    /**
     * Sends no cookie: the server request names the device only by its id and secret. If none
     * exist yet, value() generates them first, and all errors are ignored.
     */
    private static void unregister(Context c) {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "unregister");
            body.put("device_id", value(c, "device_id", 16));
            body.put("device_secret", value(c, "device_secret", 32));
            call(body, null);
        } catch (Exception ignored) {
        }
    }

    private static class Reply { int code; JSONObject data; Reply(int c, JSONObject d) { code = c; data = d; } }

    /**
     * Sends a GET when payload is null and a JSON POST otherwise. Redirects are not followed, so a
     * 3xx reply comes back as its code, which sync treats as a failure.
     */
    private static Reply call(JSONObject payload, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "api/push.php").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(7000);
        c.setReadTimeout(10000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "KiezportalAndroid/1.1.0");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (payload != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream o = c.getOutputStream()) { o.write(payload.toString().getBytes("UTF-8")); }
        }
        int code = c.getResponseCode();
        // For codes of 400 or more the error stream is read, and it can be null, which the next
        // line checks.
        InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (s != null) try (InputStream stream = s) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
                // Reading stops with an IOException once more than 65536 bytes have been buffered.
                if (body.size() > 65536) throw new IOException();
            }
        }
        c.disconnect();
        JSONObject data;
        // A body that is not JSON becomes an empty object, so a later getString throws and the
        // caller's catch handles it.
        try { data = new JSONObject(body.toString("UTF-8")); }
        catch (Exception ignored) { data = new JSONObject(); }
        return new Reply(code, data);
    }

    public static void receive(Context context, RemoteMessage message) {
        if (!enabled(context) || !permission(context)) return;
        Map<String, String> data = message.getData();
        String receiver = data.get("vd_user");
        String event = data.get("vd_event");
        // An event id must be "pm_" followed by 5 to 100 letters, digits, '_' or '-'; anything
        // else is dropped without notifying.
        if (receiver == null || !receiver.equals(prefs(context).getString("bound_user", "")) || event == null
                || !event.matches("pm_[A-Za-z0-9_-]{5,100}")) return;
        // The seen list has the form "|a|b|", so searching for "|id|" matches whole ids and not
        // prefixes.
        String seen = prefs(context).getString("seen_events", "|");
        if (seen.contains("|" + event + "|")) return;
        seen += event + "|";
        // Past 16000 characters only the last 12000 are kept, then everything before the first '|'
        // is cut. For example, a tail of "c123|pm_abcde|" becomes "|pm_abcde|", so no partial id
        // remains.
        if (seen.length() > 16000) {
            String compact = seen.substring(seen.length() - 12000);
            seen = compact.substring(compact.indexOf('|'));
        }
        prefs(context).edit().putString("seen_events", seen).apply();
        // The event is already stored as seen, so a redelivery after the app leaves the foreground
        // does not notify either.
        if (foreground) return;
        channels(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("vd_route", "messages");
        // Request code 2001 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and notify ID 2001
        // replaces the previous notification, so at most one is shown.
        PendingIntent pending = PendingIntent.getActivity(context, 2001, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("1".equals(data.get("vd_test")) ? "Kiezportal – Push-Test" : "Kiezportal – Sie haben Post")
                .setContentText("1".equals(data.get("vd_test"))
                        ? "Die Verbindung für Hintergrund-Mitteilungen funktioniert."
                        : "Eine neue private Nachricht wartet in deinem Postfach.")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2001, n);
    }
}
