/*
 * Gives the UI one object for controlling FMPlayService. The constructor starts the service unless
 * it already appears among the running services. Each command method sends a local broadcast with
 * its own fixed action, and togglePlaylist also adds a playFavorite extra. stopPlayService stops
 * the service only when the same running-services check finds it.
 */
package com.melnovik.tamilfm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

final class PlaybackController
{
    final Context context;

    PlaybackController(final Context context)
    {
        this.context = context;

        // Run the service
        if (!this.isServiceRunning(FMPlayService.class))
        {
            // Starts the service only when it is missing from the running list, so building
            // several controllers does not send repeated start requests.
            this.context.startService(new Intent(this.context,
                    FMPlayService.class));

        }
    }

    /** Check if the background service is running. */
    private boolean isServiceRunning(final Class<?> service)
    {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for the whole list of running services, so a match cannot
        // be cut off by a limit.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager
                .getRunningServices(Integer.MAX_VALUE))
        {
            // Matches by fully qualified class name against each running service's component.
            if (service.getName().equals(serviceInfo.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    public void playPause()
    {
        Intent intent = new Intent("COM.MELNOVIK.TAMILFM.PLAY_PAUSE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void togglePlaylist(boolean playFavorite)
    {
        Intent intent = new Intent("COM.MELNOVIK.TAMILFM.TOGGLE_PLAYLIST");
        // The extra tells the receiver which playlist to switch to: true for favorites, false
        // otherwise.
        intent.putExtra("playFavorite", playFavorite);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void next()
    {
        Intent intent = new Intent("COM.MELNOVIK.TAMILFM.NEXT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void previous()
    {
        Intent intent = new Intent("COM.MELNOVIK.TAMILFM.PREVIOUS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void requestPlaybackInfo()
    {
        Intent intent = new Intent("COM.MELNOVIK.TAMILFM.GET_PLAYBACK_SERVICE_INFO");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void stopPlayService()
    {
        // Uses the same running check as the constructor, so stopService is sent only when the
        // service was found.
        if (this.isServiceRunning(FMPlayService.class))
        {
            Intent intent = new Intent(context, FMPlayService.class);
            context.stopService(intent);
        }
    }

}
