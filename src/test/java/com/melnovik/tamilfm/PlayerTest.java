/*
 * Drives the radio player screen and its playback service end to end, checking what each action
 * shows on screen and in the notification, and what it sends to the mock server. open() sets the
 * shared activity and service fields that every test and helper reads. Those helpers wrap the
 * usual steps: clicking a view and letting the host settle, waiting for a station to stream, and
 * reading the notification text. Tests start playback with taps, rows, media keys or headset
 * presses, then disturb it through connectivity broadcasts, audio focus callbacks, the sleep timer
 * or a service restart, and assert the resulting flags.
 */
package com.melnovik.tamilfm;

import static com.melnovik.tamilfm.StationsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlayerTest extends AppTest {
    /**
     * Set by open() at the start of each test. s is the service instance the host reports right
     * after the player opens, and the tests read its public flags (isStreaming, isBuffering,
     * stationId, playbackState) directly.
     */
    FMMainActivity a;
    FMPlayService s;

    /**
     * Must run before any other helper, because each one dereferences a or s.
     */
    FMPlayService open() {
        a = openPlayer();
        return s = host.service(FMPlayService.class);
    }

    /**
     * The host.settle(20) after the click gives the handlers a turn before the caller asserts.
     * Without it, checks such as notice() could see the state from before the click.
     */
    void click(int id) {
        a.findViewById(id).performClick();
        host.settle(20);
    }

    /**
     * Waits for both conditions together. A station id that has already switched while the stream
     * is still buffering does not count as playing.
     */
    void playing(final int id) {
        host.until("station " + id, new Host.Condition() {
            @Override
            public boolean holds() {
                return s.isStreaming && s.stationId == id;
            }
        });
    }

    /**
     * Reads the body text of the most recent foreground notification, for example "Playing One FM"
     * or "Player stopped".
     */
    String notice() {
        return shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playStopShowsStateAndReportsHitAndListenTime() throws Exception {
        open();
        // Collects every playback-info broadcast in arrival order, so the test can check the order
        // of states as well as which states appeared.
        final List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Records each broadcast as meta + "/" + spinner visibility. With View.VISIBLE = 0
                // and View.GONE = 8, a buffering update is stored as "Buffering/0".
                seen.add(i.getStringExtra("playbackMeta") + "/" + a.findViewById(R.id.progressBuffer).getVisibility());
            }
        }, new IntentFilter("COM.MELNOVIK.TAMILFM.PLAYBACK_SERVICE_INFO"));
        click(R.id.btnPlay);
        host.until("title", new Host.Condition() {
            @Override
            public boolean holds() {
                return "Song of /stream/1".equals(s.playbackMeta);
            }
        });
        // While buffering, the progress spinner must be visible.
        assertTrue(seen.contains("Buffering/" + View.VISIBLE));
        // The station description "First" must arrive with the spinner hidden, and before the song
        // title does.
        int desc = seen.indexOf("First/" + View.GONE);
        assertTrue(seen.toString(), desc >= 0 && desc < seen.indexOf("Song of /stream/1/" + View.GONE));
        assertEquals("One FM", shown(a, R.id.playbackInfoViewSwitcher));
        assertEquals("Song of /stream/1", shown(a, R.id.songTitleViewSwitcher));
        ListView list = (ListView) a.findViewById(R.id.mainStationList);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.isPlaying)).getDrawable());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.isPlaying)).getDrawable());
        assertEquals("Playing One FM", notice());
        // Playback start reports a hit as a form body holding the app's unique id and the station
        // id.
        assertEquals("UUID=" + UApp.getInstance().getUniqueId() + "&STATION_ID=1", request("v1/station_hit").getBody().readUtf8());
        click(R.id.btnPlay);
        // A second tap on Play stops playback and changes the notification text.
        assertEquals("Player stopped", notice());
        assertFalse(s.isStreaming || s.isBuffering);
        click(R.id.btnPlay);
        playing(1);
        // Lets playback run for a while before stopping, so the listen time reported on stop is at
        // least 5.
        host.settle(5000);
        click(R.id.btnPlay);
        String body = request("v1/listen_time").getBody().readUtf8();
        // The prefix "STATION_ID=1&TIME=" is 18 characters long, so substring(18) is exactly the
        // reported time value.
        assertTrue(body, body.startsWith("STATION_ID=1&TIME=") && Long.parseLong(body.substring(18)) >= 5);
    }

    @Test
    public void rowTapAndNextPreviousWrapAroundOverAnOfflineStation() {
        open();
        ListView list = (ListView) a.findViewById(R.id.mainStationList);
        // Row position 1 starts station id 2: the ids in the list are one higher than the
        // positions.
        list.performItemClick(list.getChildAt(1), 1, 1);
        playing(2);
        // Next from station 2 goes to station 3, which the mock station list marks as offline. The
        // service then stops, plays the offline sound and shows the offline text in both the
        // notification and the info switcher.
        click(R.id.btnNext);
        host.until("offline", new Host.Condition() {
            @Override
            public boolean holds() {
                return "Three FM is offline".equals(s.playbackState);
            }
        });
        assertFalse(s.isStreaming || s.isBuffering);
        assertNotNull(s.offlineSound);
        assertEquals("Three FM is offline", notice());
        assertEquals("Three FM is offline", shown(a, R.id.playbackInfoViewSwitcher));
        // Next from the last station wraps to station 1, skipping nothing.
        click(R.id.btnNext);
        playing(1);
        // Previous from station 1 wraps to the last station. stationId is 3 right away, even
        // though that station is offline.
        click(R.id.btnPrevious);
        assertEquals(3, s.stationId);
        click(R.id.btnPrevious);
        playing(2);
        // Stops playback so the service does not keep running after the test.
        click(R.id.btnPlay);
    }

    @Test
    public void lostConnectionStopsAndResumesOnlyWithin10s() {
        open();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, swapped in whenever the test wants the connection back.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        click(R.id.btnPlay);
        playing(1);
        // A null active network together with the connectivity broadcast stands for a lost
        // connection. Playback stops and a snackbar asks the user to check the connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(50);
        assertFalse(s.isStreaming || s.isBuffering);
        TextView snack = (TextView) a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Please check your Internet connection and try again.", snack.getText().toString());
        // Once the connection returns soon after the loss, station 1 resumes on its own.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        playing(1);
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(50);
        // A second broadcast is sent, then 10 seconds pass before the network returns. After that
        // delay the service stays stopped, which shows that it resumes only within that window.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(50);
        assertFalse(s.isStreaming || s.isBuffering);
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = (ListView) a.findViewById(R.id.mainStationList);
        // Tapping row 2 (station 3) while offline does not play. It sets the no-internet playback
        // state and notification instead.
        list.performItemClick(list.getChildAt(2), 2, 3);
        host.until("no internet", new Host.Condition() {
            @Override
            public boolean holds() {
                return "Please check Internet Connection!".equals(s.playbackState);
            }
        });
        assertEquals("Please check Internet Connection!", notice());
    }

    @Test
    public void audioFocusLossStopsTransientLossResumesAndDuckingRestoresVolume() {
        open();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.btnPlay);
        playing(1);
        // Takes the focus listener from the last focus request, so the test can feed focus changes
        // straight to the service.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Ducking must lower the music volume below 7, and regaining focus must restore exactly 7
        // while playback goes on.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) < 7);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(s.isStreaming);
        // A transient loss stops playback, and the next gain starts station 1 again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.isStreaming || s.isBuffering);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing(1);
        // A permanent loss also stops playback, but the next gain must not restart it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(s.isStreaming || s.isBuffering);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(s.isStreaming || s.isBuffering);
    }

    @Test
    public void lastStationIsRememberedAcrossServiceRestart() {
        open();
        ListView list = (ListView) a.findViewById(R.id.mainStationList);
        // Selects row 1 (station 2). Play then starts it and the second tap stops it, before back
        // leaves the screen.
        list.performItemClick(list.getChildAt(1), 1, 2);
        host.settle(20);
        click(R.id.btnPlay);
        a.onBackPressed();
        host.settle(50);
        // Back while idle ends the service. LAST_STATION holds the row position 1, not the station
        // id.
        assertNull(host.service(FMPlayService.class));
        assertEquals(1, prefs().getInt("LAST_STATION", 0));
        open();
        click(R.id.btnPlay);
        // The new service instance reads the saved position and plays station 2 without any row
        // tap.
        assertEquals(2, s.stationId);
        click(R.id.btnPlay);
    }

    @Test
    public void sleepTimerCountsDownThenStopsServiceAndClosesScreen() {
        open();
        Toolbar bar = (Toolbar) a.findViewById(R.id.toolbar);
        a.onOptionsItemSelected(bar.getMenu().findItem(R.id.timer));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seek = (SeekBar) d.findViewById(R.id.timerSeekBar);
        TextView minutes = (TextView) d.findViewById(R.id.timerSeekProg);
        // The seek bar stays hidden until the timer checkbox is ticked.
        assertEquals(View.GONE, seek.getVisibility());
        d.findViewById(R.id.timerCheckBox).performClick();
        assertEquals(View.VISIBLE, seek.getVisibility());
        // Progress maps to minutes: 500 gives 150 and 0 gives 5. The timer is confirmed at 5
        // minutes, that is 300 seconds.
        seek.setProgress(500);
        assertEquals("150 Minutes", minutes.getText().toString());
        seek.setProgress(0);
        assertEquals("5 Minutes", minutes.getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        // After 150 of the 300 seconds the menu title counts down in whole minutes. At 270 seconds
        // it shows "OFF in 1 min".
        assertEquals("OFF in 3 mins", bar.getMenu().findItem(R.id.timer).getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("OFF in 1 min", bar.getMenu().findItem(R.id.timer).getTitle());
        // Reaching 300 seconds closes the screen and stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle(20);
        assertTrue(a.isFinishing());
        assertNull(host.service(FMPlayService.class));
    }

    /**
     * Each press is a separate ACTION_DOWN and ACTION_UP media-button broadcast aimed at the app's
     * own package. All the presses are sent before anything settles, so several presses arrive as
     * one group.
     */
    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(a.getPackageName())
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            }
        }
        host.settle(20);
        // Advances the main looper by 500 ms, so any delayed handling of the press group runs
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.settle(20);
    }

    /**
     * Counts buffering as on, so the asserts do not depend on whether the stream has finished
     * buffering.
     */
    boolean on() {
        return s.isStreaming || s.isBuffering;
    }

    @Test
    public void headsetPressCountsAndMediaKeysControlPlayback() {
        open();
        // Headset hook presses: one starts station 1, two skip to the next station, three go back
        // to the previous one, and one while playing stops.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertTrue(on() && s.stationId == 1);
        press(KeyEvent.KEYCODE_HEADSETHOOK, 2);
        assertTrue(on() && s.stationId == 2);
        press(KeyEvent.KEYCODE_HEADSETHOOK, 3);
        assertTrue(on() && s.stationId == 1);
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        assertFalse(on());
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        assertTrue(on() && s.stationId == 2);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1);
        assertTrue(on() && s.stationId == 1);
        // PLAY_PAUSE toggles playback. PAUSE while stopped and PLAY while playing change nothing,
        // and STOP stops.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertFalse(on());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
        assertFalse(on());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
        assertTrue(on());
        press(KeyEvent.KEYCODE_MEDIA_PLAY, 1);
        assertTrue(on());
        press(KeyEvent.KEYCODE_MEDIA_STOP, 1);
        assertFalse(on());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1);
        assertTrue(on());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, 1);
        assertFalse(on());
    }
}
