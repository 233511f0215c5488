package com.melnovik.tamilfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists every station in app.stations and marks the one playing from the main playlist.
 */
public final class MainFragment extends android.support.v4.app.h
{

    private ListView listView;

    private StationListAdapter adapter;
    private Context context;
    private UApp app;
    private com.google.android.gms.analytics.i tracker;
    private boolean autoScroll = true;
    SharedPreferences prefs;
    /**
     * Static, so it holds the last value passed to b(boolean) by any MainFragment instance.
     */
    private static boolean visible;

    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public final void onSharedPreferenceChanged(
                final SharedPreferences prefs, String key)
        {
            if (key.equals("ENABLE_AUTO_SCROLL"))
            {
                autoScroll = prefs.getBoolean("ENABLE_AUTO_SCROLL", true);
                new StringBuilder("In Main :").append(autoScroll);
            }
        }
    };

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        this.app = UApp.getInstance();
        tracker = app.getTracker();
        this.listView = (ListView) view.findViewById(R.id.mainStationList);

        // Populate the list and set empty view
        TextView emptyView = (TextView) view.findViewById(R.id.emptyMsg);
        listView.setEmptyView(emptyView);
        refreshList();

        // prefs is first assigned here. d() and the listener depend on this method having run
        // before them.
        prefs = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        autoScroll = prefs.getBoolean("ENABLE_AUTO_SCROLL", true);
        return view;
    }

    @Override
    public final void a(Context context)
    {
        super.a(context);
        this.context = context;
    }

    private void refreshList()
    {
        // The adapter wraps app.stations itself rather than a copy. Each new adapter rereads every
        // favorite flag.
        this.adapter = new StationListAdapter(this.context, this.app.stations);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, View view,
                    int position, long id)
            {

                Intent intent = new Intent("COM.MELNOVIK.TAMILFM.LIST_ITEM_CLICK");
                intent.putExtra("currentStationPosition", position);

                android.support.v4.a.c.a(context).a(intent);

                tracker.a(new com.google.android.gms.analytics.f.a_2().a("UI Actions")
                        .b("List Item Click")
                        .c(adapter.getItem(position).name).a());

            }
        });
    }

    @Override
    public final void b(boolean isVisibleToUser)
    {
        super.b(isVisibleToUser);
        // Read by favoritesReceiver to decide whether the list is rebuilt.
        visible = isVisibleToUser;
    }

    @Override
    public final void d()
    {
        android.support.v4.a.c.a(context).a(favoritesReceiver,
                new IntentFilter("COM.MELNOVIK.TAMILFM.FAVORITES_CHANGED"));
        android.support.v4.a.c.a(context).a(playbackReceiver,
                new IntentFilter("COM.MELNOVIK.TAMILFM.PLAYBACK_SERVICE_INFO"));

        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        super.d();
    }

    /** Broadcast receiver for updating the list when a favorite is added or removed but not visible. */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // While visible, the list is left as it is. It is rebuilt only for a change received
            // while hidden.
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

            // Mirror of the favorites rule: highlights only while buffering or streaming from the
            // main playlist, and otherwise clears with -1.
            if ((!isBuffering && !isStreaming) || currentListIsFavorite)
            {
                adapter.setSelectedId(-1);
            }
            else
            {
                adapter.setSelectedId(currentStationId);
                if (autoScroll)
                listView.smoothScrollToPosition(adapter
                        .findPosition(currentStationId));
            }
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    public final void q()
    {
        android.support.v4.a.c.a(context).a(favoritesReceiver);
        android.support.v4.a.c.a(context).a(playbackReceiver);

        // prefs is still null if the view was never created, so the unregister is guarded.
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.q();
    }
}
