/*
 * Fills the station list rows for both fragments. The constructor caches each row's favorite
 * status by position and sets up image loading with memory and disk caching. getView reuses row
 * views through a ViewHolder and marks the row whose id equals selectedId. It loads the station
 * icon behind a progress bar and wires the favorite checkbox to add or remove the id in
 * app.favorites, save the list, log analytics and broadcast FAVORITES_CHANGED. The fragments call
 * setSelectedId and findPosition and then notifyDataSetChanged to move the highlight.
 */
package com.melnovik.tamilfm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

final class StationListAdapter extends ArrayAdapter<Station>
{
    private List<Station> stations;
    private ImageLoader imageLoader;
    private UApp app;
    /**
     * Indexed by row position and filled once in the constructor; after that only the checkbox
     * handler changes it, so favorite changes made elsewhere show up only in a new adapter.
     */
    private final ArrayList<Boolean> favoriteFlags = new ArrayList<Boolean>();
    /**
     * Starts at 100000 until setSelectedId is called; a row is marked only when its station id
     * equals this value.
     */
    private int selectedId = 100000;
    private com.google.android.gms.analytics.Tracker tracker;

    private DisplayImageOptions displayOptions;

    StationListAdapter(final Context context, final List<Station> stations)
    {
        // The resource id is -1 because getView inflates its own station_row layout and never
        // calls the superclass view code.
        super(context, -1, stations);
        this.stations = stations;
        app = UApp.getInstance();
        tracker = app.getTracker();

        // Cache favorite-status
        for (int i = 0; i < this.getCount(); i++)
            favoriteFlags.add(i,
                    Boolean.valueOf(app.isFavorite(getItem(i).id)));

        // initialize image loader

        ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(context).build();

        // ImageLoader.getInstance returns a shared loader, which is initialized here with default
        // settings built from the context.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageConfig);

        // setup display image options

        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.cacheInMemory(true);
        displayBuilder.cacheOnDisk(true);
        displayOptions = displayBuilder.build();

    }

    /** Sets the playing/currently selected item with an ID of -1 for none. */
    public void setSelectedId(final int id)
    {

        this.selectedId = id;
        // Prints each new value to standard output.
        System.out.println("Set Selected Item ID: " + this.selectedId);
    }

    public int findPosition(int id)
    {

        // Scans in list order and returns the index of the first station with this id, or -1 if
        // none matches. For example, ids [4, 9, 2] with id 9 give 1.
        for (ListIterator<Station> it = stations.listIterator(); it.hasNext();)
        {
            final int index = it.nextIndex();
            final Station obj = it.next();
            if (obj.id == id) return index;
        }
        return -1;
    }

    /**
     * Caches the row's child views in the row's tag, so a recycled row skips findViewById.
     */
    private final class ViewHolder
    {
        ImageView icon;
        TextView name;
        TextView description;
        CheckBox favoriteCheck;
        ImageView playingIcon;
        ProgressBar progress;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        ViewHolder holder;

        // A new row is inflated only when the list offers no view to recycle.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.station_row, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iconImg);
            holder.name = (TextView) convertView.findViewById(R.id.nameTxt);
            holder.description = (TextView) convertView
                    .findViewById(R.id.descTxt);

            holder.progress = (ProgressBar) convertView
                    .findViewById(R.id.progress);

            holder.favoriteCheck = (CheckBox) convertView
                    .findViewById(R.id.favcheck);

            holder.playingIcon = (ImageView) convertView
                    .findViewById(R.id.isPlaying);

            // Disable unintended focus
            holder.favoriteCheck.setFocusable(false);
            holder.favoriteCheck.setFocusableInTouchMode(false);

            // save the view holder
            convertView.setTag(holder);
            if (app.isFavorite(getItem(position).id))
            {
                holder.favoriteCheck.setChecked(true);

            }
        }
        else
        {
            // view already defined,so recycle it
            holder = (ViewHolder) convertView.getTag();
        }

        String color;
        // Both branches set the icon and the color, because a recycled row still shows whatever
        // the previous station left on it.
        if (getItem(position).id == this.selectedId)
        {
            holder.playingIcon.setImageResource(R.drawable.is_playing);
            color = "#DEE2E3"; // highlight color

        }
        else
        {
            holder.playingIcon.setImageDrawable(null);
            color = "#FFFFFF";

        }

        // White marks a normal row and #DEE2E3 marks the selected one.
        convertView.setBackgroundColor(Color.parseColor(color));

        // Load image, decode it to Bitmap and return Bitmap to callback

        holder.progress.setVisibility(View.VISIBLE);
        // The progress bar stays visible and the icon hidden until onLoadingComplete runs.
        holder.icon.setVisibility(View.INVISIBLE);

        // holder is assigned in two branches, so this final copy is what the anonymous listener
        // below captures.
        final ViewHolder finalHolder = holder;

        SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener()
        {
            @Override
            public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {

                finalHolder.progress.setVisibility(View.INVISIBLE);
                finalHolder.icon.setVisibility(View.VISIBLE);

            }
        };

        String imgUrl = getItem(position).imgUrl;
        // ImageViewAware wraps the icon view so the loader can place the bitmap into it and then
        // call the listener.
        imageLoader.displayImage(imgUrl, new ImageViewAware(holder.icon), displayOptions, loadingListener);

        holder.name.setText(getItem(position).name);
        holder.description.setText(getItem(position).desc);

        // A new listener is set on every bind, capturing this call's position, so a recycled
        // checkbox acts on the station now shown in that row.
        holder.favoriteCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v)
            {
                Bundle params = new Bundle();
                // The cached flag, not the checkbox's checked state, decides whether a tap adds or
                // removes the station.
                if (favoriteFlags.get(position))
                {

                    // Remove from favorites
                    int stationId = getItem(position).id;
                    // The iterator's remove takes out every entry equal to this id, not just the
                    // first.
                    ListIterator<Integer> iterator = app.favorites.listIterator();
                    while (iterator.hasNext())
                    {
                        if (iterator.next().intValue() == stationId)
                        {
                            iterator.remove();
                        }
                    }
                    // The updated list is saved right after the change in memory.
                    app.saveFavorites(app.favorites);
                    favoriteFlags.set(position, false);

                    // Analytics
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("UI Actions")
                            .setAction("Remove Favorite")
                            .setLabel(getItem(position).name).build());

                    params.putInt("item_id", getItem(position).id);
                    params.putString("item_name", getItem(position).name);
                    app.logEvent("RemoveFavorite", params);

                }
                else
                {

                    // Add to favorites
                    int stationId = getItem(position).id;
                    // The id is appended at the end, so FavoriteFragment lists a newly added
                    // station last.
                    app.favorites.add(Integer.valueOf(stationId));
                    app.saveFavorites(app.favorites);
                    favoriteFlags.set(position, true);

                    // Analytics
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("UI Actions")
                            .setAction("Add Favorite")
                            .setLabel(getItem(position).name).build());

                    params.putInt("item_id", getItem(position).id);
                    params.putString("item_name", getItem(position).name);
                    app.logEvent("AddFavorite", params);

                }
                // Get list view to reload adapter
                Intent intent = new Intent("COM.MELNOVIK.TAMILFM.FAVORITES_CHANGED");
                // Both fragments receive this: FavoriteFragment always rebuilds, and MainFragment
                // rebuilds only while it is hidden.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        // Syncs the checkbox with the cached flag on every bind, overriding any checked state left
        // by an earlier row.
        holder.favoriteCheck.setChecked(favoriteFlags.get(position));

        return convertView;
    }
}
