package com.prideto.redditwallpaper2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

/**
 * Small subclass of {@link PreferenceCategory} that sets the layout to {@link R.layout#compact_pref_category}.
 */
public class CompactPrefCategory extends PreferenceCategory {
	public CompactPrefCategory(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set after super so this layout replaces any layout given through the XML attributes.
		setLayoutResource(R.layout.compact_pref_category);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
	}
}
