/*
 * Shows every station in the app as a list, marks the one playing from this list and scrolls to it
 * when auto-scroll is on. The lifecycle matches the favorites list: onAttach stores the context,
 * onCreateView builds the adapter and reads prefs, and the receivers and the preference listener
 * are active only from onResume to onPause. Row taps send LIST_ITEM_CLICK with the row position
 * and log an analytics event. A static flag set by setUserVisibleHint decides whether a
 * FAVORITES_CHANGED broadcast rebuilds the list.
 */
package com.melnovik.tamilfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public final class MainFragment extends android.support.v4.app.Fragment
{

    private ListView listView;

    private StationListAdapter adapter;
    private Context context;
    private UApp app;
    private com.google.android.gms.analytics.Tracker tracker;
    private boolean autoScroll = true;
    /**
     * Stays null until onCreateView, which is why onPause checks it for null.
     */
    SharedPreferences prefs;
    /**
     * Static, so it holds the last value passed to setUserVisibleHint by any MainFragment instance.
     */
    private static boolean visible;

    /**
     * Reads the auto-scroll key again whenever it changes and ignores every other key.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public final void onSharedPreferenceChanged(
                final SharedPreferences prefs, String key)
        {
            if (key.equals("ENABLE_AUTO_SCROLL"))
            {
                autoScroll = prefs.getBoolean("ENABLE_AUTO_SCROLL", true);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        this.app = UApp.getInstance();
        tracker = app.getTracker();
        this.listView = (ListView) view.findViewById(R.id.mainStationList);

        // Populate the list and set empty view
        TextView emptyView = (TextView) view.findViewById(R.id.emptyMsg);
        listView.setEmptyView(emptyView);
        // Must follow the assignments of app and listView above, because refreshList uses both.
        refreshList();

        // prefs is first assigned here. onResume() and the listener depend on this method having run
        // before them.
        prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        autoScroll = prefs.getBoolean("ENABLE_AUTO_SCROLL", true);
        return view;
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    private void refreshList()
    {
        // The adapter wraps app.stations as it is, so rows follow the app's station order.
        // Building a new adapter also makes its constructor reread each station's favorite status.
        this.adapter = new StationListAdapter(this.context, this.app.stations);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, View view,
                    int position, long id)
            {

                Intent intent = new Intent("COM.MELNOVIK.TAMILFM.LIST_ITEM_CLICK");
                intent.putExtra("currentStationPosition", position);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UI Actions")
                        .setAction("List Item Click")
                        .setLabel(adapter.getItem(position).name).build());

            }
        });
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Any instance that receives a visibility change overwrites the shared static flag.
        visible = isVisibleToUser;
    }

    @Override
    public final void onResume()
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(favoritesReceiver,
                new IntentFilter("COM.MELNOVIK.TAMILFM.FAVORITES_CHANGED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver,
                new IntentFilter("COM.MELNOVIK.TAMILFM.PLAYBACK_SERVICE_INFO"));

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        super.onResume();
    }

    /** Broadcast receiver for updating the list when a favorite is added or removed but not visible. */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Rebuilds only while the list is hidden. When it is visible, a checkbox tap in this
            // list has already updated the adapter's cached flags itself; when it is hidden, the
            // new adapter rereads favorite status.
            if (!visible) refreshList();
        }
    };

    /** Listen to playback service to determine what view to update. */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            int currentStationId = intent.getIntExtra(
                    "currentStationID", 0);

            boolean isBuffering = intent.getBooleanExtra(
                    "isBuffering", false);

            boolean isStreaming = intent.getBooleanExtra(
                    "isStreaming", false);

            boolean currentListIsFavorite = intent.getBooleanExtra(
                    "currentListIsFavorite", false);

            // This is the reverse of the favorites list: nothing is marked when playback is idle
            // or the favorites playlist is active. For example, isBuffering true with
            // currentListIsFavorite false marks the station here.
            if ((!isBuffering && !isStreaming) || currentListIsFavorite)
            {
                adapter.setSelectedId(-1);
            }
            else
            {
                // Here the station id and the row index can differ, so the scroll target is looked
                // up by id.
                adapter.setSelectedId(currentStationId);
                if (autoScroll)
                listView.smoothScrollToPosition(adapter
                        .findPosition(currentStationId));
            }
            // Makes the rows redraw from the new selected id.
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    public final void onPause()
    {
        // These calls mirror the registrations in onResume, so nothing is delivered while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(favoritesReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);

        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onPause();
    }
}
