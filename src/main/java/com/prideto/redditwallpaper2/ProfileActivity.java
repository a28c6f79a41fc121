/*
 * Lists saved subreddit presets and lets the user pick or delete one. onCreate loads the presets
 * from SharedPrefs into a static list shared with ProfileAdapter, wires a reversed RecyclerView
 * and a context menu, and shows or hides the ad banner and the hint box. When launched with a
 * "created" extra, it also shows a snackbar. A tap stores the preset's subreddits and finishes
 * with RESULT_OK; a context menu choice removes the preset and saves the list.
 */
package com.prideto.redditwallpaper2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class ProfileActivity extends AppCompatActivity implements ProfileAdapter.OnItemClickListener {

    /**
     * Set in onCreate and handed to the adapter as the same list object, so a removal here changes
     * what the adapter counts and binds.
     */
    static ArrayList<Profile> presets;
    ProfileAdapter adapter;

    @Override
    public void onItemClick(View view, int position) {
        String[] subs = adapter.getSubreddits(position);
        SharedPrefs.setString("mainSub", subs[0]);

        // getSubreddits returns "" for a preset with no alternate subreddit, so altSub then keeps
        // its previous stored value.
        if (!subs[1].isEmpty()) {
            SharedPrefs.setString("altSub", subs[1]);
        }

        setResult(RESULT_OK, new Intent());
        this.finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the adapter position set in ProfileAdapter.ViewHolder, so it is
        // removed by int index. The adapter is notified before the list is saved.
        presets.remove(item.getItemId());
        adapter.notifyItemRemoved(item.getItemId());
        SharedPrefs.saveProfiles(presets);
        ToastHelper.showSnackbar(this, "Preset deleted", 1500);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_Fragment);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);

        AdView mAdView = findViewById(R.id.adView);
        LinearLayout hintLayout = findViewById(R.id.hintBox);
        ImageButton closeHint = findViewById(R.id.closeHint);

        if (App.isAdFree()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdView.setVisibility(View.VISIBLE);
        }

        presets = SharedPrefs.getProfiles();
        adapter = new ProfileAdapter(this, presets);
        RecyclerView recyclerView = findViewById(R.id.profile_list);
        recyclerView.setNestedScrollingEnabled(false);
        registerForContextMenu(recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        supportInvalidateOptionsMenu();

        // A missing key counts as true: the close button hides the box and stores false, so the
        // hint stays hidden on later launches.
        if (SharedPrefs.hasKey("show_profile_hint")) {
             if (SharedPrefs.getBoolean("show_profile_hint")) {
                 closeHint.setOnClickListener(v -> {
                     hintLayout.setVisibility(View.GONE);
                     SharedPrefs.setBoolean("show_profile_hint", false);
                 });
             } else {
                 hintLayout.setVisibility(View.GONE);
             }
        } else {
            closeHint.setOnClickListener(v -> {
                hintLayout.setVisibility(View.GONE);
                SharedPrefs.setBoolean("show_profile_hint", false);
            });
        }

        if (getIntent().hasExtra("created")) {
            ToastHelper.showSnackbar(this, "Preset \"" + getIntent().getStringExtra("created") + "\" created", 2000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
