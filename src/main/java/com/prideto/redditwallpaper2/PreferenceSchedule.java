package com.prideto.redditwallpaper2;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Dialog preference whose getDialogLayoutResource reports dialog_input_time as its layout; every constructor leaves the
 * rest of the setup to the superclass.
 */
public class PreferenceSchedule extends DialogPreference {

    public PreferenceSchedule(Context context) {
        super(context);
    }

    public PreferenceSchedule(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceSchedule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PreferenceSchedule(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.dialog_input_time;
    }
}
