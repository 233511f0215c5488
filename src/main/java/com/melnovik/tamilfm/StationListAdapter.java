package com.melnovik.tamilfm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.b.a.b.f_2;
import com.b.a.b.f_2$1;
import com.b.a.b.g_2;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Builds rows with icon, name, description, favorite checkbox and a playing marker. Favorite
 * changes are saved through UApp and announced with FAVORITES_CHANGED.
 */
final class StationListAdapter extends ArrayAdapter<Station>
{
    private List<Station> stations;
    private d_2 imageLoader;
    private UApp app;
    /**
     * One flag per position, filled once in the constructor. It follows clicks in this adapter;
     * changes made elsewhere arrive as a new adapter.
     */
    private final ArrayList<Boolean> FAVORITE_FLAGS = new ArrayList<Boolean>();
    private int selectedId = 100000;
    private com.google.android.gms.analytics.i tracker;

    private c_2 displayOptions;

    StationListAdapter(final Context context, final List<Station> stations)
    {
        // The -1 resource is never inflated because getView is overridden. stations is the same
        // list getItem reads, so findPosition and getItem agree.
        super(context, -1, stations);
        this.stations = stations;
        app = UApp.getInstance();
        tracker = app.getTracker();

        // Cache favorite-status
        for (int i = 0; i < this.getCount(); i++)
            FAVORITE_FLAGS.add(i,
                    Boolean.valueOf(app.isFavorite(getItem(i).id)));

        // initialize image loader

        e_2.a_2 configBuilder = new e_2.a_2(context);
        // Each default is created only while its builder field is still null. A preset value is
        // kept, and e or f records that.
        if (configBuilder.c == null)
        {
            configBuilder.c = com.b.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
        }
        else
        {
            configBuilder.e = true;
        }
        if (configBuilder.d == null)
        {
            configBuilder.d = com.b.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
        }
        else
        {
            configBuilder.f = true;
        }
        if (configBuilder.o == null)
        {
            if (configBuilder.p == null)
            {
                configBuilder.p = new com.b.a.a.a.b.b_2();
            }
            configBuilder.o = com.b.a.b.a_2.a(configBuilder.b, configBuilder.p, configBuilder.l, configBuilder.m);
        }
        if (configBuilder.n == null)
        {
            int configuredCacheSize = configBuilder.k;
            // Default memory cache size is an eighth of the available heap
            int cacheSize = configuredCacheSize == 0
                    ? (int) (Runtime.getRuntime().maxMemory() / 8L)
                    : configuredCacheSize;
            // With k at 0, a 64 MB max heap gives a cache size of 67108864 / 8 = 8388608.
            configBuilder.n = new com.b.a.a.b.a.b_2(cacheSize);
        }
        if (configBuilder.i)
        {
            configBuilder.n = new com.b.a.a.b.a.a_2(configBuilder.n, new com.b.a.c.d$1());
        }
        if (configBuilder.q == null)
        {
            configBuilder.q = new com.b.a.b.d.a_2(configBuilder.b);
        }
        if (configBuilder.r == null)
        {
            configBuilder.r = new com.b.a.b.b.a_2(configBuilder.t);
        }
        if (configBuilder.s == null)
        {
            configBuilder.s = new c_2.a_2().a();
        }
        // A fresh configuration is built and handed to the loader each time an adapter is created.
        e_2 imageConfig = new e_2(configBuilder, (byte) 0);

        imageLoader = d_2.a();
        imageLoader.a(imageConfig);

        // setup display image options

        c_2.a_2 displayBuilder = new c_2.a_2();
        displayBuilder.h = true;
        displayBuilder.i = true;
        displayOptions = displayBuilder.a();

    }

    /** Sets the playing/currently selected item with an ID of -1 for none. */
    public void setSelectedId(final int id)
    {

        // Both fragments pass -1 to clear the highlight. getView compares on the next redraw only,
        // so callers follow with notifyDataSetChanged().
        this.selectedId = id;
        System.out.println("Set Selected Item ID: " + this.selectedId);
    }

    public int findPosition(int id)
    {

        // Linear search by id. Returns -1 when no station has that id.
        for (ListIterator<Station> it = stations.listIterator(); it.hasNext();)
        {
            final int index = it.nextIndex();
            final Station obj = it.next();
            if (obj.id == id) return index;
        }
        return -1;
    }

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
            // Keeps the checkbox from taking focus, so taps elsewhere on the row still reach the
            // list's item click listener.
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
        // Rows are recycled, so the marker and background are set on every call, not only for new
        // views.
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

        convertView.setBackgroundColor(Color.parseColor(color));

        // Load image, decode it to Bitmap and return Bitmap to callback

        holder.progress.setVisibility(View.VISIBLE);
        // The progress bar stays visible and the icon hidden until loadingListener.a() runs.
        holder.icon.setVisibility(View.INVISIBLE);

        final ViewHolder finalHolder = holder;

        com.b.a.b.f.a_2 loadingListener = new com.b.a.b.f.a_2()
        {
            @Override
            public final void a()
            {

                finalHolder.progress.setVisibility(View.INVISIBLE);
                finalHolder.icon.setVisibility(View.VISIBLE);

            }
        };

