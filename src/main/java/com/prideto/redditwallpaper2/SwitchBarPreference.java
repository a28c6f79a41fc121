/*
 * A switch preference drawn as a full-width bar, using the pref_switchbar layout with
 * widget_switch as its widget. Its pref_bg background is colorPrimary when on and switchBarOff
 * when off. onBindViewHolder sets the colour on each bind, and onCheckedChanged applies the same
 * colours from a CompoundButton callback.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

public class SwitchBarPreference extends SwitchPreferenceCompat implements CompoundButton.OnCheckedChangeListener {

    public SwitchBarPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.pref_switchbar);
        setWidgetLayoutResource(R.layout.widget_switch);
    }

    public SwitchBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.pref_switchbar);
        setWidgetLayoutResource(R.layout.widget_switch);
    }

    public SwitchBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.pref_switchbar);
        setWidgetLayoutResource(R.layout.widget_switch);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The background is chosen from isChecked() before the superclass binds the row: colorPrimary
        // when true, switchBarOff otherwise.
        if (isChecked()) {
            holder.findViewById(R.id.pref_bg).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        } else {
            holder.findViewById(R.id.pref_bg).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.switchBarOff));
        }

        super.onBindViewHolder(holder);
        // Set after the superclass bind, which applies its own divider setting, so this value is
        // the one that holds.
        holder.setDividerAllowedAbove(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The background view is looked up from the switch's own view, so the lookup finds pref_bg
        // only if it is that button or inside it.
        if (isChecked) {
            buttonView.findViewById(R.id.pref_bg).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        } else {
            buttonView.findViewById(R.id.pref_bg).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.switchBarOff));
        }
    }
}
