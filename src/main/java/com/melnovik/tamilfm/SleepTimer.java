/*
 * Counts down a sleep period and reports the minutes left through a SLEEP_TIMER_TICK broadcast
 * every 30 seconds. When the time runs out it sends SLEEP_TIMER_TRIGGER and stops the play service
 * through its own PlaybackController. Building that controller also starts the service if it is
 * not already running.
 */
package com.melnovik.tamilfm;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;

final class SleepTimer extends CountDownTimer
{
    boolean running = false;
    int minutesLeft;
    private final Context context;
    private final PlaybackController controller;

    public SleepTimer(final Context context, final long milliSeconds)
    {
        // Ticks come every 30000 ms, so the minute count is re-sent about twice a minute.
        super(milliSeconds, 30000);
        this.context = context;
        this.controller = new PlaybackController(this.context);
    }

    public final void cancelTimer()
    {
        // cancel() is called only when the flag says the timer is running, and the flag is cleared
        // in both cases.
        if (this.running) this.cancel();
        this.running = false;
    }

    @Override
    public final void onFinish()
    {
        this.running = false;
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("COM.MELNOVIK.TAMILFM.SLEEP_TIMER_TRIGGER"));
        // The trigger broadcast goes out before the service is stopped.
        this.controller.stopPlayService();
    }

    @Override
    public final void onTick(long millisUntilFinished)
    {
        // Whole minutes are truncated and then 1 is added. For example, 90000 ms gives 1 + 1 = 2,
        // 59999 ms gives 0 + 1 = 1, and exactly 60000 ms gives 2.
        minutesLeft = (int) (millisUntilFinished / 60000) + 1;

        Intent intent = new Intent("COM.MELNOVIK.TAMILFM.SLEEP_TIMER_TICK");
        intent.putExtra("sleepCountDown", minutesLeft);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
