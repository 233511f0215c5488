/*
 * Shows the favorite stations as a list and keeps its highlight in step with playback. onAttach
 * stores the context, and onCreateView builds the list, wraps it in a StationListAdapter and reads
 * the auto-scroll setting. Tapping a row sends a local LIST_ITEM_CLICK broadcast carrying the row
 * position and logs an analytics event. From onResume to onPause the fragment rebuilds the list on
 * FAVORITES_CHANGED, marks the playing station on PLAYBACK_SERVICE_INFO, and follows changes to
 * the auto-scroll setting. onResume needs onCreateView to have run first, because prefs is only
 * assigned there.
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

import java.util.ArrayList;
import java.util.List;

public final class FavoriteFragment extends android.support.v4.app.Fragment
{

    private ListView favoriteList;

    private StationListAdapter adapter;
    private Context context;
    private UApp app;
    private com.google.android.gms.analytics.Tracker tracker;
    /**
     * Starts true and is overwritten from the stored setting in onCreateView; the playback
     * receiver reads it before scrolling.
     */
    private boolean autoScroll = true;
    /**
     * Stays null until onCreateView, which is why onPause checks it for null.
     */
    SharedPreferences prefs;

    /**
     * Keeps autoScroll in step with the stored setting, but only while the listener is registered
     * in onResume().
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public final void onSharedPreferenceChanged(
                final SharedPreferences prefs, String key)
        {
            // Only the auto-scroll key is handled; changes to any other preference are ignored.
            if (key.equals("ENABLE_AUTO_SCROLL"))
            {
                autoScroll = prefs.getBoolean("ENABLE_AUTO_SCROLL", true);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_favorite, container,
                false);

        // The app singleton supplies the full station list and the saved favorite ids that
        // refreshList matches against each other.
        app = UApp.getInstance();
        tracker = app.getTracker();

        favoriteList = (ListView) view.findViewById(R.id.favoriteStationList);

        // Populate the list and set empty view
        TextView emptyView = (TextView) view.findViewById(R.id.emptyMsgFav);
        favoriteList.setEmptyView(emptyView);
        // refreshList uses context and app, so it must come after onAttach and after app is
        // assigned just above.
        refreshList();

        // prefs is first assigned here, after refreshList(). onResume() and the listener depend on this
        // method having run before them.
        prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        autoScroll = prefs.getBoolean("ENABLE_AUTO_SCROLL", true);
        return view;
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        // This context is used by refreshList, by the receivers and to read prefs, so every later
        // callback relies on onAttach having run.
        this.context = context;
    }

    private void refreshList()
    {

        // Construct list of favorite items.
        List<Station> favStations = new ArrayList<Station>();
        List<Station> allStations = this.app.stations;
        // The outer loop runs over the saved favorite ids and the inner loop over all stations, so
        // rows come out in favorites order. For example, favorites [7, 3] list station 7 before
        // station 3, and an id with no matching station adds no row.
        for (int f : this.app.loadFavorites())
        {
            for (int i = 0; i < allStations.size(); i++)
            {
                if (f == allStations.get(i).id)
                {
                    // Builds a new Station and copies only id, imgUrl, name, desc and link from
                    // the matching entry of app.stations.
                    Station station = new Station();

                    station.id = allStations.get(i).id;

                    station.imgUrl = allStations.get(i).imgUrl;
                    station.name = allStations.get(i).name;
                    station.desc = allStations.get(i).desc;
                    station.link = allStations.get(i).link;

                    favStations.add(station);
                }
            }
        }

        // A fresh adapter replaces the old one on every refresh, so its favorite flags are reread
        // and its highlight returns to the starting value until the next playback broadcast.
        this.adapter = new StationListAdapter(this.context, favStations);
        this.favoriteList.setAdapter(adapter);

        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, View view,
                    int position, long id)
            {

                // The position sent is the row index in this favorites list, which can differ from
                // the same station's index in app.stations.
                Intent intent = new Intent("COM.MELNOVIK.TAMILFM.LIST_ITEM_CLICK");
                intent.putExtra("currentStationPosition", position);

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // The analytics label is the name of the station in the tapped row.
                tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("UI Actions")
                        .setAction("List Item Click")
                        .setLabel(adapter.getItem(position).name).build());

            }
        });
    }

    @Override
    public final void onResume()
    {
        // Both receivers are registered only while the fragment is resumed and are removed again
        // in onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(favoritesReceiver,
                new IntentFilter("COM.MELNOVIK.TAMILFM.FAVORITES_CHANGED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(playbackReceiver,
                new IntentFilter("COM.MELNOVIK.TAMILFM.PLAYBACK_SERVICE_INFO"));

        // This needs prefs to be non-null, so onCreateView must have run first.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        super.onResume();
    }

    /** Broadcast receiver for updating the list when a favorite is added or removed. */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshList();
        }
    };

    /** Listen to playback service to determine what view to update. */
    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // A missing extra gives a station id of 0.
            int currentStationId = intent.getIntExtra(
                    "currentStationID", 0);

            boolean isBuffering = intent.getBooleanExtra("isBuffering",
                    false);

            boolean isStreaming = intent.getBooleanExtra("isStreaming",
                    false);

            boolean currentListIsFavorite = intent.getBooleanExtra(
                    "currentListIsFavorite", false);

            // A row is marked only when something is buffering or streaming and the favorites
            // playlist is the active one. For example, isStreaming true with currentListIsFavorite
            // false sets -1, so no row here is marked.
            if ((isBuffering || isStreaming) && currentListIsFavorite)
            {
                adapter.setSelectedId(currentStationId);
                // The scroll target is the row index that findPosition finds by station id in this
                // adapter's list.
                if (autoScroll)
                favoriteList.smoothScrollToPosition(adapter
                        .findPosition(currentStationId));
            }
            else
            {
                adapter.setSelectedId(-1);
            }
            // Makes getView run again, so the playing icon and background color are redrawn from
            // the new selected id.
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    public final void onPause()
    {
        // These calls undo each registration made in onResume.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(favoritesReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefListener);

        super.onPause();
    }
}
