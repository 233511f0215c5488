/*
 * Tests the handling of FCM pushes and the install referrer broadcast. push() feeds a data payload
 * straight into a freshly built FCMFirebaseMessagingService, then settles the Host. The outcome is
 * read from several places: NotificationManager's shadow for notifications, the FCM_DATA_STORAGE
 * preferences for deferred interstitials, host.outside for links sent to other apps, and
 * MockWebServer for the posted reports. foreground() sets the app's process importance through
 * ActivityManager's shadow, and that decides whether a push opens at once or is stored.
 */
package com.melnovik.tamilfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class MessagesTest extends AppTest {
    /** Keeps the last WebView given a client, so a test can finish loading its page. */
    @Implements(WebView.class)
    public static class Pages extends ShadowWebView {
        /**
         * Static because every WebView gets its own shadow; tests reset it, since it outlives a
         * test.
         */
        static WebView last;
        /**
         * The WebView this shadow belongs to, so last can hold the real view rather than the
         * shadow.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            // The super call keeps ShadowWebView recording the client, so getWebViewClient() can
            // return it later in the popup test.
            super.setWebViewClient(client);
            last = real;
        }
    }

    @Test
    public void statusPingPostsAppState() throws Exception {
        FMMainActivity player = openPlayer();
        // The ping's FOREGROUND field is read from the process list set here.
        foreground(true);
        player.findViewById(R.id.btnPlay).performClick();
        host.until("streaming", new Host.Condition() {
            @Override
            public boolean holds() {
                FMPlayService s = host.service(FMPlayService.class);
                return s != null && s.isStreaming;
            }
        });
        // Written just before the push, so the ping has to read them when it is handled. The
        // referrer contains & and =, so it must reach the server URL-encoded. Otherwise form()
        // would split it, giving REFERRER_STRING utm_source=ads plus a separate ts field.
        prefs().edit().putString("INSTALL_REFERRER", "utm_source=ads&ts=5").putBoolean("FCM_SUBSCRIBED", false)
                .putString("FAVORITES", "2,").putBoolean("ENABLE_AUTO_SCROLL", false).commit();
        // Age 0 keeps the push well within its 60 s time to live.
        push(data("STATUS_PING", 9, "http://127.0.0.1/", ""), 0);
        Map<String, String> f = form(request("v1/status_ping"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        assertEquals("9", f.get("MESSAGE_ID"));
        assertEquals(UApp.getDeviceQuery(), f.get("DEVICE_INFO"));
        assertEquals("true", f.get("FOREGROUND"));
        assertEquals("true", f.get("SERVICE"));
        assertEquals("true", f.get("STREAMING"));
        // Compares against the service's own stationId, whichever station the play button picked.
        assertEquals(String.valueOf(host.service(FMPlayService.class).stationId), f.get("STATION_ID"));
        assertEquals("utm_source=ads&ts=5", f.get("REFERRER_STRING"));
        assertEquals("", f.get("FCM_TOKEN"));
        assertEquals("false", f.get("FCM_SUBSCRIBED"));
        assertEquals("2,", f.get("FAVORITES"));
        assertEquals("false", f.get("AUTO_SCROLL"));
        // Taps play again and settles, so the work that follows runs before stopServices destroys
        // the service.
        player.findViewById(R.id.btnPlay).performClick();
        host.settle(200);
    }

    @Test
    public void webviewNotificationTapOpensPageInPlayer() throws Exception {
        // Needed, because the tap below launches the splash, and without accepted terms the launch
        // would stop at the terms screen.
        acceptTerms();
        push(data("INAPP_WEBVIEW", 5, "http://127.0.0.1/news", ""), 0);
        // Not an interstitial, so it becomes a notification carrying data()'s title and message.
        Notification n = notifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News", n.extras.getString(Notification.EXTRA_TEXT));
        // Robolectric does not fire the PendingIntent, so its saved intent is launched by hand, as
        // a tap would.
        host.launch(SplashScreenActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        host.until("page", new Host.Condition() {
            @Override
            public boolean holds() {
                return host.top() instanceof WebpageActivity;
            }
        });
        assertEquals("http://127.0.0.1/news", host.top().getIntent().getStringExtra("url"));
        assertOpened(5);
    }

    @Test
    public void dismissedNotificationPostsDismiss() throws Exception {
        push(data("REMOTE_URL", 6, "http://127.0.0.1/offer", ""), 0);
        // The delete intent is what the system fires when the notification is swiped away. It is
        // handed straight to the receiver.
        Intent dismissed = shadowOf(notifications().get(0).deleteIntent).getSavedIntent();
        new NotificationActionsReceiver().onReceive(host.app, dismissed);
        host.settle(50);
        Map<String, String> f = form(request("v1/fcm_message_dismiss"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        assertEquals("6", f.get("MESSAGE_ID"));
        // logged() looks for the analytics event among the FirebaseAnalytics log entries.
        assertTrue(logged("event NotificationDismiss", "item_id=6"));
    }

    @Test
    @Config(shadows = Pages.class)
    public void interstitialPopupInBackgroundIsStoredUntilPlayerOpens() throws Exception {
        // Cleared, so an earlier test's WebView cannot satisfy the checks below.
        Pages.last = null;
        foreground(false);
        String url = "http://127.0.0.1/promo#CLOSE_BUTTON";
        push(data("INAPP_WEBVIEW", 7, url, ",\"interstitial\":true,\"is_popup\":true"), 0);
        // In the background the interstitial is stored as JSON in its own preferences file, and no
        // notification is posted.
        assertTrue(storage().getString("FCM_DATA_STORAGE", "").contains("promo"));
        assertTrue(notifications().isEmpty());
        openPlayer();
        // Opening the player takes the stored push out of storage.
        assertNull(storage().getString("FCM_DATA_STORAGE", null));
        assertOpened(7);
        // The WebView is given the URL exactly as pushed, fragment included.
        assertEquals(url, shadowOf(Pages.last).getLastLoadedUrl());
        // No page really loads under Robolectric, so the finish callback is called by hand; the
        // popup appears only after it.
        shadowOf(Pages.last).getWebViewClient().onPageFinished(Pages.last, url);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertFalse(shadowOf(popup).isCancelable());
        // The popup cannot be dismissed by Back or by tapping outside, and it spans the full
        // width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, popup.getWindow().getAttributes().width);
        Button close = popup.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        host.settle(50);
        assertFalse(popup.isShowing());
    }

    @Test
    public void interstitialPageOpensAtOnceInOpenPlayer() throws Exception {
        openPlayer();
        foreground(true);
        // Foreground with the player open, so the page opens at once. push()'s settle lets
        // follow() start WebpageActivity.
        push(data("INAPP_WEBVIEW", 8, "http://127.0.0.1/now", ",\"interstitial\":true"), 0);
        assertTrue(host.top() instanceof WebpageActivity);
        assertEquals("http://127.0.0.1/now", host.top().getIntent().getStringExtra("url"));
        assertOpened(8);
        assertNull(storage().getString("FCM_DATA_STORAGE", null));
    }

    @Test
    public void remoteUrlTapOrInterstitialOpensLinkOutside() throws Exception {
        // With include_uuid, the UUID is appended with &, because the URL already has a query.
        push(data("REMOTE_URL", 3, "http://127.0.0.1/offer?x=1", ",\"include_uuid\":true"), 0);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The tap's saved intent is handed straight to the receiver, which then opens the link
        // outside the app.
        new NotificationActionsReceiver().onReceive(host.app, tap);
        host.settle(50);
        assertLink("http://127.0.0.1/offer?x=1&UUID=" + UApp.getInstance().getUniqueId());
        assertOpened(3);
        // An interstitial REMOTE_URL opens at once and posts no notification, so the count below
        // stays at the first push's 1.
        push(data("REMOTE_URL", 4, "http://127.0.0.1/deal", ",\"interstitial\":true"), 0);
        assertLink("http://127.0.0.1/deal");
        assertOpened(4);
        assertEquals(1, notifications().size());
    }

    @Test
    public void expiredOrUrlLessPushesShowNothing() throws Exception {
        foreground(false);
        // Neither this ping nor the url-less webview push below produces a notification, stored
        // data or any request.
        push(data("STATUS_PING", 1, null, ""), 0);
        push(data("INAPP_WEBVIEW", 2, null, ""), 0);
        // Age 120000 ms is twice the 60 s time to live, so the push counts as expired.
        push(data("INAPP_WEBVIEW", 3, "http://127.0.0.1/old", ",\"interstitial\":true"), 120000);
        assertTrue(notifications().isEmpty());
        assertNull(storage().getString("FCM_DATA_STORAGE", null));
        assertNull(nextRequest(300));
        // A stored popup whose expiry already passed 1 s ago.
        storage().edit().putString("FCM_DATA_STORAGE", "{\"ID\":4,\"url\":\"http://127.0.0.1/old\",\"is_popup\":true,"
                + "\"expiry\":" + (System.currentTimeMillis() - 1000) + "}").commit();
        openPlayer();
        // Removed even though expired. The loop below drains every request to show it was never
        // reported as opened.
        assertNull(storage().getString("FCM_DATA_STORAGE", null));
        RecordedRequest r;
        while ((r = nextRequest(500)) != null) assertFalse(r.getPath().endsWith("v1/fcm_message_open"));
        assertTrue(host.top() instanceof FMMainActivity);
    }

    @Test
    public void installReferrerIsPostedAndSaved() throws Exception {
        long before = System.currentTimeMillis();
        // The same broadcast action and extra the Play Store uses to deliver an install referrer.
        host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        host.settle(50);
        Map<String, String> f = form(request("v1/install_referrer"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        String referrer = f.get("REFERRER_STRING");
        assertTrue(referrer, referrer.startsWith("utm_source=test&ts="));
        // utm_source=test&ts= is 19 characters long, so the rest is the timestamp the app
        // appended.
        long ts = Long.parseLong(referrer.substring(19));
        assertTrue(ts >= before && ts <= System.currentTimeMillis());
        assertEquals(referrer, prefs().getString("INSTALL_REFERRER", null));
    }

    /** A push's data; url null leaves it out, more adds fields. */
    static String data(String type, int id, String url, String more) {
        // ID and timestamp are sent as JSON strings. more is pasted in before the closing brace,
        // so it must begin with a comma.
        return "{\"title\":\"Hello\",\"message\":\"News\",\"timestamp\":\"" + System.currentTimeMillis()
                + "\",\"msg_type\":\"" + type + "\",\"ID\":\"" + id + "\""
                + (url == null ? "" : ",\"url\":\"" + url + "\"") + more + "}";
    }

    /** Delivers a push sent age ms ago with a time to live of 60 s. */
    void push(String data, long age) {
        // google.sent_time is in milliseconds and google.ttl in seconds, so age above 60000 makes
        // the push expired.
        Intent intent = new Intent().putExtra("data", data).putExtra("from", "/topics/TFP")
                .putExtra("google.sent_time", String.valueOf(System.currentTimeMillis() - age))
                .putExtra("google.ttl", "60");
        // Built outside the Host, so this service never appears in host.services or the running
        // list.
        Robolectric.buildService(FCMFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Lets posted work run, and lets follow() handle any activity the push started.
        host.settle(100);
    }

    void foreground(boolean on) {
        String pkg = host.app.getPackageName();
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg});
        // CACHED puts the app in the background; FOREGROUND makes it count as shown.
        p.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    SharedPreferences storage() {
        return host.app.getSharedPreferences("FCM_DATA_STORAGE", Context.MODE_PRIVATE);
    }

    void assertLink(String url) {
        // Only the newest outside intent is checked, so each assertLink call refers to the latest
        // link opened.
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    static void assertOpened(int id) throws Exception {
        // Skips other requests until the open report, so it fails after 5 s if none arrives.
        Map<String, String> f = form(request("v1/fcm_message_open"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        assertEquals(String.valueOf(id), f.get("MESSAGE_ID"));
    }

    static boolean logged(String event, String param) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // A match needs the event at the start of the message and the parameter anywhere in
            // it.
            if (item.msg.startsWith(event) && item.msg.contains(param)) return true;
        }
        return false;
    }

}
