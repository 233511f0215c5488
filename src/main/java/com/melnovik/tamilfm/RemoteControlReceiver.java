package com.melnovik.tamilfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Turns media-button broadcasts into PlaybackController calls and logs each handled press to the
 * analytics tracker.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	/**
	 * Static so the count survives across broadcasts, because the system delivers each press to a
	 * fresh receiver instance. It goes back to 0 only inside the delayed runnable.
	 */
	static int pressCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both are read per broadcast, not when the receiver is constructed: a receiver declared
		// in the manifest may be constructed before UApp.onCreate has run.
		UApp app = UApp.getInstance();
		Tracker tracker = app.getTracker();
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
			// Only ACTION_DOWN is handled, so one physical press counts once and not again on
			// release.
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if(event.getAction() == KeyEvent.ACTION_DOWN) {

				final int keyCode = event.getKeyCode();
				final PlaybackController controller = new PlaybackController(context);

				if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode){
					pressCount++;
					// Only the first press schedules the check. Later presses within the 500 ms
					// window just raise the count. Four or more presses do nothing, and the count
					// still resets to 0.
					if (pressCount == 1){
						// count further presses for a moment: 1 = play/pause, 2 = next, 3 = previous
						new Handler().postDelayed(new Runnable(){
							@Override
							public final void run(){
								if (pressCount == 1){
									controller.playPause();
								} else if (pressCount == 2) {
									controller.next();
								} else if (pressCount == 3) {
									controller.previous();
								}
								pressCount = 0;
							}
						}, 500);
					}
					tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Headset Button Click").build());
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
					controller.playPause();
					tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Media Button Play Pause").build());
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
					controller.next();
					tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Media Button Next").build());
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
					controller.previous();
					tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Media Button Previous").build());
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
					// The command is passed on only when the app is neither streaming nor buffering.
					// The pause/stop branch below passes it on if either flag is set. Both
					// branches call playPause, so these conditions alone decide whether the toggle
					// happens.
					if (!app.isStreaming && !app.isBuffering) {
						controller.playPause();
						tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Media Button Play").build());
					}
				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
					if (app.isStreaming || app.isBuffering) {
						controller.playPause();
						tracker.send(new HitBuilders.EventBuilder().setCategory("UI Actions").setAction("Button Click").setLabel("Media Button Stop/Pause").build());
					}
				}
			}
		}
	}
}
