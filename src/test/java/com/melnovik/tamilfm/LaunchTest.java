/*
 * Tests of the launch path from SplashScreenActivity, against the MockWebServer backend and Host
 * set up in AppTest. Each test launches the splash, then pumps the Host until a snackbar, a dialog
 * or the player screen appears. It then checks what reached the server through request(), form()
 * and stationRequests(). stationRequests drains the request queue, so where it is called decides
 * which requests later assertions can still see.
 */
package com.melnovik.tamilfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LaunchTest extends AppTest {

    /**
     * Waits through host.until, so it fails after about 10 s without a snackbar.
     */
    void untilSnackbar(final Activity a) {
        host.until("snackbar", new Host.Condition() {
            @Override
            public boolean holds() {
                return snackbar(a) != null;
            }
        });
    }

    /**
     * Takes every recorded request until 300 ms pass without one, and counts only the station list
     * fetches. Other requests are consumed too: two stations.json and one app_open give 2, and
     * app_open is no longer there for request().
     */
    int stationRequests() throws Exception {
        int n = 0;
        for (RecordedRequest r; (r = nextRequest(300)) != null; ) if (r.getPath().endsWith("v1/stations.json")) n++;
        return n;
    }

    /** Job 1 without network: the dialog's Close ends the splash, Retry tries again. */
    @Test
    public void noNetworkDialogClosesOrRetries() throws Exception {
        acceptTerms();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved, so the network can be restored before the last Retry.
        NetworkInfo net = cm.getActiveNetworkInfo();
        // A null active network is what makes the splash show the no-connection dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreenActivity splash = host.launch(SplashScreenActivity.class, null);
        // The dialog exists right after launch returns, because it appears during setup().
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(100);
        assertTrue(splash.isFinishing());

        host.launch(SplashScreenActivity.class, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(50);
        // Retry while still offline puts up a new dialog rather than keeping the old one.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Neither the first launch nor the Retry sent a station request while offline.
        assertEquals(0, stationRequests());
        shadowOf(cm).setActiveNetworkInfo(net);
        // With the network back, the newest dialog's Retry goes on to load the stations and open
        // the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilPlayer();
        request("v1/stations.json");
    }

    /** Job 1 and 2 on first launch: topics, terms screen, refusal snackbar, acceptance back to the splash. */
    @Test
    public void firstLaunchGoesThroughTerms() throws Exception {
        // Cleared, so the topic checks below see only this launch's subscriptions.
        FirebaseMessaging.getInstance().topics.clear();
        host.launch(SplashScreenActivity.class, null);
        host.settle(100);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("TFP"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("TFP_FORCE"));
        // acceptTerms() was not called, so the launch stops at the terms screen.
        TosActivity tos = (TosActivity) host.top();
        assertEquals(0, stationRequests());

        tos.findViewById(R.id.idontaccept).performClick();
        untilSnackbar(tos);
        assertEquals(tos.getString(R.string.tos_warning), snackbar(tos));
        // Refusing stores nothing; the flag still reads as its default false.
        assertFalse(prefs().getBoolean("TOS_ACCEPTED", false));

        tos.findViewById(R.id.iaccept).performClick();
        assertTrue(prefs().getBoolean("TOS_ACCEPTED", false));
        // request() skips other requests until it finds initial_launch; form() URL-decodes the
        // posted fields.
        Map<String, String> f = form(request("v1/initial_launch"));
        assertEquals(UApp.getInstance().getUniqueId(), f.get("UUID"));
        assertEquals(UApp.getDeviceQuery(), f.get("DEVICE_INFO"));
        untilPlayer();
        request("v1/stations.json");
    }

    /** Job 1 with terms accepted: stations into app.stations, the player, the app_open report. */
    @Test
    public void acceptedLaunchLoadsStationsAndReportsOpen() throws Exception {
        openPlayer();
        // Matches AppTest.stationList: three entries, kept in server order, so index 1 is Two FM.
        assertEquals(3, UApp.getInstance().stations.size());
        assertEquals("Two FM", UApp.getInstance().stations.get(1).name);
        request("v1/stations.json");
        // Because request() skips what it passes over, app_open has to arrive after stations.json
        // for this to find it.
        assertEquals(UApp.getInstance().getUniqueId(), form(request("v1/app_open")).get("UUID"));
    }

    /** An error reply shows the error snackbar and opens no player. */
    @Test
    public void errorReplyShowsSnackbar() throws Exception {
        // Overrides AppTest.stationList for this test only; setUpHost restores it before the next
        // one.
        stations = new MockResponse().setResponseCode(500);
        acceptTerms();
        SplashScreenActivity splash = host.launch(SplashScreenActivity.class, null);
        untilSnackbar(splash);
        assertEquals("Unable to download station list. please restart the App.", snackbar(splash));
        assertEquals(splash, host.top());
        // Exactly one fetch: an error status is not retried, unlike the time-outs in the next
        // test.
        assertEquals(1, stationRequests());
    }

    /** Time-outs retry up to 5 requests in all, then the failure snackbar; a reset shows it at once. */
    @Test
    public void timeoutsRetryFiveTimesThenSnackbar() throws Exception {
        // The server accepts the connection but never answers, so each fetch ends in a client
        // time-out.
        stations = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        acceptTerms();
        SplashScreenActivity splash = host.launch(SplashScreenActivity.class, null);
        // Up to 700 settles of 100 ms, about 70 s, instead of until's 10 s, since five time-outs
        // in a row add up.
        for (int i = 0; i < 700 && snackbar(splash) == null; i++) host.settle(100);
        assertTrue(snackbar(splash).startsWith("Failed to Download Station List."));
        // Exactly five fetches reached the server before the snackbar.
        assertEquals(5, stationRequests());
        assertEquals(splash, host.top());
        // The connection is dropped at once. untilSnackbar's 10 s limit shows the failure comes
        // without the time-out waits.
        stations = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
        splash = host.launch(SplashScreenActivity.class, null);
        untilSnackbar(splash);
        assertTrue(snackbar(splash).startsWith("Failed to Download Station List."));
    }

    /** With FMPlayService running the splash goes straight to the player with its extras. */
    @Test
    public void runningServiceGoesStraightToPlayer() throws Exception {
        openPlayer();
        // Drains the first launch's requests, so the count below covers only the second launch.
        stationRequests();
        // The extra goes in through the launch intent and should reach the player unchanged.
        host.launch(SplashScreenActivity.class, new Intent().putExtra("FCM_TYPE", "OTHER"));
        host.settle(200);
        FMMainActivity player = (FMMainActivity) host.top();
        assertEquals("OTHER", player.getIntent().getStringExtra("FCM_TYPE"));
        // Going straight to the player skips the station list fetch.
        assertEquals(0, stationRequests());
    }
}
