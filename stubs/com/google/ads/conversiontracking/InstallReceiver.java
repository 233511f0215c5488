// Stand-in for the ads conversion install receiver (not served here): logs the referrer.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logs; the library's receiver records the install referrer for conversion tracking.
        Log.i("InstallReceiver", "referrer " + intent.getStringExtra("referrer"));
    }
}
