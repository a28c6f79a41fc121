package com.prideto.redditwallpaper2;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.b.a;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds the four dialog views by id; each id has the same name as its field and must exist in the
 * view passed to ButterKnife.bind in L1.
 */
public class ScheduleDialog_ViewBinding implements Unbinder {

    public ScheduleDialog_ViewBinding(ScheduleDialog target, View source) {
        target.inputTimeValue = a.c(source, R.id.inputTimeValue, "field 'inputTimeValue'", TextInputEditText.class);
        target.inputTimeUnit = a.c(source, R.id.inputTimeUnit, "field 'inputTimeUnit'", AutoCompleteTextView.class);
        target.layoutTimeValue = a.c(source, R.id.layoutTimeValue, "field 'layoutTimeValue'", TextInputLayout.class);
        target.errorText = a.c(source, R.id.errorText, "field 'errorText'", TextView.class);
    }
}
