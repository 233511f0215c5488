// Stand-in for the Google Analytics tracker (not served here): logs each hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit);
    }
}