        d_2 loader = this.imageLoader;
        String imgUrl = getItem(position).imgUrl;
        c_2 options = displayOptions;
        com.b.a.b.e.a_2 imageAware = new com.b.a.b.e.b_2(holder.icon);
        // The loader needs its configuration in b, set up in the constructor. Without it, the row
        // fails with IllegalStateException.
        if (loader.b == null)
        {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
        if (options == null)
        {
            options = loader.b.r;
        }
        // With a null or empty url nothing is loaded and a placeholder or no image is shown. The
        // listener is called at once so the progress bar goes away.
        if (TextUtils.isEmpty(imgUrl))
        {
            loader.c_3.b(imageAware);
            imageAware.d();
            if (options.e != null || options.b != 0)
            {
                Resources resources = loader.b.a;
                imageAware.a(options.b != 0 ? resources.getDrawable(options.b) : options.e);
            }
            else
            {
                imageAware.a((Drawable) null);
            }
            imageAware.d();
            loadingListener.a();
        }
        else
        {
            e_2 config = loader.b;
            DisplayMetrics displayMetrics = config.a.getDisplayMetrics();
            int configWidth = config.b;
            int maxWidth = configWidth <= 0 ? displayMetrics.widthPixels : configWidth;
            int configHeight = config.c_3;
            int maxHeight = configHeight <= 0 ? displayMetrics.heightPixels : configHeight;
            com.b.a.b.a.e targetSize = com.b.a.c.a_2.a(imageAware, new com.b.a.b.a.e(maxWidth, maxHeight));
            // The key combines url and target size, for example "icon.png" at 120x120 gives
            // "icon.png_120x120". One url is therefore cached once per size.
            String memoryCacheKey = new StringBuilder(imgUrl).append("_").append(targetSize.a).append("x")
                    .append(targetSize.b).toString();
            loader.c_3.e.put(imageAware.f(), memoryCacheKey);
            imageAware.d();
            Bitmap bitmap = loader.b.n.a(memoryCacheKey);
            // A recycled bitmap counts as a miss, the same as none.
            if (bitmap == null || bitmap.isRecycled())
            {
                if (options.d_3 != null || options.a != 0)
                {
                    Resources resources = loader.b.a;
                    imageAware.a(options.a != 0 ? resources.getDrawable(options.a) : options.d_3);
                }
                else if (options.g)
                {
                    imageAware.a((Drawable) null);
                }
                g_2 loadingInfo = new g_2(imgUrl, imageAware, targetSize, memoryCacheKey, options, loadingListener,
                        loader.c_3.a(imgUrl));
                com.b.a.b.h loadTask = new com.b.a.b.h(loader.c_3, loadingInfo, d_2.a(options));
                // When options.s is set the task runs on the calling thread. Otherwise it goes to
                // engine.d.
                if (options.s)
                {
                    loadTask.run();
                }
                else
                {
                    f_2 engine = loader.c_3;
                    engine.d.execute(new f_2$1(engine, loadTask));
                }
            }
            else
            {
                com.b.a.c.c.a("Load image from memory cache [%s]", memoryCacheKey);
                // When options.a() is true the cached bitmap goes through a task. Otherwise it is
                // shown at once and the listener hides the progress bar.
                if (options.a())
                {
                    g_2 loadingInfo = new g_2(imgUrl, imageAware, targetSize, memoryCacheKey, options, loadingListener,
                            loader.c_3.a(imgUrl));
                    com.b.a.b.i processTask = new com.b.a.b.i(loader.c_3, bitmap, loadingInfo, d_2.a(options));
                    if (options.s)
                    {
                        processTask.run();
                    }
                    else
                    {
                        f_2 engine = loader.c_3;
                        engine.a();
                        engine.c.execute(processTask);
                    }
                }
                else
                {
                    com.b.a.b.c.a_2 displayer = options.q;
                    com.b.a.b.a.f loadedFrom = com.b.a.b.a.f.MEMORY_CACHE;
                    displayer.a(bitmap, imageAware);
                    imageAware.d();
                    loadingListener.a();
                }
            }
        }

        holder.name.setText(getItem(position).name);
        holder.description.setText(getItem(position).desc);

        holder.favoriteCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v)
            {
                Bundle params = new Bundle();
                // position is captured per call, so this reads the flag of the row as last bound.
                if (FAVORITE_FLAGS.get(position))
                {

                    // Remove from favorites
                    int stationId = getItem(position).id;
                    // Removes every copy of the id, so duplicates left by repeated adds are all
                    // cleared.
                    ListIterator<Integer> iterator = app.favoriteIds.listIterator();
                    while (iterator.hasNext())
                    {
                        if (iterator.next().intValue() == stationId)
                        {
                            iterator.remove();
                        }
                    }
                    app.saveFavorites(app.favoriteIds);
                    FAVORITE_FLAGS.set(position, false);

                    // Analytics
                    tracker.a(new com.google.android.gms.analytics.f.a_2()
                            .a("UI Actions")
                            .b("Remove Favorite")
                            .c(getItem(position).name).a());

                    params.putInt("item_id", getItem(position).id);
                    params.putString("item_name", getItem(position).name);
                    app.logEvent("RemoveFavorite", params);

                }
                else
                {

                    // Add to favorites
                    int stationId = getItem(position).id;
                    // Appends without checking whether the id is already present.
                    app.favoriteIds.add(Integer.valueOf(stationId));
                    app.saveFavorites(app.favoriteIds);
                    FAVORITE_FLAGS.set(position, true);

                    // Analytics
                    tracker.a(new com.google.android.gms.analytics.f.a_2()
                            .a("UI Actions")
                            .b("Add Favorite")
                            .c(getItem(position).name).a());

                    params.putInt("item_id", getItem(position).id);
                    params.putString("item_name", getItem(position).name);
                    app.logEvent("AddFavorite", params);

                }
                // Get list view to reload adapter
                Intent intent = new Intent("COM.MELNOVIK.TAMILFM.FAVORITES_CHANGED");
                // Both fragments rebuild on this action, the main list only while hidden, which
                // creates new adapters with fresh flags.
                android.support.v4.a.c.a(getContext()).a(intent);
            }
        });
        // Set on every bind so a recycled checkbox shows this row's state.
        holder.favoriteCheck.setChecked(FAVORITE_FLAGS.get(position));

        return convertView;
    }
}
