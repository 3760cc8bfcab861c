/*
 * Tests push registration against a local PushServer, which maps one session id to user 17 and is
 * started with or without a server key. NativePush runs its requests on a static worker executor.
 * drain reaches that executor by reflection and waits for a no-op task, so each assertion on the
 * server or on the state comes after the queued work. The session comes from the WebView cookie
 * store, and the push dialog is reached through the helpers of MainActivityTest.
 */
package de.minedex.community;

import static de.minedex.community.MainActivityTest.HOME;
import static de.minedex.community.MainActivityTest.MESSAGES;
import static de.minedex.community.MainActivityTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import site.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NativePushTest {
    /**
     * Texts that NativePush.state reports for a key-configured server, a missing key and a missing
     * session.
     */
    static final String CONNECTED = "Push mit deinem Konto verbunden.";
    static final String NO_KEY = "Gerät verbunden. Firebase-Serverschlüssel fehlt noch auf der Homepage.";
    static final String SIGN_IN = "Bitte in der App anmelden.";

    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;

    @Before public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This static flag outlives each test, so it is reset to give every test the same start.
        NativePush.foreground = false;
    }

    @After public void stopServer() throws Exception {
        // Draining before close keeps a queued request from running against a closed server.
        drain();
        if (server != null) server.close();
    }

    private void start(boolean configured) throws Exception {
        // When configured is false, the server has no key, and a successful registration ends in
        // NO_KEY.
        server = new PushServer(Map.of("sess-anna", "17"), configured);
    }

    private void signIn() { CookieManager.getInstance().setCookie(HOME, "PHPSESSID=sess-anna"); }

    /** Waits until NativePush's worker has run every queued request and cleared its sync flag. */
    private static void drain() throws Exception {
        Field worker = NativePush.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> {}).get();
    }

    private void assertState(String state) throws Exception {
        drain();
        assertEquals(state, NativePush.state(app));
    }

    /**
     * Works only because the success listener runs inside addOnSuccessListener; a task that
     * completed later would leave null here.
     */
    private String token() {
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
        return token[0];
    }

    /** Opens the push dialog from the menu and presses one of its buttons. */
    private static void pushDialog(MainActivity a, int button) {
        MainActivityTest.menu(a, 3);
        MainActivityTest.press(button);
    }

    @Test public void pushSwitchRegistersTheDeviceAndUnregistersIt() throws Exception {
        start(false);
        signIn();
        // With notifications denied, switching push on first requests POST_NOTIFICATIONS. After
        // the grant, the device is registered for user 17 with the current token.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = MainActivityTest.launch();
        pushDialog(a, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        MainActivityTest.answerPermissions(a, Manifest.permission.POST_NOTIFICATIONS);
        assertState(NO_KEY);
        PushServer.Device device = server.devices().values().iterator().next();
        assertEquals(token(), device.token);
        assertEquals("17", device.user);

        // Pressing the positive button again switches push off and removes the device from the
        // server.
        pushDialog(a, DialogInterface.BUTTON_POSITIVE);
        drain();
        assertTrue(server.devices().isEmpty());
        assertFalse(NativePush.enabled(app));
    }

    @Test public void renewalTellsConfiguredKeyOrMissingSession() throws Exception {
        start(true);
        signIn();
        NativePush.setEnabled(app, true);
        assertState(CONNECTED);

        // Without cookies, a renewal started with the neutral button ends in SIGN_IN.
        CookieManager.getInstance().removeAllCookies(null);
        pushDialog(MainActivityTest.launch(), DialogInterface.BUTTON_NEUTRAL);
        assertState(SIGN_IN);
    }

    @Test public void messageForTheBoundUserShowsOneNotificationThatOpensMessages() throws Exception {
        start(false);
        signIn();
        NativePush.setEnabled(app, true);
        assertState(NO_KEY);
        VarelMessagingService service = Robolectric.setupService(VarelMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);

        // A message for the bound user yields one notification, and tapping it routes to the
        // messages page.
        service.onMessageReceived(new RemoteMessage(Map.of("vd_user", "17", "vd_event", "pm_10001")));
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("messages", tap.getStringExtra("vd_route"));

        // A repeated event, a message for another user, and the event pm_1 each produce no
        // notification.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(Map.of("vd_user", "17", "vd_event", "pm_10001")));
        service.onMessageReceived(new RemoteMessage(Map.of("vd_user", "18", "vd_event", "pm_10002")));
        service.onMessageReceived(new RemoteMessage(Map.of("vd_user", "17", "vd_event", "pm_1")));
        assertEquals(0, notifications.size());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivering the tap intent to a running activity also switches it to the messages page.
        controller.newIntent(tap);
        assertEquals(MESSAGES, page(controller.get()).getUrl());
    }

    @Test public void newTokenAndPageSignalEachStartAForcedSync() throws Exception {
        start(false);
        // With push switched on but no session, the sync ends in SIGN_IN.
        NativePush.setEnabled(app, true);
        assertState(SIGN_IN);
        signIn();
        // A new token starts a sync that registers the device once the session cookie exists.
        Robolectric.setupService(VarelMessagingService.class).onNewToken(token());
        shadowOf(Looper.getMainLooper()).idle();
        assertState(NO_KEY);
        assertEquals(token(), server.devices().values().iterator().next().token);

        server.devices().clear();
        MainActivity a = MainActivityTest.launch();
        // The page's sync signal re-registers a cleared device. The main looper is advanced by 800
        // ms so any delayed work posted by the signal runs before draining.
        shadowOf(page(a)).getWebChromeClient().onConsoleMessage(new ConsoleMessage("VD_PUSH_SYNC_V1", HOME, 1, ConsoleMessage.MessageLevel.LOG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        drain();
        assertEquals(1, server.devices().size());
    }
}
