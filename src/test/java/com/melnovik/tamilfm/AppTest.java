package com.melnovik.tamilfm;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * Base of the app's tests: MockWebServer is the backend (stations, every POST, the streams), set
 * as API_BASE_URL before the app is created; a Host does the phone's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public abstract class AppTest {
    /**
     * Shared by all tests of a class: started once before them and shut down after them.
     */
    static MockWebServer server;
    /** What v1/stations.json answers; tests may replace it. */
    static volatile MockResponse stations;
    Host host;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Served from the server's thread, which is why stations is volatile; the @Before
                // sets it before each test.
                if (path.endsWith("v1/stations.json")) return stations;
                // Streams 1 and 2 play; any other stream path answers 404, so station 3 is
                // offline.
                if (path.startsWith("/stream/1") || path.startsWith("/stream/2")) return stream(path);
                if (path.startsWith("/stream/")) return new MockResponse().setResponseCode(404);
                // Every other request, including all POSTs, gets an empty JSON object.
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        // Must be set before the app reads it; each test's app is created after this.
        System.setProperty("API_BASE_URL", server.url("/").toString());
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        server.shutdown();
    }

    /** A fresh app process: receivers left registered by earlier tests must not answer this one's broadcasts. */
    @Before
    public void setUpHost() throws Exception {
        // Clears LocalBroadcastManager's private singleton by reflection, so the next getInstance
        // builds a new one with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        stations = stationList();
        host = new Host();
        // Drains requests left by earlier tests without waiting, so request() and nextRequest()
        // see only this test's.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) { }
    }

    /** Stops the players of services left running. */
    @After
    public void stopServices() {
        // Destroying each service runs its own stop path, ending its stream before the next test.
        for (ServiceController<? extends Service> c : host.services.values()) c.destroy();
    }

    /** Three stations; 1 and 2 stream with metadata, 3 is offline. */
    static MockResponse stationList() {
        // Stream links point back at this server, so they reach the stream paths in the
        // dispatcher.
        String base = server.url("/").toString();
        return new MockResponse().setBody("{\"STATIONS\":["
                + "{\"ID\":1,\"NAME\":\"One FM\",\"DESC\":\"First\",\"LINK\":\"" + base + "stream/1\",\"IMGURL\":\"\"},"
                + "{\"ID\":2,\"NAME\":\"Two FM\",\"DESC\":\"Second\",\"LINK\":\"" + base + "stream/2\",\"IMGURL\":\"\"},"
                + "{\"ID\":3,\"NAME\":\"Three FM\",\"DESC\":\"Third\",\"LINK\":\"" + base + "stream/3\",\"IMGURL\":\"\"}]}");
    }

    /** An endless-looking icy stream: 100-byte blocks, each followed by a StreamTitle block. */
    static MockResponse stream(String path) {
        Buffer body = new Buffer();
        byte[] meta = new byte[32];
        // "StreamTitle='Song of /stream/1';" is exactly 32 bytes; the title must fit into meta, or
        // arraycopy throws.
        byte[] title = ("StreamTitle='Song of " + path + "';").getBytes();
        System.arraycopy(title, 0, meta, 0, title.length);
        for (int i = 0; i < 3000; i++) {
            body.write(new byte[100]);
            // In icy metadata the length byte counts 16-byte units: 2 × 16 = 32, the size of meta,
            // zero-padded after the title.
            body.writeByte(2);
            body.write(meta);
        }
        // Each block is 100 + 1 + 32 = 133 bytes, 399,000 bytes in all; at 1320 bytes per 100 ms
        // that lasts about 30 s.
        return new MockResponse().setHeader("icy-metaint", "100").setHeader("Content-Type", "audio/aac")
                .setBody(body).throttleBody(1320, 100, TimeUnit.MILLISECONDS);
    }

    /** The next request to a path ending in path, skipping others; fails after 5 s. */
    static RecordedRequest request(String path) throws InterruptedException {
        while (true) {
            // Each wait is up to 5 s; requests to other paths are consumed and dropped.
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            assertNotNull("no request to " + path, r);
            if (r.getPath().endsWith(path)) return r;
        }
    }

    /** The next request within ms, or null. */
    static RecordedRequest nextRequest(long ms) throws InterruptedException {
        return server.takeRequest(ms, TimeUnit.MILLISECONDS);
    }

    static Map<String, String> form(RecordedRequest r) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : r.getBody().readUtf8().split("&")) {
            // Splits at the first '=' only; every pair needs one, or kv[1] throws.
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    static String snackbar(Activity activity) {
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // Null while no snackbar is shown.
        return text == null ? null : text.getText().toString();
    }

    static SharedPreferences prefs() {
        return UApp.getInstance().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
    }

    /** Terms accepted, so the launch goes on to the stations and the player. */
    static void acceptTerms() {
        prefs().edit().putBoolean("TOS_ACCEPTED", true).commit();
    }

    /** Launches the app from its launcher and waits for the player screen. */
    FMMainActivity openPlayer() {
        acceptTerms();
        host.launch(SplashScreenActivity.class, null);
        untilPlayer();
        // Lets the player's first posted work run before the player is returned.
        host.settle(50);
        return (FMMainActivity) host.top();
    }

    void untilPlayer() {
        host.until("player", new Host.Condition() {
            @Override
            public boolean holds() {
                return host.top() instanceof FMMainActivity;
            }
        });
    }
}
