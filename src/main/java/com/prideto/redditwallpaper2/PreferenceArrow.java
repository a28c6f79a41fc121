/*
 * A preference row that uses the compact_preference layout and puts the pref_arrow_frame layout in
 * its widget slot.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class PreferenceArrow extends Preference {

    /**
     * Each of the three constructors calls the matching superclass constructor first and then sets
     * the same two layouts, so the row looks the same however it is created.
     */
    public PreferenceArrow(Context context) {
        super(context);
        setLayoutResource(R.layout.compact_preference);
        setWidgetLayoutResource(R.layout.pref_arrow_frame);
    }

    public PreferenceArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.compact_preference);
        setWidgetLayoutResource(R.layout.pref_arrow_frame);
    }

    public PreferenceArrow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.compact_preference);
        setWidgetLayoutResource(R.layout.pref_arrow_frame);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
