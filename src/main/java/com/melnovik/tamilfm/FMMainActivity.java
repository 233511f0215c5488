/*
 * Main screen of a radio player, where two pager tabs switch the playback controller between the
 * all-stations and favorites playlists, and three buttons drive play/pause, next and previous.
 * State comes back through local broadcasts. Playback info updates the status line, the song
 * title, the play icon and the buffering bar. Sleep-timer ticks and triggers refresh the menu or
 * close the screen, and network and push messages raise a snackbar or show a web page. The options
 * menu offers about, rating, sharing, a sleep-timer dialog that broadcasts its setting, and an
 * exit prompt. onDestroy unregisters the receivers and saves which tab was active.
 */
package com.melnovik.tamilfm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rating.dialog.RateAppDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FMMainActivity extends AppCompatActivity
{
	Context appContext;
	UApp app;
    private SharedPreferences preferences;
    /**
     * Last status text reported by the playback broadcast; the tab listener shows a short notice
     * and then puts this text back.
     */
    String statusText = "Welcome!";
	PlaybackController playbackController;
    /**
     * playingFavorites mirrors the selected tab and is written to preferences in onDestroy;
     * sleepTimerEnabled picks between the timer icon and the countdown title in the menu.
     */
    boolean playingFavorites, sleepTimerEnabled = false;
    /**
     * All in minutes: sleepTimerValue is the chosen timer length, sleepCountDown the time left
     * shown in the menu; rateValue keeps the last star rating so the feedback form can send it
     * with its text.
     */
    int sleepTimerValue = 30, sleepCountDown = 30, rateValue;
	private ImageButton playButton, nextButton, previousButton;
	private ProgressBar bufferProgress;
	TextSwitcher playbackInfoSwitcher;
	private TextSwitcher songTitleSwitcher;
    /**
     * Both flags are overwritten by every playback broadcast and decide the play icon, the
     * buffering bar and whether back also stops the service.
     */
    private boolean isStreaming = false;
    private boolean isBuffering = false;
    private String songTitle = "";
	Tracker tracker;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		appContext = getApplicationContext();
		app = UApp.getInstance ();
		preferences = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
		
		// Without a loaded station list, the splash screen is opened and this screen closes before
		// any view, listener or receiver is set up.
		if (app.stations == null)
		{
			Intent mainIntent = new Intent (FMMainActivity.this, SplashScreenActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (mainIntent);
            finish ();
            return;
		}
		
		setContentView(R.layout.activity_main);

		playbackController = new PlaybackController (appContext);
		tracker = app.getTracker ();
		
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		getDelegate().setSupportActionBar(myToolbar);
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter (new TabsAdapter (getSupportFragmentManager()));
        
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        
		// Tab 0 is all stations and tab 1 is favorites, matching the fragment order in TabsAdapter
		// and the positions tested in onPageSelected.
		tabLayout.getTabAt(0).setIcon(R.drawable.ic_all_stations_tab);
		tabLayout.getTabAt(1).setIcon(R.drawable.ic_favorites_tab);
		
		playingFavorites = preferences.getBoolean("PLAY_FAVORITES", false);

        // The page is selected before the listener is attached, so restoring the saved tab does
        // not switch the playlist or send a tab event.
        if (playingFavorites)
        {
            viewPager.setCurrentItem(1);
        }
        else
        {
            viewPager.setCurrentItem(0);
        }
        
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				if (position == 0)
				{
					playbackController.togglePlaylist(false);
					playingFavorites = false;
					// Removing the pending restore first means rapid switches show only the latest
					// notice; switching at 0 s and again at 1 s restores the status at 3.2 s, not
					// 2.2 s.
					handler.removeCallbacks(updateTitleRunnable);
					playbackInfoSwitcher.setText("Playing All Stations");
					handler.postDelayed (updateTitleRunnable, 2200);
					
					tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Tabs Switch").setLabel("All Stations").build());
				}
				else if (position == 1)
				{
					playbackController.togglePlaylist(true);
					playingFavorites = true;
					handler.removeCallbacks(updateTitleRunnable);
					playbackInfoSwitcher.setText("Playing Favorite Stations");
					handler.postDelayed (updateTitleRunnable, 2200);
					
					tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Tabs Switch").setLabel("Favorites").build());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Handler and runnable are fields of the listener, so both branches cancel and post
            // the same runnable.
            final Handler handler = new Handler ();
            final Runnable updateTitleRunnable = new Runnable ()
            {
                @Override
                public void run ()
                {
                    playbackInfoSwitcher.setText(statusText);
                }
            };
		});

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		previousButton = (ImageButton) findViewById(R.id.btnPrevious);
		
		playbackInfoSwitcher = (TextSwitcher) findViewById (R.id.playbackInfoViewSwitcher);
		songTitleSwitcher = (TextSwitcher) findViewById (R.id.songTitleViewSwitcher);
		bufferProgress = (ProgressBar) findViewById (R.id.progressBuffer);
		
		playbackInfoSwitcher.setInAnimation (appContext, R.anim.abc_fade_in);
		playbackInfoSwitcher.setFactory (new ViewSwitcher.ViewFactory ()
		{
			@Override
			public View makeView ()
			{
				TextView textView = new TextView (FMMainActivity.this);
				textView.setGravity (Gravity.CENTER);
				textView.setTextColor (Color.parseColor ("#e6e6e6"));
				textView.setTextSize (15);
				textView.setEllipsize (TextUtils.TruncateAt.MARQUEE);
				// A repeat limit of -1 makes the marquee scroll without end, for titles longer
				// than the line.
				textView.setMarqueeRepeatLimit(-1);
				textView.setSingleLine (true);
				textView.setHorizontallyScrolling (true);
				return textView;
			}
		});
		songTitleSwitcher.setInAnimation(appContext, R.anim.abc_fade_in);
		songTitleSwitcher.setFactory(new ViewSwitcher.ViewFactory()
		{
			@Override
			public View makeView ()
			{
				TextView textView = new TextView (FMMainActivity.this);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.parseColor ("#e4e4e4"));
				textView.setTextSize(13);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setHorizontallyScrolling(true);
				return textView;
			}
		});
		
		playbackInfoSwitcher.setText (statusText);

		// The request is repeated 250 ms later, after onCreate has returned and the receivers
		// below are registered, so a reply broadcast can reach playbackReceiver.
		playbackController.requestPlaybackInfo ();
		
        new Handler().postDelayed (new Runnable ()
		{
			public void run ()
			{
				playbackController.requestPlaybackInfo ();
			}
		}, 250);
		
		RateAppDialog.Builder rateBuilder = new RateAppDialog.Builder (this);
		// The same dialog is built again from the menu, but that copy sets no session value.
		rateBuilder.threshold = 3;
		rateBuilder.session = 7;
		rateBuilder.title = getResources ().getString (R.string.rateapp_title);
		rateBuilder.formSubmitText = "Send";
		rateBuilder.formHint = getResources ().getString (R.string.rateapp_formhint);
		rateBuilder.ratingChangeListener = new RateAppDialog.Builder.RatingChangeListener ()
		{
			@Override
			public void onRatingChanged (float rating)
			{
				// The rating is stored in the field because the feedback callback gets only the
				// text and sends it together with this last value.
				rateValue = (int) rating;
				Bundle rateBundle = new Bundle ();
				rateBundle.putInt ("value", rateValue);
				app.logEvent ("RateApp", rateBundle);
			}
		};
		
		rateBuilder.feedbackListener = new RateAppDialog.Builder.FeedbackListener ()
		{
			@Override
			public void onFeedbackSubmitted (String feedback)
			{
				app.sendRatingFeedback (rateValue, feedback);
				app.showSnackbar (getResources ().getString (R.string.rateapp_form_submit_msg), "success", 5000, FMMainActivity.this);
			}
		};
		
		rateBuilder.ratingSubmitListener = new RateAppDialog.Builder.RatingSubmitListener ()
		{
			@Override
			public void onRatingSubmitted (RateAppDialog dialog, float rating)
			{
				dialog.dismiss ();
				app.sendRatingFeedback ((int) rating, null);
				
				Uri uri = Uri.parse ("market://details?id=" + appContext.getPackageName ());
				Intent appStoreIntent = new Intent (Intent.ACTION_VIEW, uri);
				
				// The store page opens only if some app can handle the market link; otherwise a
				// warning snackbar is shown instead.
				if (getPackageManager ().queryIntentActivities (appStoreIntent, 0).size () > 0)
				{
					startActivity (appStoreIntent);
					Toast.makeText (appContext, getResources ().getString (R.string.rateapp_success_toast_1), Toast.LENGTH_LONG).show ();
					// The second toast is posted 5000 ms later, while the store page is likely in
					// front, which is why it uses the application context.
					new Handler().postDelayed (new Runnable ()
					{
						@Override
						public void run ()
						{
							Toast.makeText (getApplicationContext(), getResources ().getString (R.string.rateapp_success_toast_2), Toast.LENGTH_LONG).show ();
						}
					}, 5000);
				}
				else
				{
					app.showSnackbar (getResources ().getString (R.string.rateapp_nostore_toast), "warning", 5000, FMMainActivity.this);
				}
			}
		};
		rateBuilder.build ().show ();
		
		// isStreaming is still false here, so the play icon shows until the first playback
		// broadcast sets the real state.
		playButton.setImageResource (isStreaming ? R.drawable.btn_stop : R.drawable.btn_play);
		playButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				playbackController.playPause ();
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Play Pause Button").build());
			}
		});
		
		previousButton.setOnClickListener (new View.OnClickListener()
		{
            @Override
            public void onClick (View v)
            {
                playbackController.previous();
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Previous Button").build());
            }
        });
		
		nextButton.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				playbackController.next ();
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Next Button").build());
			}
		});

		// Five receivers are registered, and each is unregistered in onDestroy; they update views
		// found above, so they are registered only after those views exist.
		LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.PLAYBACK_SERVICE_INFO"));
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.SLEEP_TIMER_TRIGGER"));
		LocalBroadcastManager.getInstance(this).registerReceiver(sleepTickReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.SLEEP_TIMER_TICK"));
		LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.RECEIVER_NETWORK_STATUS_CHANGED"));
		LocalBroadcastManager.getInstance(this).registerReceiver(fcmReceiver, new IntentFilter("COM.MELNOVIK.TAMILFM.FCM_PUSH_NOTIFICATION"));
		
		Intent extras = getIntent();
		
		// A push that opened this screen with type INAPP_WEBVIEW is shown at once; any other
		// launch checks for a push stored earlier.
		if (extras.getStringExtra("FCM_TYPE") != null && "INAPP_WEBVIEW".equals(extras.getStringExtra("FCM_TYPE")))
		{
			handleIntent (extras);
		}
		else
		{
			// A notification stored earlier is shown once, unless it has expired
			SharedPreferences storePref = getApplicationContext().getSharedPreferences("FCM_DATA_STORAGE", MODE_PRIVATE);
			String storedJson = storePref.getString("FCM_DATA_STORAGE", null);
			if (storedJson != null)
			{
				try
				{
					JSONObject data = new JSONObject (storedJson);
					
					final int notificationID = data.getInt ("ID");
					final boolean isPopup = data.getBoolean ("is_popup");
					final String url = data.getString ("url");
					long expiry = data.getLong ("expiry");

					// expiry is compared with the current time in milliseconds, so an entry whose
					// expiry has passed is dropped without being shown.
					if (expiry >= new Date ().getTime ()) showUrl (notificationID, url, isPopup);

					// The entry is removed after reading, so it is shown at most once; a JSON
					// error is thrown before this point and leaves the entry stored.
					SharedPreferences.Editor editor = storePref.edit ();
					editor.remove ("FCM_DATA_STORAGE");
					editor.apply ();
				}
				catch (JSONException e)
				{
					e.printStackTrace ();
				}
			}
		}

		// The TFP topic depends on the FCM_SUBSCRIBED preference, which defaults to true;
		// TFP_FORCE is subscribed on every create.
		boolean fcmSubStatus = preferences.getBoolean("FCM_SUBSCRIBED", true);
		if (fcmSubStatus)
		{
			FirebaseMessaging.getInstance().subscribeToTopic("TFP");
		}
		FirebaseMessaging.getInstance().subscribeToTopic("TFP_FORCE");
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater ().inflate (R.menu.main, menu);
        
        // The timer item shows either the icon or a countdown; invalidateOptionsMenu calls
        // elsewhere rebuild it when the countdown changes.
        if (sleepTimerEnabled)
        {
			// A countdown of 1 or less reads as singular, for example "OFF in 1 min"; 12 gives
			// "OFF in 12 mins".
			String strMinute = sleepCountDown <= 1 ? " min" : " mins";
	        menu.findItem (R.id.timer).setIcon (null);
			menu.findItem (R.id.timer).setTitle("OFF in " + sleepCountDown + strMinute);
        }
        else
        {
	        menu.findItem (R.id.timer).setIcon (R.drawable.ic_timer);
			menu.findItem (R.id.timer).setTitle("");
        }
        
		return super.onCreateOptionsMenu (menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId ())
        {
			case R.id.about:
				
				Intent intent = new Intent (appContext, AboutActivity.class);
				startActivity (intent);
				
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Menu Item Click").setLabel("About Tamil FM Player").build());
				return true;

			case R.id.rateapp:
				
				// Same rating dialog as in onCreate, opened on demand and without the session
				// setting.
				RateAppDialog.Builder rateBuilder = new RateAppDialog.Builder (this);
				rateBuilder.threshold = 3;
				rateBuilder.title = getResources ().getString (R.string.rateapp_title);
				rateBuilder.formSubmitText = "Send";
				rateBuilder.formHint = getResources ().getString (R.string.rateapp_formhint);
				rateBuilder.ratingChangeListener = new RateAppDialog.Builder.RatingChangeListener ()
				{
					@Override
					public void onRatingChanged (float rating)
					{
						rateValue = (int) rating;
						Bundle rateBundle = new Bundle ();
						rateBundle.putInt ("value", rateValue);
						app.logEvent ("RateApp", rateBundle);
					}
				};

				rateBuilder.feedbackListener = new RateAppDialog.Builder.FeedbackListener ()
				{
					@Override
					public void onFeedbackSubmitted (String feedback)
					{
						app.sendRatingFeedback (rateValue, feedback);
						app.showSnackbar (getResources ().getString (R.string.rateapp_form_submit_msg), "success", 5000, FMMainActivity.this);
					}
				};

				rateBuilder.ratingSubmitListener = new RateAppDialog.Builder.RatingSubmitListener ()
				{
					@Override
					public void onRatingSubmitted (RateAppDialog dialog, float rating)
					{
						dialog.dismiss ();
						app.sendRatingFeedback ((int) rating, null);

						Uri uri = Uri.parse ("market://details?id=" + appContext.getPackageName ());
						Intent appStoreIntent = new Intent (Intent.ACTION_VIEW, uri);

						if (getPackageManager ().queryIntentActivities (appStoreIntent, 0).size () > 0)
						{
							startActivity (appStoreIntent);
							Toast.makeText (appContext, getResources ().getString (R.string.rateapp_success_toast_1), Toast.LENGTH_LONG).show ();
							new Handler().postDelayed(new Runnable ()
							{
								@Override
								public void run () {
									Toast.makeText (getApplicationContext (), getResources ().getString (R.string.rateapp_success_toast_2), Toast.LENGTH_LONG).show ();
								}
							}, 5000);
						}
						else
						{
							app.showSnackbar (getResources ().getString (R.string.rateapp_nostore_toast), "warning", 5000, FMMainActivity.this);
						}
					}
				};
				rateBuilder.build ().show ();
				
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Menu Item Click").setLabel("Rate Tamil FM Player").build());
				return true;

			case R.id.share:
				
				Intent shareIntent = new Intent (android.content.Intent.ACTION_SEND);
				shareIntent.setType ("text/plain");
				shareIntent.putExtra (Intent.EXTRA_SUBJECT, getResources ().getString (R.string.app_name));
				shareIntent.putExtra (Intent.EXTRA_TEXT, getResources ().getString (R.string.share_text));
				startActivity (Intent.createChooser (shareIntent, "Choose Sharing option"));
				
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Menu Item Click").setLabel("Share Tamil FM Player").build());
				return true;

			case R.id.timer:

				// The themed wrapper makes the inflated timer layout use the Dialog style.
				LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.Dialog));
				final View timerView = inflater.inflate(R.layout.popup_timer, null);
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setView(timerView);
				
				final CheckBox timerCheckBox = (CheckBox) timerView.findViewById(R.id.timerCheckBox);
				final TextView timerText = (TextView) timerView.findViewById(R.id.timerSeekProg);
				final SeekBar timerSeekBar = (SeekBar) timerView.findViewById(R.id.timerSeekBar);

				// The controls are visible only while the timer is on, matching the checkbox
				// listener below.
				if (sleepTimerEnabled)
				{
					timerCheckBox.setChecked(true);
					timerText.setVisibility(View.VISIBLE);
					timerSeekBar.setVisibility(View.VISIBLE);
					
				}
				else
				{
					timerCheckBox.setChecked(false);
					timerText.setVisibility(View.GONE);
					timerSeekBar.setVisibility(View.GONE);

				}
				
				// The seek bar starts at 5 minutes
				timerSeekBar.setMax(145);
				// Progress is minutes minus 5, so progress 0 to 145 covers 5 to 150 minutes; a 30
				// minute timer sets progress 25.
				timerSeekBar.setProgress(sleepTimerValue - 5);
				timerText.setText(sleepTimerValue + " Minutes");

				// Checking the box only shows or hides the controls; nothing is applied until OK
				// is pressed.
				timerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							timerText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							timerSeekBar.setVisibility(isChecked ? View.VISIBLE : View.GONE);

						}
				});

				timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        timerText.setText((progress + 5) + " Minutes");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
						
				// The dialog cannot be dismissed by back or an outside tap, so it ends only
				// through OK or Close, and Close drops every change.
				alertBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick (DialogInterface dialog, int id) {

							// Progress 25 becomes a 30 minute timer, and the countdown restarts
							// from the full value.
							sleepTimerValue = timerSeekBar.getProgress() + 5;
							sleepTimerEnabled = timerCheckBox.isChecked();
							sleepCountDown = sleepTimerValue;
							Intent timerIntent = new Intent("COM.MELNOVIK.TAMILFM.TOGGLE_SLEEP_TIMER");
							timerIntent.putExtra("sleepTimer", sleepTimerEnabled);
							timerIntent.putExtra("sleepTimerValue", sleepTimerValue);
							// The new timer state goes out as a local broadcast, and the menu is
							// rebuilt so its timer item matches at once.
							LocalBroadcastManager.getInstance(playbackController.context).sendBroadcast(timerIntent);
							getDelegate().invalidateOptionsMenu();
						}

					}).setNegativeButton("Close", new DialogInterface.OnClickListener() {

						public void onClick (DialogInterface dialog, int id) {

							dialog.cancel();

						}

					});

				AlertDialog dialog = alertBuilder.create();
				dialog.show();
				
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Menu Item Click").setLabel("Sleep Timer").build());
				return true;
            
            case R.id.exit:
				AlertDialog.Builder exitBuilder = new AlertDialog.Builder (this);
				exitBuilder.setMessage (getResources ().getString (R.string.close_warning))
					.setPositiveButton ("Yes", new DialogInterface.OnClickListener ()
					{
						public void onClick (DialogInterface dialog, int which)
						{
							// Exit stops the playback service as well as closing the screen,
							// unlike back, which stops it only when idle.
							playbackController.stopPlayService ();
							finish ();
						}
					})
					.setNegativeButton ("No", new DialogInterface.OnClickListener ()
					{
						public void onClick (DialogInterface dialog, int which) {}
					});
				exitBuilder.show ();
				
				tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Menu Item Click").setLabel("Exit").build());
				return true;
            
			default:
				return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// When nothing is streaming or buffering, leaving this screen also stops the playback
		// service; otherwise playback continues.
		if (!this.isStreaming && !this.isBuffering)
		{
			playbackController.stopPlayService();
			finish();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
    protected void onStop()
    {
        super.onStop();
    }
	
	@Override
	public void onDestroy ()
	{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playbackReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sleepTickReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.networkReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fcmReceiver);

            // The selected tab is saved here and read as PLAY_FAVORITES in onCreate to reopen the
            // same tab.
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("PLAY_FAVORITES", playingFavorites);
                editor.apply ();
            }
			super.onDestroy();
	}

	/**
	 * Pushes that arrive while this screen exists are handled like the launch intent, and only
	 * those of type INAPP_WEBVIEW.
	 */
	private final BroadcastReceiver fcmReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getStringExtra("FCM_TYPE") != null && "INAPP_WEBVIEW".equals(intent.getStringExtra("FCM_TYPE")))
			{
				handleIntent (intent);
			}
		}
	};

	private void handleIntent (Intent extras)
	{
		final boolean isPopup = extras.getBooleanExtra ("is_popup", false);
		final String url = extras.getStringExtra ("url");
		// Missing extras fall back to ID 0 and a non-popup page.
		int notificationID = extras.getIntExtra ("ID", 0);

		showUrl (notificationID, url, isPopup);
	}

	// Markers in the url control the popup: #CLOSE_BUTTON, #DEFAULT_SIZE and #DEFAULT_BROWSER
	private void showUrl (int notificationID, final String url, boolean isPopup)
	{
		// A popup loads the url in a JavaScript-enabled WebView inside a dialog; otherwise the url
		// opens in WebpageActivity.
		if (isPopup)
		{
			WebView webView = new WebView(this);
			webView.getSettings ().setJavaScriptEnabled (true);
			webView.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);
			webView.loadUrl (url);
				
			final AlertDialog.Builder builder = new AlertDialog.Builder (this);
			builder.setView (webView);
				
			// With #CLOSE_BUTTON the popup cannot be cancelled by back or an outside tap and gets
			// an explicit Close button.
			if (url != null && url.contains ("#CLOSE_BUTTON"))
				{
					builder.setCancelable (false);
					builder.setNegativeButton ("Close", new DialogInterface.OnClickListener ()
						{
							public void onClick (DialogInterface dialog, int which)
							{
								dialog.dismiss ();
							}
						});
				}
				
			final AlertDialog dialog = builder.create ();
			webView.setWebViewClient (new WebViewClient ()
				{
					@Override
					public void onPageFinished (WebView view, String pageUrl)
					{
						super.onPageFinished (view, pageUrl);
						// The dialog is shown only once the page has finished loading, so an empty
						// popup never appears.
						dialog.show ();
							
						// Unless the url contains #DEFAULT_SIZE, the dialog window is stretched to
						// fill the screen; the attributes are copied after show so the other
						// window settings are kept.
						if (url != null && ! url.contains ("#DEFAULT_SIZE"))
						{
							WindowManager.LayoutParams params = new WindowManager.LayoutParams ();
							if (dialog.getWindow () != null)
							{
								params.copyFrom (dialog.getWindow ().getAttributes ());
								params.width = WindowManager.LayoutParams.MATCH_PARENT;
								params.height = WindowManager.LayoutParams.MATCH_PARENT;
								dialog.getWindow ().setAttributes (params);
							}
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading (WebView view, String url)
					{
						// This url is the link being followed, not the popup's url; links marked
						// #DEFAULT_BROWSER go to an outside app, and a missing handler is ignored.
						if (url != null && url.contains ("#DEFAULT_BROWSER"))
						{
							try
							{
								Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
								view.getContext().startActivity(intent);
							}
							catch (ActivityNotFoundException e) {}
								
							// Returning true stops the WebView from loading the link itself;
							// returning false below lets it load in place.
							return true;
						}
						return false;
					}
				});
		}
		else
		{
			Intent intent = new Intent (getApplicationContext (), WebpageActivity.class);
			intent.putExtra ("url", url);
			startActivity (intent);
		}

		// The open is reported for both popup and page, using the notification ID, which is 0 when
		// the push carried none.
		app.sendNotificationOpen (notificationID);
	}
	
	private final BroadcastReceiver playbackReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String playbackInfo = intent.getStringExtra ("playbackState");
			String playbackMeta = intent.getStringExtra ("playbackMeta");
			// Missing extras read as false and 0, so a bare broadcast shows the player as idle
			// with the timer off.
			isStreaming = intent.getBooleanExtra ("isStreaming", false);
			isBuffering = intent.getBooleanExtra ("isBuffering", false);
			sleepTimerEnabled = intent.getBooleanExtra ("sleepTimer", false);
			sleepTimerValue = intent.getIntExtra ("sleepTimerValue", 0);
			
			if (sleepTimerEnabled)
			{
				// Without a countdown extra the full timer value is shown, for example 30 when a
				// 30 minute timer has just started.
				sleepCountDown = intent.getIntExtra ("sleepCountDown", sleepTimerValue);
				getDelegate().invalidateOptionsMenu();
			}

			// Text is set only when it changed, since each setText on a TextSwitcher swaps views
			// and replays the fade-in; setSelected starts the marquee.
			if (! statusText.equals(playbackInfo))
			{
				statusText = playbackInfo;
				playbackInfoSwitcher.setText (statusText);
				playbackInfoSwitcher.setSelected(true);
			}
			
			// A missing title keeps the old one, so the song line does not blank between updates.
			if (playbackMeta != null && ! songTitle.equals(playbackMeta))
			{
				songTitle = playbackMeta;
				songTitleSwitcher.reset();
				songTitleSwitcher.setText (songTitle);
				songTitleSwitcher.setSelected(true);
			}
			
			// The button shows stop while streaming or buffering, so a tap during buffering is
			// offered as a stop.
			playButton.setImageResource ((isStreaming || isBuffering) ? R.drawable.btn_stop : R.drawable.btn_play);
			
			// While buffering, the progress bar takes the place of the song title.
			if (isBuffering)
			{
				bufferProgress.setVisibility (View.VISIBLE);
				songTitleSwitcher.setVisibility (View.GONE);
			}
			else
			{
				bufferProgress.setVisibility (View.GONE);
				songTitleSwitcher.setVisibility (View.VISIBLE);
			}
		}
	};
	
	private final BroadcastReceiver sleepTickReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing countdown reads as 0, which the menu shows as "OFF in 0 min".
			sleepCountDown = intent.getIntExtra ("sleepCountDown", 0);
			
			getDelegate().invalidateOptionsMenu();
		}
	};
	
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// The sleep timer firing closes this screen.
			finish();
		}
	};
	
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// A missing extra counts as connected, so only an explicit false shows the error
			// snackbar.
			boolean networkStatus = intent.getBooleanExtra("isInternetAvailable", true);
			
			if (! networkStatus)
			{
				UApp.getInstance().showSnackbar("Please check your Internet connection and try again.", "error", 5000, FMMainActivity.this);
			}
		}
	};

	/**
	 * Both fragments are created once in the constructor and returned by position, so getItem
	 * never builds a new one.
	 */
	final class TabsAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();
        
		TabsAdapter (FragmentManager manager)
        {
			super(manager);
            fragments.add (new MainFragment());
            fragments.add (new FavoriteFragment());
        }
        
		@Override
		public final Fragment getItem (int position)
        {
            // Positions outside 0 and 1 throw, as only two fragments exist.
            return fragments.get(position);
        }
        
        @Override
        public final int getCount ()
        {
            return fragments.size();
        }
    }
}
