/*
 * Terms-of-service screen. Accept stores TOS_ACCEPTED in the same preferences file the splash
 * screen reads, reports the initial launch and reopens the splash screen, which then fetches
 * stations. Decline only shows a warning and logs an event, and the screen stays open.
 */
package com.melnovik.tamilfm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TosActivity extends AppCompatActivity {

	private Tracker tracker;
	private UApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tos);

		app = UApp.getInstance();
		tracker = app.getTracker();

		Button iaccepted = (Button) findViewById(R.id.iaccept);
		Button iDontaccepted = (Button) findViewById(R.id.idontaccept);

    /*
     * iAccepted Button
     */
		iaccepted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferences settings = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("TOS_ACCEPTED", true);
				// apply updates the in-memory preferences at once and writes to disk later, so the
				// relaunched splash screen already sees true.
				editor.apply();

				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI Actions")
						.setAction("Button Click")
						.setLabel("I Accept")
						.build());

				app.initialLaunch();

				//nach accept nächste Activity
				Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
				startActivity(intent);
			}
		});

    /*
     * iDoNotAccept Button
     */
		iDontaccepted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String MESSAGE = getString(R.string.tos_warning);
				app.showSnackbar(MESSAGE, "error", 5000, TosActivity.this);

				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI Actions")
						.setAction("Button Click")
						.setLabel("I Don't Accept")
						.build());
			}
		});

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
		// Finishing on pause keeps this screen out of the back stack, so back cannot return to it
		// after acceptance.
		finish();
	}

}
