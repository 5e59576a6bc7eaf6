/*
 * Delivers JSON data payloads to the Firebase messaging service and checks, through Robolectric's
 * notification manager shadow, which notifications appear, with what title, text, tag and id, and
 * where a tap leads. One test starts MainActivity against the local backend and grants the
 * notification permission, so that the push token is registered there. Each test creates at most
 * one backend, which the @After method stops.
 */
package org.belriria.fcm;

import static org.belriria.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.belriria.jsc.NativeAppJavascriptInterface;
import org.belriria.pages.MainActivity;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.SettingsManager;
import org.belriria.utils.Utils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs its onCreate before any message is delivered.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private BackendServer backend;

    @After
    public void stopBackend() {
        // The field stays null in tests that never start a backend.
        if (backend != null) backend.stop();
    }

    /**
     * The sender name is used as both from and title, and the content becomes "hello from <from>".
     * extra is spliced in right after the type, so it must begin with a comma, as in
     * ",\"wait_delay\":\"1\"" below.
     */
    private void deliver(String type, String dialog, String from, String extra) {
        String message = "{\"type\":\"" + type + "\"" + extra + ",\"body\":{\"dialog\":\"" + dialog + "\",\"from\":\"" + from
                + "\",\"title\":\"" + from + "\",\"content\":\"hello from " + from + "\",\"url\":\"http://localhost/#/chat/" + dialog + "\"}}";
        // The whole payload is passed as one string under the "data" key.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("data", message)));
    }

    private List<Notification> notifications() {
        return manager().getAllNotifications();
    }

    private ShadowNotificationManager manager() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void grantedNotificationsRegisterTheTokenAtTheServer() throws Exception {
        backend = backend(folder(), NO_UPDATE);
        setUpOrganisation("http://localhost:" + backend.port());
        SettingsManager.getInstance(app).saveString("USER_ID", "u1");
        // setup() lets the activity make its permission request, and the request code is read from
        // the shadow rather than written into the test.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The permission is granted in the shadow before the callback runs, so that a check of the
        // real permission state agrees with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});

        // Registration is asynchronous, so waitUntil keeps running the main looper until the
        // backend has recorded a request.
        waitUntil(() -> !backend.registrations.isEmpty());
        String token = new NativeAppJavascriptInterface(activity).getRegId();
        assertEquals(32, token.length());
        // The workspace field is empty because only USER_ID was saved.
        assertEquals("regId=" + token + "&userId=u1&workSpace=&os=android", backend.registrations.get(0));
        assertEquals(token, ConfigurationUtils.getSharedPreferenceValue(app, "regId"));
    }

    @Test
    public void chatMessagesAreShownPerDialogUntilSeen() {
        deliver("chat_message", "d1", "ali", "");
        deliver("chat_message", "d1", "sara", "");
        deliver("generic", "d2", "news", "");
        // Both messages from dialog d1 are shown, together with the generic one from d2.
        assertEquals(3, notifications().size());
        // Notifications are tagged by dialog id; in this run the first chat message gets id 2 and
        // the second gets id 3.
        Notification first = manager().getNotification("d1", 2);
        assertEquals("ali", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello from ali", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("sara", manager().getNotification("d1", 3).extras.getString(Notification.EXTRA_TITLE));

        // The seen event is sent as coming from ali, yet it also clears sara's notification,
        // leaving only the one from d2.
        deliver("chat_message_seen", "d1", "ali", "");
        assertEquals(1, notifications().size());
        assertEquals("news", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappedNotificationOpensItsPage() throws Exception {
        deliver("chat_message", "d7", "ali", "");
        // The intent saved in the notification's PendingIntent is used to start MainActivity, just
        // as a tap would.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The organisation URL points at port 1, where this test starts no backend.
        setUpOrganisation("http://localhost:1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Three seconds of looper time let delayed loads run before the loaded URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("http://localhost/#/chat/d7", shadowOf(controller.get().getWebView()).getLastLoadedUrl());

        // Back from another app, the page stays where the user went.
        controller.get().getWebView().loadUrl("http://localhost/#/inbox");
        // Pausing and resuming stands in for the user leaving the app and coming back; the page
        // must not be reloaded from the notification.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("http://localhost/#/inbox", shadowOf(controller.get().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void notificationWithALinkOpensIt() {
        // The second argument is the link; 5 and "g" become the id and tag used in the lookup
        // below.
        Utils.showNotification("title", "http://localhost/doc", 5, "", "", "", app, "text", false, null, "g", "", false, 0);
        Intent tap = shadowOf(manager().getNotification("g", 5).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://localhost/doc", tap.getDataString());
    }

    @Test
    public void ownLoggedOutActiveAndUnknownMessagesShowNothing() {
        SettingsManager.getInstance(app).saveString("USER_ID", "me");
        deliver("chat_message", "d1", "me", "");
        deliver("call_started", "d1", "ali", "");

        ConfigurationUtils.setBooleanSharedPreferenceValue(app, "applicationIsActive", true);
        deliver("chat_message", "d1", "ali", "");
        ConfigurationUtils.setBooleanSharedPreferenceValue(app, "applicationIsActive", false);
        assertEquals(0, notifications().size());

        // The activity is only built, not created; here it serves only as the bridge's context.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        NativeAppJavascriptInterface nativeApp = new NativeAppJavascriptInterface(activity);
        nativeApp.logout();
        deliver("chat_message", "d1", "ali", "");
        assertEquals(0, notifications().size());
        // After login, the same message that showed nothing before produces one notification.
        nativeApp.login();
        deliver("chat_message", "d1", "ali", "");
        assertEquals(1, notifications().size());
    }

    @Test
    public void delayedMessageWaitsAndIsDroppedWhenSeenFirst() throws Exception {
        // With wait_delay set, each chat message is held back, so nothing appears right away.
        deliver("chat_message", "d1", "ali", ",\"wait_delay\":\"1\"");
        deliver("chat_message", "d2", "sara", ",\"wait_delay\":\"1\"");
        deliver("chat_message", "d2", "reza", ",\"wait_delay\":\"1\"");
        assertEquals(0, notifications().size());
        // Seeing d2 drops both of d2's held messages, sara's and reza's, so only ali's from d1
        // comes out.
        deliver("chat_message_seen", "d2", "sara", "");
        waitUntil(() -> notifications().size() == 1);
        // The extra wait makes sure no dropped message turns up late.
        Thread.sleep(300);
        assertEquals(1, notifications().size());
        assertEquals("ali", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pageNotificationCarriesTitleTextImageAndLink() throws Exception {
        Path folder = folder();
        // A 40×20 PNG is written into the backend's folder so that the notification can download
        // it as its large icon.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff1565c0);
        try (FileOutputStream out = new FileOutputStream(folder.resolve("face.png").toFile())) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend = backend(folder, NO_UPDATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The app is marked active; the assertions below expect this notification to be shown
        // anyway and to carry openNotifFromRunningApp.
        ConfigurationUtils.setBooleanSharedPreferenceValue(app, "applicationIsActive", true);
        // The bridge method runs on its own thread, as a WebView bridge call would, and join waits
        // for it to return before the notification is inspected.
        Thread bridge = new Thread(() -> new NativeAppJavascriptInterface(activity).showNativeNotification(
                "title", "line one\nline two", "http://localhost:" + backend.port() + "/face.png", "http://localhost/#/page"));
        bridge.start();
        bridge.join();

        Notification notification = notifications().get(0);
        assertEquals("title", notification.extras.getString(Notification.EXTRA_TITLE));
        // The newline in the text is turned into a space.
        assertEquals("line one line two", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("http://localhost/#/page", tap.getBundleExtra("bundle").getString("pageUrl"));
        assertTrue(tap.getBundleExtra("bundle").getBoolean("openNotifFromRunningApp"));
    }
}
