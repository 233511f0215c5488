// Stand-in for the ads banner view (not served here): an empty view that logs each ad request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only logs and never checks setup, unlike the SDK's AdView, which throws unless ad size and
     * unit id are set before loadAd.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd " + request);
    }
}
