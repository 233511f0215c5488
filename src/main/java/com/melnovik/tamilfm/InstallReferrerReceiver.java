/*
 * Handles the install referrer broadcast: it appends the current time in milliseconds as ts, sends
 * the result with the device id through apiClient, stores it as INSTALL_REFERRER, and then passes
 * the same intent to both SDK receivers.
 */
package com.melnovik.tamilfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class InstallReferrerReceiver extends BroadcastReceiver {

    public InstallReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing referrer extra is concatenated as the text "null".
        String referrer = intent.getStringExtra("referrer")+"&ts="+System.currentTimeMillis();
        UApp.getInstance().apiClient.sendInstallReferrer(UApp.getInstance().getUniqueId() ,   referrer).clone().enqueue(new UApp.DefaultCallback());
        SharedPreferences preferences = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("INSTALL_REFERRER", referrer);
        editor.apply();

        new com.google.ads.conversiontracking.InstallReceiver().onReceive(context, intent);
        new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
    }
}
