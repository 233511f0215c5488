/*
 * Handles incoming Firebase Cloud Messaging pushes by parsing the data payload as JSON and
 * branching on its msg_type field. STATUS_PING gathers current app state (visible screen,
 * foreground flag, whether FMPlayService is running, streaming flag and station id) and passes it
 * to UApp.statusPing. INAPP_WEBVIEW sends a local broadcast while the app is in the foreground,
 * saves a pending entry with an expiry to shared preferences while it is in the background, or
 * posts a rich notification that opens SplashScreenActivity. REMOTE_URL reaches
 * NotificationActionsReceiver either straight away or when the user taps a notification, and any
 * parse or runtime failure is only logged.
 */
package com.melnovik.tamilfm;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Date;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMFirebaseMessagingService";
    /**
     * Compares the fully qualified class name with each running service that ActivityManager
     * reports, where Integer.MAX_VALUE asks for the whole list; it returns false when the system
     * service is unavailable or nothing matches.
     */
    private boolean isServiceRunning(Class<?> cls) {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (cls.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        // The sender, getSentTime() and getTtl() are logged before any parsing, so they appear
        // even when parsing later fails.
        Log.d(TAG, "From: " + remoteMessage.getFrom() + " " + remoteMessage.getSentTime() + " " + remoteMessage.getTtl());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The map's string form is what gets parsed, and the code below needs it to hold a
            // "data" entry whose value is itself a JSON object.
            String dataPayload = remoteMessage.getData().toString();
            Log.d(TAG, "Data Payload: " + remoteMessage.getData());
            try {
                JSONObject json = new JSONObject(dataPayload);

                long sentTime = remoteMessage.getSentTime();
                int timeToLiveSeconds = remoteMessage.getTtl();

                // title, message, timestamp, msg_type and url are required, because getString and
                // getJSONObject throw JSONException when a key is absent and the catch below then
                // drops the message; ID defaults to 0, and banner_img and big_icon default to
                // null.
                JSONObject dataJson = json.getJSONObject("data");
                String title = dataJson.getString("title");
                String message = dataJson.getString("message");
                String timestamp = dataJson.getString("timestamp");
                String msgType = dataJson.getString("msg_type");
                int notificationId = 0;
                if (dataJson.has("ID"))
                    notificationId = dataJson.getInt("ID");

                String bannerImgUrl = null;
                if (dataJson.has("banner_img"))
                    bannerImgUrl = dataJson.getString("banner_img");

                String bigIconUrl = null;
                if (dataJson.has("big_icon"))
                    bigIconUrl = dataJson.getString("big_icon");

                String remoteUrl = dataJson.getString("url");
                // HttpUrl.parse returns null for text that is not an http or https URL, so the
                // later calls on httpUrl would throw NullPointerException, which the generic catch
                // logs.
                HttpUrl httpUrl = HttpUrl.parse(remoteUrl);

                if (dataJson.has("include_uuid")) {
                    boolean includeUUID = dataJson.getBoolean("include_uuid");
                    if (includeUUID) {
                        String uuid = UApp.getInstance().getUniqueId();

                        httpUrl = httpUrl.newBuilder().addQueryParameter("UUID", uuid).build();
                        remoteUrl = httpUrl.toString();
                    }
                }

                boolean isPopup = false;

                // Any msg_type not listed here reaches default and the message is ignored.
                switch (msgType) {
                    case "STATUS_PING": {

                        String visibleScreen = UApp.getVisibleScreen();
                        boolean isForeground = !NotificationHelper.isAppInBackground(this.getApplicationContext());

                        boolean isMediaServiceRunning = isServiceRunning(FMPlayService.class);
                        boolean isPlaying = UApp.getInstance().isStreaming;
                        int stationId = UApp.getInstance().stationId;

                        UApp.getInstance().statusPing(notificationId,
                                visibleScreen, isForeground, isMediaServiceRunning, isPlaying, stationId);
                    }
                    break;
                    case "INAPP_WEBVIEW": {
                        // isPopup becomes true only on this branch, and it is forwarded on all
                        // three INAPP_WEBVIEW paths.
                        if (dataJson.has("is_popup") && dataJson.getBoolean("is_popup")) {
                            isPopup = true;
                        }
                        if (dataJson.has("interstitial") && dataJson.getBoolean("interstitial")) {
                            // While the app is in the foreground, the page is announced through an
                            // in-process local broadcast, so only receivers registered inside this
                            // app see it.
                            if (!NotificationHelper.isAppInBackground(this.getApplicationContext())) {
                                Intent broadcastIntent = new Intent("COM.MELNOVIK.TAMILFM.FCM_PUSH_NOTIFICATION");
                                broadcastIntent.putExtra("FCM_TYPE", "INAPP_WEBVIEW");
                                broadcastIntent.putExtra("ID", notificationId);
                                broadcastIntent.putExtra("url", httpUrl.toString());
                                broadcastIntent.putExtra("is_popup", isPopup);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                            } else {
                                // expiry = sent time + time to live in seconds
                                long expiry = sentTime + (timeToLiveSeconds * 1000L);
                                // The entry is saved only if it has not yet expired; otherwise the
                                // push is dropped without any notification.
                                if (expiry > (new Date()).getTime()) {
                                    JSONObject fcmJson = new JSONObject();
                                    fcmJson.put("ID", notificationId);
                                    fcmJson.put("expiry", expiry);
                                    fcmJson.put("url", remoteUrl);
                                    fcmJson.put("is_popup", isPopup);

                                    // store in SP
                                    SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("FCM_DATA_STORAGE", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    // A single fixed key is used, so a newer entry replaces any
                                    // earlier one, and apply() writes asynchronously.
                                    editor.putString("FCM_DATA_STORAGE", fcmJson.toString());
                                    editor.apply();
                                }
                            }
                        } else {
                            Intent intent = new Intent(this.getApplicationContext(), SplashScreenActivity.class);
                            intent.putExtra("FCM_TYPE", "INAPP_WEBVIEW");
                            intent.putExtra("ID", notificationId);
                            intent.putExtra("url", httpUrl.toString());
                            intent.putExtra("is_popup", isPopup);
                            // NEW_TASK is needed to start an activity from a service context, and
                            // CLEAR_TASK discards the existing task so the splash screen starts
                            // fresh with these extras.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing
                            // matching PendingIntent, so the tap target of an older notification
                            // of this kind stops working once a new one is posted.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

                            NotificationHelper notificationHelper = new NotificationHelper(this.getApplicationContext());
                            notificationHelper.showRichNotification(notificationId, title, message, timestamp,
                                    pendingIntent, bannerImgUrl, bigIconUrl);
                        }
                    }
                    break;
                    case "REMOTE_URL": {

                        // When interstitial is true, the receiver gets the explicit broadcast at
                        // once and no notification is shown; otherwise the same intent is wrapped
                        // in a broadcast PendingIntent that fires only on tap.
                        if (dataJson.has("interstitial") && dataJson.getBoolean("interstitial")) {

                            Intent broadcastIntent = new Intent(this.getApplicationContext(), NotificationActionsReceiver.class);
                            broadcastIntent.putExtra("ID", notificationId);
                            // remoteUrl is sent here as a string, and it already contains the UUID
                            // parameter when include_uuid was true.
                            broadcastIntent.putExtra("url", remoteUrl);
                            broadcastIntent.putExtra("USER_ACTION", "COM.MELNOVIK.TAMILFM.FCM_PROCESS_NOTIFICATION");
                            this.getApplicationContext().sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent(this.getApplicationContext(), NotificationActionsReceiver.class);
                            broadcastIntent.putExtra("ID", notificationId);
                            broadcastIntent.putExtra("url", remoteUrl);
                            broadcastIntent.putExtra("USER_ACTION", "COM.MELNOVIK.TAMILFM.FCM_PROCESS_NOTIFICATION");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0,
                                    broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            NotificationHelper notificationHelper = new NotificationHelper(this.getApplicationContext());
                            notificationHelper.showRichNotification(notificationId, title, message, timestamp,
                                    pendingIntent, bannerImgUrl, bigIconUrl);
                        }

                    }
                    break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                // Missing or mistyped fields end up here; the message is logged and dropped
                // without a retry.
                Log.d(TAG, "Json Exception: " + e.getMessage());
            } catch (Exception e) {
                // Other runtime failures, such as a null URL or errors from UApp or
                // NotificationHelper, are also only logged.
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }


}
