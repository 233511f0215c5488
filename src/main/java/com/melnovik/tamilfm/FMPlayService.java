/*
 * Runs radio playback as a foreground service that is controlled through local broadcasts:
 * play/pause, next, previous, station selection, sleep timer, playlist toggle and favorites
 * changes each arrive on their own action, and the service sends its state back as
 * PLAYBACK_SERVICE_INFO broadcasts. Every start follows the same steps. First stopPlayback reports
 * the previous listen time. Then a new StreamPlayer is created, whose listener writes the shared
 * isStreaming, isBuffering, playbackState and playbackMeta fields. Audio focus is requested, and
 * finally the station at currentStationIndex of currentList is streamed. currentList is either
 * allStations or a favorites copy, chosen by playFavorites, and the index is saved as LAST_STATION
 * when the service is destroyed. A connectivity receiver and an audio-focus listener stop playback
 * when the network or focus is lost and restart it on recovery under conditions they track.
 */
package com.melnovik.tamilfm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Works only as a started service, since onBind returns null. The notification posted from
 * onCreate keeps it in the foreground until onDestroy calls stopForeground.
 */
public class FMPlayService extends Service {
    /**
     * First status line sent as playbackState. It holds the station name while playing, an error
     * text after onError, and "Player stopped" after stopPlayback.
     */
    String playbackState = "Welcome!";
    /**
     * Second status line. It holds "Buffering" while a stream opens and stream metadata after
     * onMetadata. While streaming with it empty, broadcastPlaybackInfo fills it with the current
     * station's desc.
     */
    String playbackMeta = "";
    /**
     * Name and id of the station last started. They stay set after stopPlayback, so the
     * listen-time report and error events that follow a stop can still name the station.
     */
    String stationName;
    int stationId;
    boolean isStreaming = false;
    boolean isBuffering = false;
    /**
     * Null whenever stopPlayback has run; each start puts a new instance here before asking for
     * audio focus.
     */
    private StreamPlayer streamPlayer;
    private List<Station> allStations;
    private List<Station> favoriteStations;
    /**
     * Refers to allStations or favoriteStations itself, not to a copy. Every start reads link,
     * name and id from the entry at currentStationIndex.
     */
    private List<Station> currentList;
    /**
     * Position in currentList of the station to play. It is seeded from LAST_STATION through
     * refreshCurrentList and saved back in onDestroy.
     */
    private int currentStationIndex;
    private boolean sleepTimerEnabled = false;
    /**
     * Minutes for the sleep timer; 30 is also the value used when the toggle intent carries no
     * sleepTimerValue.
     */
    private int sleepTimerMinutes = 30;
    private SleepTimer sleepTimer = null;
    private boolean playFavorites;
    /**
     * Copy of playFavorites taken whenever a start begins. After a playlist toggle without a
     * restart, it still reports the setting that was in force when playback started.
     */
    private boolean currentListIsFavorite = false;
    /**
     * Position kept for the list that is not in use. refreshCurrentList swaps it with
     * currentStationIndex, so each list returns to its own position after a toggle.
     */
    private int savedStationIndex = 0;
    /**
     * Music volume saved when focus is lost with ducking allowed; 0 means there is nothing to
     * restore on focus gain.
     */
    private int savedVolume = 0;
    /**
     * Set when a transient focus loss interrupts streaming, so that AUDIOFOCUS_GAIN restarts the
     * station.
     */
    private boolean resumeAfterFocusGain = false;
    private Context appContext;
    /**
     * Epoch seconds at which the current stream reported onStarted. 0 means no listening session
     * is pending, which stopPlayback uses to skip reporting.
     */
    long listenStartTime = 0;

    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private SharedPreferences preferences;
    UApp app;
    com.google.android.gms.analytics.Tracker tracker;
    /**
     * Answers GET_PLAYBACK_SERVICE_INFO requests with a full state broadcast without changing any
     * state.
     */
    private final BroadcastReceiver playbackInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FMPlayService.this.broadcastPlaybackInfo();
        }
    };

    /**
     * Can be called when nothing plays: the null check skips the player and a zero listenStartTime
     * skips reporting. The stopped state is still broadcast and the stopped notification reposted
     * either way.
     */
    final void stopPlayback() {
        if (streamPlayer != null) {
            streamPlayer.stopStreaming();
            streamPlayer = null;
        }

        isStreaming = false;
        isBuffering = false;
        playbackState = "Player stopped";
        playbackMeta = "";
        broadcastPlaybackInfo();
        showNotification("Player stopped", false);
        // Example: a stream started at second 1,000 and stopped at second 1,125 gives 125 seconds,
        // which is sent as listen time and logged as about 2.083 minutes. A session shorter than 5
        // seconds, or one with no recorded start, sends nothing.
        long listenSeconds = (System.currentTimeMillis() / 1000L)-listenStartTime;
        if(listenStartTime!=0&&listenSeconds>=5){
            app.apiClient.listenTime(stationId, listenSeconds).clone().enqueue(new UApp.DefaultCallback());

            Bundle params = new Bundle();
            params.putInt("item_id", stationId);
            params.putString("item_name", stationName);
            params.putDouble("value", listenSeconds / 60.0);
            app.logEvent("ListenStation",params);
        }
        // Clearing the start time keeps a second stopPlayback from reporting the same session
        // again.
        listenStartTime = 0;
    }


    /**
     * Posts the single service notification with id 5 through startForeground, so each call
     * replaces the previous text and keeps the service in the foreground; playing true selects the
     * playing icon.
     */
    final void showNotification(String text, boolean playing) {
        // The playing flag only chooses the small icon; the text is whatever the caller passes.
        int icon = playing ? R.drawable.ic_notification : R.drawable.ic_notification_stop;

// Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, FMMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing FMMainActivity to the front instead of
        // stacking a new one on top of it.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

// Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        notifyIntent,
                        0
                );
        // The channel id must match the channel created in onCreate, or the notification cannot be
        // posted on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "DEFAULT_CHANNEL");
        builder = builder.setContentTitle("Tamil FM Player")
                .setContentText(text)
                .setSmallIcon(icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_launcher));
        builder = builder.setTicker(text);
        // An ongoing notification cannot be swiped away while the service is in the foreground.
        builder.setOngoing(true);
        builder.setContentIntent(notifyPendingIntent);
        builder.setColor(appContext.getResources().getColor(R.color.colorAccent));
        builder.setShowWhen(false);

        startForeground(5, builder.build());
    }

    /**
     * Toggle handler: when neither streaming nor buffering, it starts the station at
     * currentStationIndex; otherwise it only stops. Its start path is repeated in nextReceiver,
     * previousReceiver, stationSelectReceiver, the connectivity receiver and the focus-gain case.
     */
    private final BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isStreaming && !isBuffering) {
                // Records which list setting this start is using, for the currentListIsFavorite
                // extra.
                currentListIsFavorite = playFavorites;

                // Runs before the new player is made, so an instance that onError left in
                // streamPlayer is stopped and its listen time reported.
                stopPlayback();

                streamPlayer = new StreamPlayer();
                // The listener is the only path by which the stream's progress changes the shared
                // state fields, and each callback broadcasts the result.
                streamPlayer.listener=new StreamPlayer.StreamListener(){
                    @Override
                    public void onStarted () {
                        isStreaming = true;
                        isBuffering = false;
                        playbackState = stationName;
                        playbackMeta = "";
                        broadcastPlaybackInfo();


                        // Record Normal Hit
                        app.apiClient.stationHit(app.getUniqueId(), stationId).clone().enqueue(new UApp.DefaultCallback());


                        // Stored in seconds to match the subtraction in stopPlayback; the listen
                        // clock starts here, not when the request was made.
                        listenStartTime = System.currentTimeMillis() / 1000L;

                        // Analytics
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Listening FM").setAction("Playing").setLabel(stationName).build());
                    }


                    @Override
                    public void onMetadata (String metadata){
                        // Stream metadata replaces the desc or "Buffering" text until the next
                        // start or stop.
                        playbackMeta = metadata;
                        broadcastPlaybackInfo();
                    }

                    @Override
                    public void onStateChanged (boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering){
                        // Playing is tested first, so the pair (true, true) counts as playing.
                        // Only (false, false) falls through to stopPlayback.
                        if (aacPlayerIsPlaying) {
                            //PLAY
                            isBuffering = false;
                            isStreaming = true;
                            broadcastPlaybackInfo();
                            return;
                        }

                        if (aacPlayerIsBuffering) {
                            //BUFFER
                            isBuffering = true;
                            isStreaming = false;
                            broadcastPlaybackInfo();
                            return;
                        }

                        //STOP
                        stopPlayback();
                    }

                    @Override
                    public void onError () {
                        // Leaves streamPlayer and listenStartTime as they are. The next start's
                        // stopPlayback still stops that player and reports any time recorded
                        // before the error.
                        isStreaming = false;
                        isBuffering = false;

                        // A connected network means the station itself failed; no network means
                        // the error is shown as a connection problem instead.
                        if (isNetworkConnected()) {
                            showNotification(stationName + " is offline", false);
                            playbackState = stationName + " is offline";
                            playbackMeta = "";
                            //PLAY Offline Sound
                            if (offlineSound == null) {
                                offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                                offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                                offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                        offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                    }
                                });
                            } else
                                offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);

                            broadcastPlaybackInfo();

                            //Analytics
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Playback").setLabel(stationName).build());

                            Bundle params = new Bundle();
                            params.putInt("item_id", stationId);
                            params.putString("item_name", stationName);
                            app.logEvent("StationError",params);

                        } else {
                            // Same offline sound as the other branch, but here the UI is also told
                            // the network is unavailable.
                            showNotification("Please check Internet Connection!", false);
                            playbackState = "Please check Internet Connection!";
                            playbackMeta = "";

                            //PLAY Offline Sound
                            if (offlineSound == null) {
                                offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                                offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                                offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                        offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                    }
                                });
                            } else
                                offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                            broadcastPlaybackInfo();
                            // The flag is read again at send time rather than reusing the result
                            // of the check above.
                            Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                            intent2.putExtra("isInternetAvailable", isNetworkConnected());
                            LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
                        }
                    }
                };

                // If focus is refused, nothing streams. The new player stays unused in
                // streamPlayer, and the state left by stopPlayback, "Player stopped", is what the
                // UI sees.
                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // An empty list is checked after focus is granted. It shows a toast and logs
                    // the event instead of calling get on index 0.
                    if (currentList.size() == 0) {
                        Toast toast = Toast.makeText(FMPlayService.this, "No Radio Stations found. Please check your Internet Connection and Restart the App.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Empty List").build());
                        return;
                    }

                    // The three station fields are set before the notification and broadcast so
                    // both name the new station, and so onStarted and onError can use them later.
                    String link = currentList.get(currentStationIndex).link;
                    stationName = currentList.get(currentStationIndex).name;
                    stationId = currentList.get(currentStationIndex).id;

                    showNotification("Playing " + stationName, true);
                    playbackState = stationName;
                    // The buffering flags and text set here stay until onStarted or onStateChanged
                    // reports otherwise.
                    playbackMeta = "Buffering";
                    isBuffering = true;
                    isStreaming = false;

                    broadcastPlaybackInfo();

                    // Called last, after the state is published, so listener callbacks cannot be
                    // overwritten by the buffering state set above.
                    FMPlayService.this.streamPlayer.startStreaming(link, stationName);
                }
            } else {
                // Any press while streaming or buffering only stops; a second press starts again.
                stopPlayback();
            }
        }
    };

    /**
     * Advances with wraparound and always restarts playback, whether or not something was playing.
     * In a 10-station list, index 9 goes to 0 and any other index goes up by one.
     */
    private final BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With an empty list, index 0 is not equal to -1, so it becomes 1. The empty-list
            // check further down returns before any get.
            if (currentStationIndex == currentList.size() - 1)
                currentStationIndex = 0;
            else
                currentStationIndex++;


            // Same start sequence as in playPauseReceiver, applied to the new index.
            currentListIsFavorite = playFavorites;

            stopPlayback();
            streamPlayer = new StreamPlayer();
            streamPlayer.listener=new StreamPlayer.StreamListener(){
                @Override
                public void onStarted () {
                    isStreaming = true;
                    isBuffering = false;
                    playbackState = stationName;
                    playbackMeta = "";
                    broadcastPlaybackInfo();

                    // Record Normal Hit
                    app.apiClient.stationHit(app.getUniqueId(), stationId).clone().enqueue(new UApp.DefaultCallback());
                    listenStartTime = System.currentTimeMillis() / 1000L;

                    // Analytics
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Listening FM").setAction("Playing").setLabel(stationName).build());
                }

                @Override
                public void onMetadata (String metadata){
                    playbackMeta = metadata;
                    broadcastPlaybackInfo();
                }

                @Override
                public void onStateChanged (boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering){
                    if (aacPlayerIsPlaying) {
                        //PLAY
                        isBuffering = false;
                        isStreaming = true;
                        broadcastPlaybackInfo();
                        return;
                    }

                    if (aacPlayerIsBuffering) {
                        //BUFFER
                        isBuffering = true;
                        isStreaming = false;
                        broadcastPlaybackInfo();
                        return;
                    }

                    //STOP
                    stopPlayback();
                }

                @Override
                public void onError () {
                    isStreaming = false;
                    isBuffering = false;

                    if (isNetworkConnected()) {
                        showNotification(stationName + " is offline", false);
                        playbackState = stationName + " is offline";
                        playbackMeta = "";
                        //PLAY Offline Sound
                        if (offlineSound == null) {
                            offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                            offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                            offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                }
                            });
                        } else
                            offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);

                        broadcastPlaybackInfo();

                        //Analytics
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Playback").setLabel(stationName).build());
                        Bundle params = new Bundle();
                        params.putInt("item_id", stationId);
                        params.putString("item_name", stationName);
                        app.logEvent("StationError",params);

                    } else {
                        showNotification("Please check Internet Connection!", false);
                        playbackState = "Please check Internet Connection!";
                        playbackMeta = "";

                        //PLAY Offline Sound
                        if (offlineSound == null) {
                            offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                            offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                            offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                }
                            });
                        } else
                            offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                        broadcastPlaybackInfo();
                        Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                        intent2.putExtra("isInternetAvailable", isNetworkConnected());
                        LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
                    }
                }
            };

            // As in playPauseReceiver, refused focus leaves the index advanced but nothing
            // playing.
            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (currentList.size() == 0) {
                    Toast toast = Toast.makeText(FMPlayService.this, "No Radio Stations found. Please check your Internet Connection and Restart the App.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Empty List").build());
                    return;
                }

                String link = currentList.get(currentStationIndex).link;
                stationName = currentList.get(currentStationIndex).name;
                stationId = currentList.get(currentStationIndex).id;

                showNotification("Playing " + stationName, true);
                playbackState = stationName;
                playbackMeta = "Buffering";
                isBuffering = true;
                isStreaming = false;

                broadcastPlaybackInfo();

                FMPlayService.this.streamPlayer.startStreaming(link, stationName);
            }
        }
    };

    /**
     * Steps back with wraparound and always restarts. In a 10-station list, index 0 goes to 9 and
     * any other index goes down by one.
     */
    private final BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With an empty list, index 0 becomes size - 1, that is -1. The empty-list check below
            // returns before that index is used.
            if (currentStationIndex == 0)
                currentStationIndex = currentList.size() - 1;
            else
                currentStationIndex--;

            currentListIsFavorite = playFavorites;

            // Same start sequence as in playPauseReceiver, applied to the new index.
            stopPlayback();
            streamPlayer = new StreamPlayer();
            streamPlayer.listener=new StreamPlayer.StreamListener(){
                @Override
                public void onStarted () {
                    isStreaming = true;
                    isBuffering = false;
                    playbackState = stationName;
                    playbackMeta = "";
                    broadcastPlaybackInfo();

// Record Normal Hit
                    app.apiClient.stationHit(app.getUniqueId(), stationId).clone().enqueue(new UApp.DefaultCallback());
                    listenStartTime = System.currentTimeMillis() / 1000L;

                    // Analytics
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Listening FM").setAction("Playing").setLabel(stationName).build());
                }

                @Override
                public void onMetadata (String metadata){
                    playbackMeta = metadata;
                    broadcastPlaybackInfo();
                }

                @Override
                public void onStateChanged (boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering){
                    if (aacPlayerIsPlaying) {
                        //PLAY
                        isBuffering = false;
                        isStreaming = true;
                        broadcastPlaybackInfo();
                        return;
                    }

                    if (aacPlayerIsBuffering) {
                        //BUFFER
                        isBuffering = true;
                        isStreaming = false;
                        broadcastPlaybackInfo();
                        return;
                    }

                    //STOP
                    stopPlayback();
                }

                @Override
                public void onError () {
                    isStreaming = false;
                    isBuffering = false;

                    if (isNetworkConnected()) {
                        showNotification(stationName + " is offline", false);
                        playbackState = stationName + " is offline";
                        playbackMeta = "";
                        //PLAY Offline Sound
                        if (offlineSound == null) {
                            offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                            offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                            offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                }
                            });
                        } else
                            offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);

                        broadcastPlaybackInfo();

                        //Analytics
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Playback").setLabel(stationName).build());
                        Bundle params = new Bundle();
                        params.putInt("item_id", stationId);
                        params.putString("item_name", stationName);
                        app.logEvent("StationError",params);

                    } else {
                        showNotification("Please check Internet Connection!", false);
                        playbackState = "Please check Internet Connection!";
                        playbackMeta = "";

                        //PLAY Offline Sound
                        if (offlineSound == null) {
                            offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                            offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                            offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                }
                            });
                        } else
                            offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                        broadcastPlaybackInfo();
                        Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                        intent2.putExtra("isInternetAvailable", isNetworkConnected());
                        LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
                    }
                }
            };

            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (currentList.size() == 0) {
                    Toast toast = Toast.makeText(FMPlayService.this, "No Radio Stations found. Please check your Internet Connection and Restart the App.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Empty List").build());
                    return;
                }

                String link = currentList.get(currentStationIndex).link;
                stationName = currentList.get(currentStationIndex).name;
                stationId = currentList.get(currentStationIndex).id;

                showNotification("Playing " + stationName, true);
                playbackState = stationName;
                playbackMeta = "Buffering";
                isBuffering = true;
                isStreaming = false;

                broadcastPlaybackInfo();

                FMPlayService.this.streamPlayer.startStreaming(link, stationName);
            }
        }
    };

    /**
     * Starts the station the UI picked, replacing anything that was playing.
     */
    private final BroadcastReceiver stationSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The position is taken only when it is below the list size. A missing extra reads as
            // 0, and a position at or beyond the size keeps the previous index, so the previous
            // station restarts.
            if (currentList.size() > intent.getIntExtra("currentStationPosition", 0))
                currentStationIndex = intent.getIntExtra("currentStationPosition", 0);

            currentListIsFavorite = playFavorites;

            // Same start sequence as in playPauseReceiver from here on.
            stopPlayback();

            streamPlayer = new StreamPlayer();
            streamPlayer.listener=new StreamPlayer.StreamListener(){
                @Override
                public void onStarted () {
                    isStreaming = true;
                    isBuffering = false;
                    playbackState = stationName;
                    playbackMeta = "";
                    broadcastPlaybackInfo();

                    // Record Normal Hit
                    app.apiClient.stationHit(app.getUniqueId(), stationId).clone().enqueue(new UApp.DefaultCallback());
                    listenStartTime = System.currentTimeMillis() / 1000L;

                    // Analytics
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Listening FM").setAction("Playing").setLabel(stationName).build());
                }

                @Override
                public void onMetadata (String metadata){
                    playbackMeta = metadata;
                    broadcastPlaybackInfo();
                }

                @Override
                public void onStateChanged (boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering){
                    if (aacPlayerIsPlaying) {
                        //PLAY
                        isBuffering = false;
                        isStreaming = true;
                        broadcastPlaybackInfo();
                        return;
                    }

                    if (aacPlayerIsBuffering) {
                        //BUFFER
                        isBuffering = true;
                        isStreaming = false;
                        broadcastPlaybackInfo();
                        return;
                    }

                    //STOP
                    stopPlayback();
                }

                @Override
                public void onError () {
                    isStreaming = false;
                    isBuffering = false;

                    if (isNetworkConnected()) {
                        showNotification(stationName + " is offline", false);
                        playbackState = stationName + " is offline";
                        playbackMeta = "";
                        //PLAY Offline Sound
                        if (offlineSound == null) {
                            offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                            offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                            offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                }
                            });
                        } else
                            offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);

                        broadcastPlaybackInfo();

                        //Analytics
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Playback").setLabel(stationName).build());
                        Bundle params = new Bundle();
                        params.putInt("item_id", stationId);
                        params.putString("item_name", stationName);
                        app.logEvent("StationError",params);

                    } else {
                        showNotification("Please check Internet Connection!", false);
                        playbackState = "Please check Internet Connection!";
                        playbackMeta = "";

                        //PLAY Offline Sound
                        if (offlineSound == null) {
                            offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                            offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                            offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                }
                            });
                        } else
                            offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                        broadcastPlaybackInfo();
                        Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                        intent2.putExtra("isInternetAvailable", isNetworkConnected());
                        LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
                    }
                }
            };

            if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (currentList.size() == 0) {
                    Toast toast = Toast.makeText(FMPlayService.this, "No Radio Stations found. Please check your Internet Connection and Restart the App.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Empty List").build());
                    return;
                }

                String link = currentList.get(currentStationIndex).link;
                stationName = currentList.get(currentStationIndex).name;
                stationId = currentList.get(currentStationIndex).id;

                showNotification("Playing " + stationName, true);
                playbackState = stationName;
                playbackMeta = "Buffering";
                isBuffering = true;
                isStreaming = false;

                broadcastPlaybackInfo();

                FMPlayService.this.streamPlayer.startStreaming(link, stationName);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; components talk to the service only through local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        appContext = this.getApplicationContext();
        app= UApp.getInstance();
        // These actions go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackInfoReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.GET_PLAYBACK_SERVICE_INFO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(playPauseReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.PLAY_PAUSE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(nextReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.NEXT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(previousReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.PREVIOUS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stationSelectReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.LIST_ITEM_CLICK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sleepTimerReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.TOGGLE_SLEEP_TIMER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistToggleReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.TOGGLE_PLAYLIST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(favoritesChangedReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.FAVORITES_CHANGED"));
        // CONNECTIVITY_ACTION is a system broadcast, so this receiver is registered on the context
        // rather than on LocalBroadcastManager.
        registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hardware media-button events are routed to RemoteControlReceiver; AUDIOFOCUS_GAIN
        // registers it again.
        mediaButtonComponent = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        // allStations must be set before buildFavoriteList, which scans it to resolve favorite
        // ids.
        allStations = app.stations;
        favoriteStations = buildFavoriteList();
        currentList = allStations;
        preferences = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        // LAST_STATION is read into savedStationIndex. refreshCurrentList then swaps it into
        // currentStationIndex, which is still 0 at this point. For example, a saved 7 in a
        // 20-station list becomes the current index 7, with 0 kept as the saved one.
        savedStationIndex = preferences.getInt("LAST_STATION", 0);
        playFavorites = preferences.getBoolean("PLAY_FAVORITES", false);
        currentListIsFavorite = playFavorites;
        refreshCurrentList();

        tracker = app.getTracker();

        // Channels exist only from Android O onward; the channel has to exist before
        // showNotification posts to "DEFAULT_CHANNEL".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("DEFAULT_CHANNEL", "Default", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Puts the service in the foreground right away with the stopped icon.
        showNotification("Top to Open", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The JVM accepts a URL stream handler factory only once. Later starts throw an Error
            // here, which the empty catch absorbs, so every onStartCommand after the first leaves
            // the installed factory in place.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Only icy URLs get IcyURLStreamHandler; returning null lets every other
                    // protocol use the default handler.
                    if ("icy".equals(protocol)) {
                        return new IcyURLStreamHandler();
                    }
                    return null;
                }
            });
        } catch (Throwable t) {
        }

        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Stops playback first so listen time is reported, releases the offline sound and audio focus,
     * then persists the index and unregisters everything registered in onCreate.
     */
    @Override
    public void onDestroy() {
        // Runs before the receivers are unregistered, so the final state broadcast and listen-time
        // report are still sent.
        stopPlayback();
        stopForeground(true);
        if (sleepTimer != null)
            sleepTimer.cancelTimer();
        if (offlineSound != null)
            offlineSound.release();
        audioManager.abandonAudioFocus(audioFocusListener);

        SharedPreferences.Editor editor = preferences.edit();
        // Saved under the key that onCreate reads back; apply writes it asynchronously.
        editor.putInt("LAST_STATION", currentStationIndex);
        editor.apply();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playPauseReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nextReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(previousReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stationSelectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sleepTimerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistToggleReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favoritesChangedReceiver);
        unregisterReceiver(connectivityReceiver);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        super.onDestroy();
    }

    /**
     * Picks the list and swaps positions between the two lists. Example: index 3 in all stations
     * with saved 0; switching to 5 favorites gives index 0 and saved 3, and switching back to 20
     * stations gives index 3 and saved 0 again.
     */
    private void refreshCurrentList() {
        // Favorites are used only when requested and non-empty; with no favorites, the
        // all-stations list is used even while playFavorites is true.
        currentList = (playFavorites && favoriteStations.size() != 0) ? favoriteStations : allStations;

        // If the saved position does not fit the new list, for example saved 8 with 5 entries, the
        // index resets to 0 and savedStationIndex is left unchanged.
        if (currentList.size() - 1 >= savedStationIndex) {
            // Swaps the saved and the current index
            int index = savedStationIndex;
            savedStationIndex = currentStationIndex;
            currentStationIndex = index;
        } else
            currentStationIndex = 0;
    }

    final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as disconnected.
        NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;

        return ((ni != null) && ni.isConnected());
    }

    /**
     * Builds new Station copies holding id, name, desc and link, in the order loadFavorites
     * returns the ids. An id with no match in allStations is skipped, and a repeated id gives a
     * repeated entry.
     */
    private List<Station> buildFavoriteList() {
        List<Station> list = new ArrayList<>();
        for (int i : app.loadFavorites()) {
            for (int j = 0; j < allStations.size(); j++) {
                if (i == allStations.get(j).id) {
                    Station station = new Station();
                    station.id = allStations.get(j).id;
                    station.name = allStations.get(j).name;
                    station.desc = allStations.get(j).desc;
                    station.link = allStations.get(j).link;
                    list.add(station);
                }
            }
        }
        return list;
    }

    /**
     * Publishes the full state to local listeners and mirrors the playing flags and station id
     * into the UApp singleton. It reads currentList at currentStationIndex only while isStreaming
     * is true.
     */
    final void broadcastPlaybackInfo() {
        Intent broadcastIntent = new Intent("COM.MELNOVIK.TAMILFM.PLAYBACK_SERVICE_INFO");
        broadcastIntent.putExtra("isStreaming", isStreaming);
        broadcastIntent.putExtra("isBuffering", isBuffering);
        broadcastIntent.putExtra("playbackState", playbackState);
        broadcastIntent.putExtra("stationName", stationName);

        // This writes the desc into the playbackMeta field itself, not only into the intent. Later
        // broadcasts keep showing the desc until metadata or a stop replaces it.
        if (isStreaming && playbackMeta.isEmpty()) {
            if (currentList.get(currentStationIndex).desc != null)
                playbackMeta = currentList.get(currentStationIndex).desc;
        }

        broadcastIntent.putExtra("playbackMeta", playbackMeta);

        broadcastIntent.putExtra("sleepTimer", sleepTimerEnabled);
        broadcastIntent.putExtra("sleepTimerValue", sleepTimerMinutes);
        // sleepCountDown is added only while a timer object exists, so receivers must not expect
        // it when the timer is off.
        if (sleepTimer != null)
            broadcastIntent.putExtra("sleepCountDown", sleepTimer.minutesLeft);

        broadcastIntent.putExtra("playFavorite", playFavorites);
        broadcastIntent.putExtra("currentListIsFavorite", currentListIsFavorite);
        broadcastIntent.putExtra("currentStationPosition", currentStationIndex);
        broadcastIntent.putExtra("currentStationID", stationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // Other parts of the app can read the playing state from UApp without waiting for a
        // broadcast.
        UApp.getInstance().isStreaming=isStreaming;
        UApp.getInstance().isBuffering=isBuffering;
        UApp.getInstance().stationId=stationId;
    }

    /**
     * Each enable replaces any running timer with a new one for the given minutes; a disable
     * cancels and clears it.
     */
    private final BroadcastReceiver sleepTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sleepTimerEnabled = intent.getBooleanExtra("sleepTimer", false);
            sleepTimerMinutes = intent.getIntExtra("sleepTimerValue", 30);

            if (sleepTimerEnabled) {
                if (sleepTimer != null) {
                    sleepTimer.cancelTimer();
                    sleepTimer = null;
                }

                // Minutes are converted to milliseconds, so 30 minutes becomes 1,800,000 ms.
                sleepTimer = new SleepTimer(context, sleepTimerMinutes * 60000);
                sleepTimer.running=true;
                sleepTimer.start();

                com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Sleep Timer").setAction("Set Sleep Timer").setLabel("Timer Value (Mins)");
                // The chosen minutes are attached to the analytics event as its value.
                eventBuilder.set("&ev", Long.toString(sleepTimerMinutes));
                tracker.send(eventBuilder.build());
            } else {
                if (sleepTimer != null) {
                    sleepTimer.cancelTimer();
                    sleepTimer = null;
                }
            }
        }
    };

    /**
     * Set when a network loss interrupts playback, and cleared after the next reconnect handling.
     */
    boolean resumeOnNetwork = false;
    /**
     * True during the 10-second window after a loss in which a reconnect still restarts playback.
     * It starts as true.
     */
    boolean networkSettling = true;
    /**
     * Stops playback when the connection drops mid-stream and restarts it if the network returns
     * within 10 seconds. A loss at 0 s followed by a reconnect at 4 s resumes; a reconnect at 12 s
     * does not, because networkSettling has turned false.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        Runnable settleRunnable = new Runnable() {
            @Override
            public void run() {
                networkSettling = false;
            }
        };
        // Created with the service's fields, so the delayed runnable runs on that thread's looper.
        Handler settleHandler = new Handler();
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a loss that interrupts buffering or streaming arms the resume logic; a loss
            // while stopped is ignored.
            if ((isBuffering || isStreaming) && !isNetworkConnected()) {
                // Each loss restarts the settle window.
                settleHandler.removeCallbacks(settleRunnable);
                resumeOnNetwork = true;
                networkSettling = true;
                // 10,000 ms after the last loss, networkSettling turns false and resuming is no
                // longer allowed.
                settleHandler.postDelayed(settleRunnable, 10000);
                stopPlayback();

                Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                intent2.putExtra("isInternetAvailable", isNetworkConnected());
                LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
            }
            // On a loss the check above has just seen no network, so this branch runs only on a
            // later broadcast that finds the connection back.
            if (isNetworkConnected() && resumeOnNetwork && networkSettling) {

                // Same start sequence as in playPauseReceiver, restarting the station at the
                // current index.
                currentListIsFavorite = playFavorites;

                stopPlayback();

                streamPlayer = new StreamPlayer();
                streamPlayer.listener=new StreamPlayer.StreamListener(){
                    @Override
                    public void onStarted () {
                        isStreaming = true;
                        isBuffering = false;
                        playbackState = stationName;
                        playbackMeta = "";
                        broadcastPlaybackInfo();

                        // Record Normal Hit
                        app.apiClient.stationHit(app.getUniqueId(), stationId).clone().enqueue(new UApp.DefaultCallback());
                        listenStartTime = System.currentTimeMillis() / 1000L;

                        // Analytics
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Listening FM").setAction("Playing").setLabel(stationName).build());
                    }


                    @Override
                    public void onMetadata (String metadata){
                        playbackMeta = metadata;
                        broadcastPlaybackInfo();
                    }

                    @Override
                    public void onStateChanged (boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering){
                        if (aacPlayerIsPlaying) {
                            //PLAY
                            isBuffering = false;
                            isStreaming = true;
                            broadcastPlaybackInfo();
                            return;
                        }

                        if (aacPlayerIsBuffering) {
                            //BUFFER
                            isBuffering = true;
                            isStreaming = false;
                            broadcastPlaybackInfo();
                            return;
                        }

                        //STOP
                        stopPlayback();
                    }

                    @Override
                    public void onError () {
                        isStreaming = false;
                        isBuffering = false;

                        if (isNetworkConnected()) {
                            showNotification(stationName + " is offline", false);
                            playbackState = stationName + " is offline";
                            playbackMeta = "";
                            //PLAY Offline Sound
                            if (offlineSound == null) {
                                offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                                offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                                offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                        offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                    }
                                });
                            } else
                                offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);

                            broadcastPlaybackInfo();

                            //Analytics
                            tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Playback").setLabel(stationName).build());
                            Bundle params = new Bundle();
                            params.putInt("item_id", stationId);
                            params.putString("item_name", stationName);
                            app.logEvent("StationError",params);

                        } else {
                            showNotification("Please check Internet Connection!", false);
                            playbackState = "Please check Internet Connection!";
                            playbackMeta = "";

                            //PLAY Offline Sound
                            if (offlineSound == null) {
                                offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                                offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                                offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                        offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                    }
                                });
                            } else
                                offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                            broadcastPlaybackInfo();
                            Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                            intent2.putExtra("isInternetAvailable", isNetworkConnected());
                            LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
                        }
                    }
                };

                // Empty-list handling uses else rather than return here, so resumeOnNetwork is
                // still cleared below.
                if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    if (currentList.size() == 0) {
                        Toast toast = Toast.makeText(FMPlayService.this, "No Radio Stations found. Please check your Internet Connection and Restart the App.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Empty List").build());
                    } else {
                        String link = currentList.get(currentStationIndex).link;
                        stationName = currentList.get(currentStationIndex).name;
                        stationId = currentList.get(currentStationIndex).id;

                        showNotification("Playing " + stationName, true);
                        playbackState = stationName;
                        playbackMeta = "Buffering";
                        isBuffering = true;
                        isStreaming = false;

                        broadcastPlaybackInfo();

                        FMPlayService.this.streamPlayer.startStreaming(link, stationName);
                    }
                }
                // Cleared whether or not the restart actually began, so one reconnect gets one
                // resume attempt.
                resumeOnNetwork = false;
            }
        }
    };
    /**
     * One sound pool shared by every listener's onError and released in onDestroy; offlineSoundId
     * is the sample loaded into it.
     */
    SoundPool offlineSound = null;
    int offlineSoundId = 0;
    /**
     * Reacts to focus changes caused by the play requests. A full loss stops the stream, a
     * transient loss pauses and remembers it, gain resumes and restores volume, and ducking halves
     * the volume.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    System.out.println("Audio Focus Loss");
                    // After a permanent loss focus is abandoned, so playback starts again only
                    // through a new requestAudioFocus from a start path. Only streaming is
                    // stopped; a stream still buffering keeps going.
                    audioManager.abandonAudioFocus(audioFocusListener);
                    if (isStreaming)
                        stopPlayback();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    System.out.println("Audio Focus Transient");
                    // The resume flag is set even when buffering, but playback is stopped only
                    // when streaming and not buffering.
                    if (isStreaming)
                        resumeAfterFocusGain = true;
                    if (!isBuffering && isStreaming)
                        stopPlayback();
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Media-button routing is registered again each time focus returns.
                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                    System.out.println("Audio Focus Gain " + savedVolume);

                    // Resumes only after an interrupted stream that has not already restarted. It
                    // uses the same start sequence as playPauseReceiver, including a fresh focus
                    // request.
                    if (resumeAfterFocusGain && !isStreaming) {
                        currentListIsFavorite = playFavorites;

                        stopPlayback();

                        streamPlayer = new StreamPlayer();
                        streamPlayer.listener=new StreamPlayer.StreamListener(){
                            @Override
                            public void onStarted () {
                                    isStreaming = true;
                                    isBuffering = false;
                                    playbackState = stationName;
                                    playbackMeta = "";
                                    broadcastPlaybackInfo();

                                    // Record Normal Hit
                                    app.apiClient.stationHit(app.getUniqueId(), stationId).clone().enqueue(new UApp.DefaultCallback());
                                    listenStartTime = System.currentTimeMillis() / 1000L;

                                    // Analytics
                                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Listening FM").setAction("Playing").setLabel(stationName).build());
                                }


                            @Override
                            public void onMetadata (String metadata){
                                playbackMeta = metadata;
                                broadcastPlaybackInfo();
                            }

                            @Override
                            public void onStateChanged (boolean aacPlayerIsPlaying, boolean aacPlayerIsBuffering){
                                if (aacPlayerIsPlaying) {
                                    //PLAY
                                    isBuffering = false;
                                    isStreaming = true;
                                    broadcastPlaybackInfo();
                                    return;
                                }

                                if (aacPlayerIsBuffering) {
                                    //BUFFER
                                    isBuffering = true;
                                    isStreaming = false;
                                    broadcastPlaybackInfo();
                                    return;
                                }

                                //STOP
                                stopPlayback();
                            }

                            @Override
                            public void onError () {
                                isStreaming = false;
                                isBuffering = false;

                                if (isNetworkConnected()) {
                                    showNotification(stationName + " is offline", false);
                                    playbackState = stationName + " is offline";
                                    playbackMeta = "";
                                    //PLAY Offline Sound
                                    if (offlineSound == null) {
                                        offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                                        offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                                        offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                            @Override
                                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                                offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                            }
                                        });
                                    } else
                                        offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);

                                    broadcastPlaybackInfo();

                                    //Analytics
                                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Playback").setLabel(stationName).build());

                                    Bundle params = new Bundle();
                                    params.putInt("item_id", stationId);
                                    params.putString("item_name", stationName);
                                    app.logEvent("StationError",params);

                                } else {
                                    showNotification("Please check Internet Connection!", false);
                                    playbackState = "Please check Internet Connection!";
                                    playbackMeta = "";

                                    //PLAY Offline Sound
                                    if (offlineSound == null) {
                                        offlineSound = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
                                        offlineSoundId = offlineSound.load(FMPlayService.this, R.raw.offline, 1);
                                        offlineSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                            @Override
                                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                                offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                            }
                                        });
                                    } else
                                        offlineSound.play(offlineSoundId, 1, 1, 5, 0, 1.0f);
                                    broadcastPlaybackInfo();

                                    Intent intent2 = new Intent("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED");
                                    intent2.putExtra("isInternetAvailable", isNetworkConnected());
                                    LocalBroadcastManager.getInstance(FMPlayService.this).sendBroadcast(intent2);
                                }
                            }
                        };

                        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            if (currentList.size() == 0) {
                                Toast toast = Toast.makeText(FMPlayService.this, "No Radio Stations found. Please check your Internet Connection and Restart the App.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Playback Errors").setAction("Empty List").build());
                            } else {
                                String link = currentList.get(currentStationIndex).link;
                                stationName = currentList.get(currentStationIndex).name;
                                stationId = currentList.get(currentStationIndex).id;

                                showNotification("Playing " + stationName, true);
                                playbackState = stationName;
                                playbackMeta = "Buffering";
                                isBuffering = true;
                                isStreaming = false;

                                broadcastPlaybackInfo();

                                FMPlayService.this.streamPlayer.startStreaming(link, stationName);
                            }
                        }
                    }

                    // Cleared even when focus or an empty list prevented the restart.
                    resumeAfterFocusGain = false;

                    // Restores the volume saved by the duck case. A zero saved value means no duck
                    // happened, so the volume is left alone.
                    if (savedVolume != 0)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    savedVolume = 0;

                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    System.out.println("Audio Focus Can Duck");

                    // Integer halving: a volume of 12 becomes 6 and 7 becomes 3. The original
                    // value is kept for the next focus gain.
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Halves the volume while ducking.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
                    break;
            }
        }
    };

    /**
     * Rebuilds favorites; when the current index is past the last position, it resets to 0.
     */
    private final BroadcastReceiver favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The favorites copy is rebuilt from the current favorite ids, and the list choice
            // follows the same rule as refreshCurrentList, but positions are not swapped.
            favoriteStations = buildFavoriteList();
            currentList = (playFavorites && favoriteStations.size() != 0) ? favoriteStations : allStations;

            // Example: with 5 favorites in use and index 6, both indexes reset to 0. An index that
            // still fits is kept, even if it now points to a different station.
            if (currentList.size() - 1 < currentStationIndex) {
                currentStationIndex = 0;
                savedStationIndex = 0;
            }
        }
    };

    private final BroadcastReceiver playlistToggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the list and positions change; playback is not restarted, and
            // currentListIsFavorite keeps its old value until the next start.
            playFavorites = intent.getBooleanExtra("playFavorite", false);
            refreshCurrentList();
        }
    };
}
