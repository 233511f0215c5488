/*
 * Covers the secondary screens and menu actions: share, about, exit and the in-app web page. Each
 * test opens the player or launches an activity through the host, acts through menu items or back
 * presses, and checks intents sent outside the app, finishing state and whether the playback
 * service still exists. untilPlaying makes the exit test wait for a settled playing or stopped
 * state before it acts. The web page test drives the WebView shadow's client callbacks and history
 * directly, and moves the main looper clock forward to test time limits.
 */
package com.melnovik.tamilfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends AppTest {

    /** Services left running would keep answering the shared LocalBroadcastManager in later tests. */
    void untilPlaying(final boolean playing) {
        // Requires a service to exist. Buffering counts as neither state, so the wait ends only
        // after a stream has fully started or fully stopped.
        host.until(playing ? "playing" : "stopped", new Host.Condition() {
            @Override
            public boolean holds() {
                FMPlayService s = host.service(FMPlayService.class);
                return s.isStreaming == playing && !s.isBuffering;
            }
        });
        // Gives the app 100 more to handle the state change before the caller acts.
        host.settle(100);
    }

    /** Job 8: Share opens a chooser carrying the app name and the share text. */
    @Test
    public void shareOpensChooser() {
        FMMainActivity player = openPlayer();
        assertTrue(player.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        host.settle(50);
        // The share action must be the last intent sent outside the app, wrapped in a chooser
        // whose EXTRA_INTENT is the SEND intent.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(player.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(player.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 9: About shows the app name and version. */
    @Test
    public void aboutShowsNameAndVersion() {
        FMMainActivity player = openPlayer();
        player.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        host.settle(50);
        AboutActivity about = (AboutActivity) host.top();
        TextView version = about.findViewById(R.id.aboutVersion);
        assertEquals("Version 1.0", version.getText().toString());
        // The app name is read from the first child of the version label's parent.
        TextView name = (TextView) ((ViewGroup) version.getParent()).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), name.getText().toString());
    }

    /** Job 10: back keeps a playing service, Exit's Yes stops it even while playing, back when idle stops it. */
    @Test
    public void exitStopsServiceBackOnlyWhenIdle() {
        FMMainActivity player = openPlayer();
        player.findViewById(R.id.btnPlay).performClick();
        untilPlaying(true);
        // Back while playing finishes the screen but leaves the service running.
        player.onBackPressed();
        host.settle(100);
        assertTrue(player.isFinishing());
        assertNotNull(host.service(FMPlayService.class));

        // Goes back through the splash screen to get a fresh player on top, which is then closed
        // through the menu's Exit confirmation.
        host.launch(SplashScreenActivity.class, null);
        host.settle(100);
        player = (FMMainActivity) host.top();
        player.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.close_warning), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertTrue(player.isFinishing());
        assertNull(host.service(FMPlayService.class));

        // Third case: start, then stop, and only then press back. Back while idle finishes the
        // screen and ends the service.
        player = openPlayer();
        player.findViewById(R.id.btnPlay).performClick();
        untilPlaying(true);
        player.findViewById(R.id.btnPlay).performClick();
        untilPlaying(false);
        player.onBackPressed();
        host.settle(100);
        assertTrue(player.isFinishing());
        assertNull(host.service(FMPlayService.class));
    }

    /** Job 15: spinner until the page loads or 5 s, back walks history, double back leaves, DEFAULT_BROWSER opens outside. */
    @Test
    public void webpageLoadsWalksBackAndOpensBrowser() {
        String url = server.url("/page").toString();
        WebpageActivity page = host.launch(WebpageActivity.class, new Intent().putExtra("url", url));
        WebView web = page.findViewById(R.id.webview);
        View spinner = page.findViewById(R.id.loadingProgresbar);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Calling onPageFinished by hand hides the spinner and shows the WebView.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        String link = "http://127.0.0.1/x#DEFAULT_BROWSER";
        // Ordinary links stay in the WebView. A URL ending in the DEFAULT_BROWSER fragment is
        // intercepted and sent out as an ACTION_VIEW intent with the same data string.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        host.settle(50);
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        WebpageActivity slow = host.launch(WebpageActivity.class, new Intent().putExtra("url", url));
        View slowSpinner = slow.findViewById(R.id.loadingProgresbar);
        // With no page-finished callback, the spinner is still showing at 4900 ms and gone at 5000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, slowSpinner.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, slowSpinner.getVisibility());

        // Gives the first page a history to go back through. The first back press calls goBack
        // instead of leaving.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "/2");
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        // Once there is no history left, a back press only shows a toast, and a second press
        // within the window is needed to leave.
        page.onBackPressed();
        assertEquals("Click Back again to return back to App.", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        // After 2 seconds the earlier press no longer counts. That press only arms the toast
        // again, and the immediate next press finishes the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
