/*
 * Fills ScheduleDialog's value field, unit dropdown, value layout and error text from the dialog
 * view, and clears them on unbind.
 */
package com.prideto.redditwallpaper2;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ScheduleDialog_ViewBinding implements Unbinder {

    private ScheduleDialog target;

    /**
     * Runs from ButterKnife.bind in onBindDialogView. Each lookup throws if its id is missing or
     * the view is of another class, and the quoted string names the field in that error.
     */
    public ScheduleDialog_ViewBinding(ScheduleDialog target, View source) {
        this.target = target;

        target.inputTimeValue = Utils.findRequiredViewAsType(source, R.id.inputTimeValue, "field 'inputTimeValue'", TextInputEditText.class);
        target.inputTimeUnit = Utils.findRequiredViewAsType(source, R.id.inputTimeUnit, "field 'inputTimeUnit'", AutoCompleteTextView.class);
        target.layoutTimeValue = Utils.findRequiredViewAsType(source, R.id.layoutTimeValue, "field 'layoutTimeValue'", TextInputLayout.class);
        target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
    }

    @Override
    public void unbind() {
        ScheduleDialog target = this.target;
        // Calling unbind twice throws, since target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inputTimeValue = null;
        target.inputTimeUnit = null;
        target.layoutTimeValue = null;
        target.errorText = null;
    }
}
