// Stand-in for Google Analytics (not served here): hands out trackers that log each hit.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Takes no tracking id, unlike the library, whose newTracker needs a property id or config
     * resource.
     */
    public Tracker newTracker() {
        return new Tracker();
    }
}
