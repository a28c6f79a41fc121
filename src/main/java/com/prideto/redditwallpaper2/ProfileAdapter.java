/*
 * Adapts the preset list to RecyclerView rows in ProfileActivity. Each row shows a preset's name,
 * icon and subreddits, adding home and lock labels only when the preset has an alternate
 * subreddit. Row taps go to the OnItemClickListener set by setClickListener. Each row's context
 * menu offers a Delete item whose id is the row's position.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    /**
     * Both labels are built once per adapter from string resources and end in ": /r/", so a
     * subreddit name can be appended directly.
     */
    private final String homeLabel = App.getStr(R.string.wpLocation_home) + ": /r/";
    private final String lockLabel = App.getStr(R.string.wpLocation_lock) + ": /r/";
    private ArrayList<Profile> presets;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;

    ProfileAdapter(Context context, ArrayList<Profile> presets) {
        this.inflater = LayoutInflater.from(context);
        this.presets = presets;
    }

    /**
     * Returns the main and alternate subreddit, with "" in place of a null alternate, so callers
     * can test isEmpty rather than null.
     */
    String[] getSubreddits(int index) {
        String[] subreddits = {"", ""};
        subreddits[0] = presets.get(index).getSubredditsMain();
        if (presets.get(index).getSubredditsAlt() != null) {
            subreddits[1] = presets.get(index).getSubredditsAlt();
        }
        return subreddits;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String s;
        Profile preset = presets.get(position);

        holder.profileName.setText(preset.getProfileName());
        holder.icon.setImageResource(preset.getProfileIcon());

        // A null alternate means a single-subreddit preset: main "abc" shows as "/r/abc" and the
        // second line is hidden. Otherwise the first line is the home label plus main and the
        // second is the lock label plus alternate.
        if (preset.getSubredditsAlt() == null) {
            s = "/r/" + preset.getSubredditsMain();

            holder.subsMain.setText(s);
            holder.subsAlt.setVisibility(View.GONE);
        } else {
            s = homeLabel + preset.getSubredditsMain();
            holder.subsMain.setText(s);
            s = lockLabel + preset.getSubredditsAlt();
            holder.subsAlt.setText(s);
            // Made visible explicitly because a recycled holder may have been hidden while bound
            // to a single-subreddit preset.
            holder.subsAlt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup group, int i) {
        View view = inflater.inflate(R.layout.profile_section, group, false);
        return new ViewHolder(view);
    }

    void setClickListener(ProfileAdapter.OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                               View.OnCreateContextMenuListener,
                                                               ContextMenu.ContextMenuInfo {

        @BindView(R.id.profile_name)
        AppCompatTextView profileName;
        @BindView(R.id.subs_main)
        AppCompatTextView subsMain;
        @BindView(R.id.subs_alt)
        AppCompatTextView subsAlt;
        @BindView(R.id.preset_icon)
        AppCompatImageView icon;

        /**
         * Views are bound before the listeners are set, so the fields are ready before any click;
         * the holder itself acts as the click and context menu listener.
         */
        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored until setClickListener is called; the adapter position is passed.
            if (clickListener != null) {
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenu.setHeaderTitle("Actions");
            // The item id is the adapter position; ProfileActivity removes presets at that id, so it has to be the
            // index into presets.
            contextMenu.add(0, this.getAdapterPosition(), 0, "Delete");
        }
    }
}
