/*
 * Decides where a launch goes. If the player service is already running, the main player activity
 * opens at once and receives the launch intent's extras. Otherwise loadStations checks the network
 * first, then whether the terms were accepted. With no network it shows a retry dialog. Without
 * acceptance it subscribes to push topics and opens the terms screen. With both, it fetches the
 * station list, stores it on the application object and opens the player. The backPressed flag
 * links the lifecycle callbacks to the asynchronous response, so a late response still saves the
 * list but opens no player.
 */
package com.melnovik.tamilfm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends Activity {

	/**
	 * Set in onCreate before loadStations first reads it.
	 */
	SharedPreferences prefs;
	/**
	 * Set by back, by onPause and after the player is started; onResponse opens the player only
	 * while it is false, so the player starts at most once.
	 */
	private boolean backPressed = false;
	/**
	 * Counts requests across every loadStations call and is never reset, so a Retry from the
	 * dialog does not restore the time-out budget.
	 */
	int retryCount = 0;

	private final UApp app = UApp.getInstance();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		prefs = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
		// Defaults to true when the key was never stored.
		boolean fcm_subscribed = prefs.getBoolean("FCM_SUBSCRIBED", true);

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		mFirebaseAnalytics.setUserId(app.getUniqueId());
		if (fcm_subscribed) {
			FirebaseAnalytics.getInstance(this).setUserProperty("FCM_SUBSCRIBED", "TRUE");
		} else {
			FirebaseAnalytics.getInstance(this).setUserProperty("FCM_SUBSCRIBED", "FALSE");
		}

		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			// A running service is matched by its class name against FMPlayService.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (FMPlayService.class.getName().equals(service.service.getClassName())) {
					isServiceRunning = true;
					break;
				}
			}
		}

		if (isServiceRunning) {
			// Player Start Intent
			Intent intent = new Intent(getApplicationContext(), FMMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// Copies the launch intent's extras, such as push message data, to the player.
			intent.putExtras(getIntent());
			startActivity(intent);
		} else {
			// other start section
			loadStations();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The activity finishes as soon as it leaves the foreground, so it never stays in the back
		// stack. Any callback still pending then runs against a finished activity, which, as after
		// back, saves the list but opens no player.
		backPressed = true;
		finish();
	}

	private void loadStations() {
		boolean tos_accepted = prefs.getBoolean("TOS_ACCEPTED", false);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
		final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

		if (isConnected) {
			if (tos_accepted) {

				// Counted before the request, so the first time-out sees 1. Time-outs retry while
				// the count is below 5, which allows at most five requests.
				retryCount++;

				// A Retrofit Call can run only once, so each attempt clones it to get a fresh
				// call.
				app.apiClient.getStations().clone().enqueue(new Callback<StationsResponse>() {

					@Override
					public void onResponse(Call<StationsResponse> call, Response<StationsResponse> response) {

						if (response.isSuccessful()) {
							// The code assumes a successful response always has a body.
							List<Station> stations = response.body().stations;
							app.stations = stations;
							if (!backPressed) {
								// Main Activity Intent

								Intent intent = new Intent(getApplicationContext(), FMMainActivity.class);
								intent.putExtras(getIntent());
								startActivity(intent);

								backPressed = true;

								app.appOpen();

							}
						} else {
							// Error response, show a message
							app.showSnackbar("Unable to download station list. please restart the App.", "error", 5000, SplashScreenActivity.this);
						}
					}

					@Override
					public void onFailure(Call<StationsResponse> call, Throwable t) {
						// A time-out retries while fewer than 5 requests were made; any other failure, or the
						// 5th time-out, shows the message.
						if (t instanceof SocketTimeoutException && retryCount < 5) {
							loadStations();
						} else {
							app.showSnackbar("Failed to Download Station List. Check if you have active Internet connection and try again.", "error", 50000, SplashScreenActivity.this);
						}
					}
				});
			} else {

				// After acceptance, the terms screen relaunches this activity, which then takes
				// the fetch path.
				FirebaseMessaging.getInstance().subscribeToTopic("TFP");
				FirebaseMessaging.getInstance().subscribeToTopic("TFP_FORCE");
				app.logEvent("FCMSubscribe", null);

				Intent intent = new Intent(getApplicationContext(), TosActivity.class);
				startActivity(intent);
			}
		} else {
			// Alert dialog view
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("No Internet Connection");
			builder.setMessage("Internet connection required to listen radios.");
			builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Retry runs the whole check again, including connectivity and terms
					// acceptance.
					loadStations();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
