/*
 * Binds history entries, each a String array, to RecyclerView rows that show subreddit, title,
 * time and a rounded thumbnail. Index 4 of an entry holds either an http(s) thumbnail URL or a
 * marker (empty, "spoiler" or "nsfw"), which picks an icon or a title prefix instead. Taps go to
 * an optional ItemClickListener with the row position. A long press builds a context menu whose
 * item IDs are that row position, so the menu handler knows which entry was chosen.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;
    /**
     * Held as given, not copied. Rows read indexes 0, 1, 3 and 4; getItemValue exposes any column.
     */
    private ArrayList<String[]> items;
    private Context context;
    /**
     * Pixel size requested from Glide. It drops to 100 when the stored densityDpi is 320 or lower;
     * a missing value reads as 0 and also gives 100.
     */
    private int thumbnailSize = 200;

    HistoryAdapter(Context context, ArrayList<String[]> myDataSet) {
        this.inflater = LayoutInflater.from(context);
        this.items = myDataSet;
        this.context = context;
        if (SharedPrefs.getInt("densityDpi") <= 320) {
            thumbnailSize = 100;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.history_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        String[] item = items.get(position);
        String thumbUrl = item[4];
        holder.subredditView.setText(item[0]);
        // A "spoiler" marker only prefixes the title. The thumbnail branch below then shows the
        // error icon, because "spo" does not match "htt".
        if (thumbUrl.equals("spoiler")) {
            String spoilered = "[SPOILER] " + item[1];
            holder.titleView.setText(spoilered);
        } else {
            holder.titleView.setText(item[1]);
        }
        holder.timeView.setText(item[3]);

        // Empty means there is no thumbnail. Any other value must be at least three characters
        // long, or substring(0, 3) below throws.
        if (thumbUrl.equals("") || thumbUrl.isEmpty()) {
            holder.thumbView.setImageResource(R.drawable.ic_round_error_outline_24px);
        } else if (thumbUrl.equals("nsfw")) {
            holder.thumbView.setImageResource(R.drawable.ic_plus_18_movie);
        } else {
            // Only values starting with "htt" are loaded as URLs, which covers both http and
            // https.
            if (thumbUrl.substring(0, 3).equals("htt")) {
                LazyHeaders headers = new LazyHeaders.Builder()
                        .addHeader("User-Agent", "android:com.example.redditwallpaper2:v3.10 (by /u/example_user)")
                        .build();
                GlideUrl glideUrl = new GlideUrl(thumbUrl, headers);
                // Loads a square of thumbnailSize pixels and centre-crops it before rounding the
                // corners by 32 pixels. A sync icon shows while loading and the error icon on
                // failure; Glide chooses what to keep in its disk cache.
                GlideApp.with(context)
                        .asBitmap()
                        .load(glideUrl)
                        .apply((new RequestOptions())
                                .override(thumbnailSize)
                                .transform(new MultiTransformation<>(
                                        new CenterCrop(), new RoundedCorners(32)))
                                .placeholder(R.drawable.ic_sync_black_24dp)
                                .error(R.drawable.ic_round_error_outline_24px)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(new BitmapImageViewTarget(holder.thumbView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                super.setResource(resource);
                            }
                        });
            } else {
                holder.thumbView.setImageResource(R.drawable.ic_round_error_outline_24px);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    String getItemValue(int row, int col) {
        // Returns one raw column of an entry; for example, col 4 is the thumbnail value.
        return items.get(row)[col];
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, ContextMenu.ContextMenuInfo {
        TextView subredditView;
        TextView titleView;
        ImageView thumbView;
        TextView timeView;

        ViewHolder(View itemView) {
            super(itemView);
            subredditView = itemView.findViewById(R.id.subreddit);
            titleView = itemView.findViewById(R.id.title);
            timeView = itemView.findViewById(R.id.time);
            thumbView = itemView.findViewById(R.id.thumb);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Sends the adapter position as the row. Clicks do nothing while no listener is set.
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.setHeaderTitle(App.getStr(R.string.action_applyTo));
            // Every item's ID is this row's adapter position, and group and order tell the actions
            // apart. Group 0, orders 0 to 2, are home screen, lock screen and both; group 1, order
            // 3, is Download.
            int groupNum = 0;
            contextMenu.add(groupNum, getAdapterPosition(), 0, App.getStr(R.string.homescreen));
            //noinspection MagicNumber
            contextMenu.add(1, getAdapterPosition(), 3, "Download");
            // Separate lock screen wallpapers need Android 7.0 (API 24). Older devices see those
            // two items disabled, with a "(7.0+)" suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contextMenu.add(groupNum, getAdapterPosition(), 1,
                        App.getStr(R.string.lockscreen));
                contextMenu.add(groupNum, getAdapterPosition(), 2,
                        App.getStr(R.string.wpLocation_both));
            } else {
                contextMenu.add(groupNum, getAdapterPosition(), 1,
                        App.getStr(R.string.lockscreen) + " (7.0+)").setEnabled(false);
                contextMenu.add(groupNum, getAdapterPosition(), 2,
                        App.getStr(R.string.wpLocation_both) + " (7.0+)").setEnabled(false);
            }
        }
    }

    /**
     * A Listener that allows the recognition of a click on an item.<br>
     * It contains the Click callback.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
