/*
 * Checks the two station lists, All and Favorites, on the player's pager. The tests cover icon
 * loading from a separate mock image server, the comma-separated FAVORITES preference and how the
 * checkboxes edit it, which list Play draws from, and how the last tab is saved and announced.
 * Tests seed preferences or the station list response before openPlayer(), then read row views
 * through the static text and shown helpers. playAndStop reports which station the current tab
 * makes Play start.
 */
package com.melnovik.tamilfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;
import java.util.Base64;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;

public class StationsTest extends AppTest {

    /**
     * Base64 text that the icon server decodes and serves as an image/png body.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void listsShowStationsWithIconsAndFavoritesInSavedOrder() throws Exception {
        MockWebServer icons = new MockWebServer();
        // Answers every request path with the same PNG, so the test does not depend on the exact
        // path requested.
        icons.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Base64.getDecoder().decode(PNG)));
            }
        });
        icons.start();
        // Swaps only the first empty IMGURL in the stock station list for the icon server's URL,
        // so only the first row has an icon to load.
        stations = new MockResponse().setBody(stationList().getBody().readUtf8()
                .replaceFirst("\"IMGURL\":\"\"", "\"IMGURL\":\"" + icons.url("/one.png") + "\""));
        // Favorites saved as "3,1," must appear in that stored order, Three FM before One FM, and
        // not in list order.
        prefs().edit().putString("FAVORITES", "3,1,").commit();
        FMMainActivity a = openPlayer();
        final ListView all = (ListView) a.findViewById(R.id.mainStationList);
        host.until("icon", new Host.Condition() {
            @Override
            public boolean holds() {
                // Waits for all three rows and for the first row's icon to be visible. Once
                // loaded, the row's progress view is INVISIBLE rather than GONE.
                return all.getChildCount() == 3 && all.getChildAt(0).findViewById(R.id.iconImg).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.INVISIBLE, all.getChildAt(0).findViewById(R.id.progress).getVisibility());
        assertNotNull(((ImageView) all.getChildAt(0).findViewById(R.id.iconImg)).getDrawable());
        assertEquals("One FM", text(all.getChildAt(0), R.id.nameTxt));
        assertEquals("First", text(all.getChildAt(0), R.id.descTxt));
        assertEquals("Three FM", text(all.getChildAt(2), R.id.nameTxt));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        host.settle(100);
        ListView fav = (ListView) a.findViewById(R.id.favoriteStationList);
        assertEquals(2, fav.getChildCount());
        assertEquals("Three FM", text(fav.getChildAt(0), R.id.nameTxt));
        assertEquals("One FM", text(fav.getChildAt(1), R.id.nameTxt));
        // The extra server is shut down here, and only when every assert before it passes.
        icons.shutdown();
    }

    @Test
    public void favoriteCheckBoxesFeedBothListsAndThePlaylist() {
        FMMainActivity a = openPlayer();
        ListView all = (ListView) a.findViewById(R.id.mainStationList);
        ListView fav = (ListView) a.findViewById(R.id.favoriteStationList);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyMsgFav).getVisibility());
        // Checking rows 1 and 2 (Two FM and Three FM) stores "0,2,3,", and the empty-favorites
        // message hides.
        all.getChildAt(1).findViewById(R.id.favcheck).performClick();
        all.getChildAt(2).findViewById(R.id.favcheck).performClick();
        host.settle(50);
        assertEquals("0,2,3,", prefs().getString("FAVORITES", null));
        assertEquals(View.GONE, a.findViewById(R.id.emptyMsgFav).getVisibility());
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        host.settle(50);
        assertEquals(2, fav.getChildCount());
        // Unchecking Three FM on the favorites tab removes 3 from the string, drops its row, and
        // unchecks it in the All list as well.
        fav.getChildAt(1).findViewById(R.id.favcheck).performClick();
        host.settle(50);
        assertEquals("0,2,", prefs().getString("FAVORITES", null));
        assertEquals(1, fav.getChildCount());
        assertEquals("Two FM", text(fav.getChildAt(0), R.id.nameTxt));
        assertFalse(((CheckBox) all.getChildAt(2).findViewById(R.id.favcheck)).isChecked());
        // With the favorites tab shown, Play starts the only favorite, station 2. After the last
        // favorite is removed, Play falls back to station 1.
        assertEquals(2, playAndStop(a));
        fav.getChildAt(0).findViewById(R.id.favcheck).performClick();
        host.settle(50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyMsgFav).getVisibility());
        assertEquals(1, playAndStop(a));
    }

    /**
     * Takes the service right after the tap, waits until it streams, then stops it and returns the
     * station id it played.
     */
    int playAndStop(FMMainActivity a) {
        a.findViewById(R.id.btnPlay).performClick();
        final FMPlayService s = host.service(FMPlayService.class);
        host.until("playing", new Host.Condition() {
            @Override
            public boolean holds() {
                return s.isStreaming;
            }
        });
        a.findViewById(R.id.btnPlay).performClick();
        host.settle(50);
        return s.stationId;
    }

    @Test
    public void lastTabIsRestoredAndTabSwitchIsAnnounced() {
        FMMainActivity a = openPlayer();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        host.settle(50);
        // Switching tabs first announces the tab, then the switcher returns to "Welcome!" after
        // about 2 seconds (checked at 2200 ms).
        assertEquals("Playing Favorite Stations", shown(a, R.id.playbackInfoViewSwitcher));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals("Welcome!", shown(a, R.id.playbackInfoViewSwitcher));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(0);
        host.settle(50);
        assertEquals("Playing All Stations", shown(a, R.id.playbackInfoViewSwitcher));
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        // Finishing while the favorites tab is shown saves PLAY_FAVORITES as true, and the next
        // player opens on page 1.
        a.finish();
        host.settle(50);
        assertTrue(prefs().getBoolean("PLAY_FAVORITES", false));
        assertEquals(1, ((ViewPager) openPlayer().findViewById(R.id.pager)).getCurrentItem());
    }

    /** Robolectric's ViewAnimator shadow keeps its own index, so TextSwitcher.setText always fills child 1. */
    static String shown(FMMainActivity a, int switcher) {
        return ((TextView) ((TextSwitcher) a.findViewById(switcher)).getChildAt(1)).getText().toString();
    }

    /**
     * Reads the text of the TextView with the given id inside a list row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
