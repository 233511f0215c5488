/*
 * Runs one stream and passes its reports on. startStreaming builds a MultiPlayer whose callbacks
 * each post a Report to a Handler on the main looper, so listener methods run only there. Each
 * Report checks the stopped flag when it runs, not when it is posted. So a report already queued
 * before stopStreaming is dropped as well. stopped is never reset, so an instance is good for a
 * single start and stop: once stopped, it reports nothing even if started again.
 */
package com.melnovik.tamilfm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

/**
 * Plays one station through MultiPlayer and passes its reports to the listener on the main
 * thread. After stopStreaming nothing more is reported, so a late stop of a replaced player never
 * reaches the service.
 */
final class StreamPlayer {

    interface StreamListener {
        void onStarted();

        void onMetadata(String metadata);

        void onStateChanged(boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering);

        void onError();
    }

    private static final String TAG = "StreamPlayer";

    /**
     * Package-private and set from outside; while it is null, every report is dropped.
     */
    StreamListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MultiPlayer player;
    /**
     * Volatile, so a stop is seen by whichever thread next reads the flag.
     */
    private volatile boolean stopped = false;

    /**
     * Runs on the main thread and reaches the listener only while this player is not stopped.
     */
    private abstract class Report implements Runnable {
        @Override
        public final void run() {
            if (!stopped && listener != null) {
                report(listener);
            }
        }

        /**
         * Called only from run(), on the main thread, with a listener that has just been checked
         * as non-null.
         */
        abstract void report(StreamListener l);
    }

    final void startStreaming(String link, String stationName) {
        Log.d(TAG, "Streaming " + stationName + " from " + link);
        player = new MultiPlayer(new PlayerCallback() {
            @Override
            public void playerStarted() {
                handler.post(new Report() {
                    @Override
                    void report(StreamListener l) {
                        l.onStarted();
                    }
                });
            }

            @Override
            public void playerPCMFeedBuffer(final boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
                handler.post(new Report() {
                    @Override
                    void report(StreamListener l) {
                        // Buffering is reported as the opposite of playing: isPlaying false gives
                        // (false, true), and true gives (true, false). The buffer size and
                        // capacity figures are ignored.
                        l.onStateChanged(isPlaying, !isPlaying);
                    }
                });
            }

            @Override
            public void playerStopped(int perf) {
                handler.post(new Report() {
                    @Override
                    void report(StreamListener l) {
                        l.onStateChanged(false, false);
                    }
                });
            }

            @Override
            public void playerException(Throwable t) {
                Log.w(TAG, "Stream failed: " + t);
                handler.post(new Report() {
                    @Override
                    void report(StreamListener l) {
                        l.onError();
                    }
                });
            }

            @Override
            public void playerMetadata(final String key, final String value) {
                // Only the StreamTitle key is forwarded. Any other metadata key is dropped here
                // and never posted.
                if ("StreamTitle".equals(key)) {
                    handler.post(new Report() {
                        @Override
                        void report(StreamListener l) {
                            l.onMetadata(value);
                        }
                    });
                }
            }
        });
        // Returns at once; every later outcome arrives only through the callbacks above.
        player.playAsync(link);
    }

    final void stopStreaming() {
        // Set before player.stop(), so the playerStopped report that stop may cause is dropped
        // when it runs.
        stopped = true;
        if (player != null) {
            player.stop();
            // Cleared, so a second stopStreaming is a no-op apart from the flag.
            player = null;
        }
    }
}
