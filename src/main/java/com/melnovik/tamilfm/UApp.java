/*
 * Application singleton holding process-wide state: streaming flags, the current station, the
 * station list and favorite ids, plus the REST client and analytics handles. onCreate must run
 * first, because it publishes the instance, loads favorites from the APP_PREFERENCES store and
 * builds the client that every server call here uses. The server calls send the persistent id from
 * getUniqueId, enqueue a clone of the Retrofit call and drop the result through DefaultCallback.
 * Favorites live in memory as a list and in preferences as a comma-joined string.
 */
package com.melnovik.tamilfm;

import okhttp3.OkHttpClient;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UApp extends MultiDexApplication {

    boolean isStreaming = false;
    boolean isBuffering = false;

    int stationId = 0;

    private static UApp instance;
    public static UApp getInstance(){
        return instance;
    }

    private Context context;

    RESTClient apiClient;

    List<Integer> favorites;

    List<Station> stations;




    /**
     * Builds a query string of device fields. Each field passes through from, so a null Build
     * value becomes the text "null", and is then form-encoded; for example, a value "A B" becomes
     * "A+B". Returns null if UTF-8 is reported unsupported.
     */
    public static String getDeviceQuery() {
        String deviceInfoStringEncoded = null;
        try {
            deviceInfoStringEncoded = "buildid=" + URLEncoder.encode(from(Build.ID), "UTF-8")
                    + "&release=" + URLEncoder.encode(from(Build.VERSION.RELEASE), "UTF-8")
                    + "&brand=" + URLEncoder.encode(from(Build.BRAND), "UTF-8")
                    + "&manufacturer=" + URLEncoder.encode(from(Build.MANUFACTURER), "UTF-8")
                    + "&model=" + URLEncoder.encode(from(Build.MODEL), "UTF-8")
                    + "&product=" + URLEncoder.encode(from(Build.PRODUCT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            deviceInfoStringEncoded = null;
        }

        return deviceInfoStringEncoded;
    }

    /**
     * String concatenation turns null into "null" instead of throwing.
     */
    private static String from(Object object) {
        return object + "";
    }

    /**
     * Fire-and-forget: the response and any failure are ignored, so callers learn nothing of the
     * outcome.
     */
    public final void sendRatingFeedback(int rating, String feedback) {
        Call<StationsResponse> call = apiClient.ratingFeedback(getUniqueId(),  rating, feedback);

        // Enqueuing a clone leaves the original call unexecuted, since a Retrofit call can run
        // only once.
        call.clone().enqueue(new DefaultCallback());

    }

    private FirebaseAnalytics firebaseAnalytics;
    public final void logEvent(String eventName, Bundle params) {

        // firebaseAnalytics is assigned in onCreate, so logging needs onCreate to have run.
        firebaseAnalytics.logEvent(eventName, params);

    }

    public final void showSnackbar(String msg, String type, int duration, Activity activity) {

        Snackbar snackbar1 = Snackbar.make(activity.findViewById(android.R.id.content), msg, duration );


        // Any other type keeps the Snackbar's default background.
        switch (type) {
            case "success":
                snackbar1.getView().setBackgroundColor(getResources().getColor(R.color.colorSuccess));
                break;
            case "error":
                snackbar1.getView().setBackgroundColor(getResources().getColor(R.color.colorError));
                break;
            case "info":
                snackbar1.getView().setBackgroundColor(getResources().getColor(R.color.colorInfo));
                break;
            case "warning":
                snackbar1.getView().setBackgroundColor(getResources().getColor(R.color.colorWarning));
                break;
        }

        snackbar1.getView().setPadding(5,5,5,5);

        snackbar1.show();

    }

    /**
     * Writes each id followed by a comma, so [3, 7] becomes "3,7,". It only persists the list and
     * leaves the in-memory favorites field, which isFavorite reads, unchanged.
     */
    final void saveFavorites(List<Integer> fav) {
        StringBuilder favorites = new StringBuilder();
        for (Integer f : fav)
            favorites.append(f).append(",");

        SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FAVORITES", favorites.toString());
        editor.apply();
    }

    /**
     * Checks the in-memory list loaded in onCreate, not preferences.
     */
    public final boolean isFavorite(int stationId) {
        return favorites.contains(Integer.valueOf(stationId));
    }

    /**
     * Splitting "3,7," yields ["3","7"], because String.split drops the trailing empty piece. With
     * nothing stored, the list holds a single 0.
     */
    public final List<Integer> loadFavorites() {
        List<Integer> favorites = new ArrayList<>();

        SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        String fav = prefs.getString("FAVORITES", null);

        if (fav != null) {
            String[] fv = fav.split(",");
            for (String f : fv)
                favorites.add(Integer.parseInt(f));
        }
        else {
            favorites.add(0);
        }
        return favorites;
    }

    private static String uniqueId;
    public final void sendNotificationOpen(int id) {
        Call<StationsResponse> call = apiClient.fcmMessageOpen(getUniqueId(), id);

        call.clone().enqueue(new DefaultCallback());

        Bundle bundle = new Bundle();
        bundle.putInt("item_id", id);

        // The event is logged to Firebase no matter how the server call later turns out.
        logEvent("NotificationOpen", bundle);
    }

    public final void appOpen() {
        apiClient.appOpen(getUniqueId()).clone().enqueue(new DefaultCallback());
    }

    public final void initialLaunch() {
        apiClient.initialLaunch(getUniqueId(), getDeviceQuery()).clone().enqueue(new DefaultCallback());
    }

    /**
     * Name of the screen in view. Nothing sets it yet, so it stays null.
     */
    private static String visibleScreen;
    public static String getVisibleScreen() {
        return visibleScreen;
    }

    /**
     * The app keeps no FCM token, so that field goes empty; visibleScreen has no field in the ping.
     */
    public final void statusPing(int id, String visibleScreen, boolean foreground, boolean service, boolean streaming, int stationId) {
        // Reads preference values at call time. A missing INSTALL_REFERRER or FAVORITES is sent as
        // null, and a missing FCM_SUBSCRIBED or ENABLE_AUTO_SCROLL is sent as true.
        SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        apiClient.statusPing(getUniqueId(), id, getDeviceQuery(), foreground, service, streaming, stationId,
                prefs.getString("INSTALL_REFERRER", null), "", prefs.getBoolean("FCM_SUBSCRIBED", true),
                prefs.getString("FAVORITES", null), prefs.getBoolean("ENABLE_AUTO_SCROLL", true))
                .clone().enqueue(new DefaultCallback());
    }

    /**
     * Ignores the outcome: the response and any failure are dropped.
     */
    static class DefaultCallback implements Callback<StationsResponse> {
        @Override
        public final void onResponse(final Call<StationsResponse> call, final Response<StationsResponse> response) {
        }

        @Override
        public final void onFailure(final Call<StationsResponse> call, final Throwable t) {
        }
    }

    /**
     * Caches the id in a static field after the first lookup. On first use ever, a random UUID is
     * generated and saved under UNIQUE_ID, so the same id survives restarts.
     */
    public final String getUniqueId() {
        if (uniqueId == null) {
            SharedPreferences prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
            uniqueId = prefs.getString("UNIQUE_ID", null);
            if (uniqueId == null) {
                uniqueId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("UNIQUE_ID", uniqueId);
                editor.apply();
            }
        }
        return uniqueId;
    }


    private static com.google.android.gms.analytics.GoogleAnalytics googleAnalytics;
    private static com.google.android.gms.analytics.Tracker tracker;
    /**
     * Created on the first call and then shared; it relies on googleAnalytics being assigned in
     * onCreate.
     */
    public final synchronized com.google.android.gms.analytics.Tracker getTracker() {
        if (tracker == null) {
            tracker = googleAnalytics.newTracker();
        }
        return tracker;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        // context must be set before loadFavorites, which reads preferences through it.
        context = getApplicationContext();

        favorites = loadFavorites();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // The API_BASE_URL system property can override the base URL; Retrofit rejects a base URL
        // that does not end with a slash.
        ServiceHolder.retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("API_BASE_URL", "https://apps.publisher.example/radio/tamilfm/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(clientBuilder.build())
                .build();

        // Needs ServiceHolder.retrofit to be built just above; every server call here goes through
        // apiClient.
        apiClient = ServiceHolder.retrofit.create(RESTClient.class);

        googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
