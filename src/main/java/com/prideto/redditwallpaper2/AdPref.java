package com.prideto.redditwallpaper2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Preference row that holds the banner ad; the fragments remove it for Pro users.
 */
public class AdPref extends Preference {

    private AdView adView;

    public AdPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_ad);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row is the banner itself; Preference gives its view a generated id when bound.
        adView = (AdView) holder.itemView;
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Lets go of the ad when its screen goes away.
     */
    void resetAd() {
        adView = null;
    }
}
