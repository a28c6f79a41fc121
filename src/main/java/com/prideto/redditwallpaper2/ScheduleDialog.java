/*
 * Edits how often wallpaper updates run, as a number plus a unit of minutes, hours or days.
 * onBindDialogView loads the stored value and unit, or a default of 6 hours, and attaches
 * listeners; onStart fetches the positive button and applies the unit's allowed range. Each text
 * edit is checked against that range, and setErrorMessage shows the error, recolours the box and
 * enables or disables the positive button. A positive close with valid input saves the frequency,
 * reschedules updates and records analytics user properties.
 */
package com.prideto.redditwallpaper2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScheduleDialog extends PreferenceDialogFragmentCompat implements AdapterView.OnItemClickListener, TextWatcher {

    /**
     * The order fixes the indexes applyUnit expects: 0 minutes, 1 hours, 2 days; entries match
     * lowercased TimeUnit names for the lookup in onStart.
     */
    private static final List<String> TIME_UNITS = Arrays.asList("minutes", "hours", "days");
    /**
     * Colour ints read from resources in onBindDialogView and used by setErrorMessage and onStart.
     */
    private int errorColor;
    private int accentColor;
    private int disabledColor;
    private TimeUnit timeUnit;
    private Button positiveButton;

    /**
     * Inclusive bounds for the typed value under the current unit; applyUnit resets them.
     */
    private int minValue = 1;
    private int maxValue = 99;

    @BindView(R.id.inputTimeValue)
    TextInputEditText inputTimeValue;
    @BindView(R.id.inputTimeUnit)
    AutoCompleteTextView inputTimeUnit;
    @BindView(R.id.layoutTimeValue)
    TextInputLayout layoutTimeValue;
    @BindView(R.id.errorText)
    TextView errorText;

    /**
     * Index i follows the order of TIME_UNITS. Setting the field's own text again fires
     * onTextChanged, so the current value is checked against the new bounds: 10 typed with minutes
     * chosen gives "Minutes must be at least 15.". selectAll then makes the field ready to be
     * typed over.
     */
    private void applyUnit(int i) {
        switch (i) {
            case 0:
                minValue = 15;
                maxValue = 99;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 1:
                minValue = 1;
                maxValue = 99;
                timeUnit = TimeUnit.HOURS;
                break;
            case 2:
                minValue = 1;
                maxValue = 20;
                timeUnit = TimeUnit.DAYS;
                break;
            default:
                // AdapterView.INVALID_POSITION or unknown
                Toast.makeText(getContext(), "ListView.INVALID_POSITION", Toast.LENGTH_LONG).show();
                break;
        }

        inputTimeValue.setText(inputTimeValue.getText().toString());
        inputTimeValue.selectAll();
    }

    static ScheduleDialog newInstance(String key) {
        ScheduleDialog dialog = new ScheduleDialog();
        // The base dialog class reads the preference key from this "key" argument to find its
        // preference.
        Bundle args = new Bundle(1);
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    private void setUnitAdapter(AutoCompleteTextView spinner) {
        ArrayAdapter<String> timeUnitAdapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_time_units, TIME_UNITS);
        spinner.setAdapter(timeUnitAdapter);
    }

    private void setErrorMessage(String errorMessage) {
        errorText.setText(errorMessage);

        // An empty message means valid input: accent stroke and an enabled button. Any text
        // disables the button and greys it out.
        if (errorMessage.isEmpty()) {
            layoutTimeValue.setBoxStrokeColor(accentColor);
            positiveButton.setEnabled(true);
            positiveButton.setBackgroundColor(accentColor);
        } else {
            layoutTimeValue.setBoxStrokeColor(errorColor);
            positiveButton.setEnabled(false);
            positiveButton.setBackgroundColor(disabledColor);
        }
    }

    @Override
    public void onStart() {
        // The superclass call shows the dialog, so its buttons exist when getButton runs
        // afterwards.
        super.onStart();

        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setBackgroundColor(accentColor);
        }

        // timeUnit was set in onBindDialogView, and its lowercased name gives the index; for
        // example, HOURS becomes "hours", index 1.
        applyUnit(TIME_UNITS.indexOf(timeUnit.name().toLowerCase()));
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ButterKnife.bind(this ,view);

        errorColor = getResources().getColor(R.color.design_default_color_error);
        accentColor = getResources().getColor(R.color.colorAccent);
        disabledColor = getResources().getColor(R.color.greyDisable);

        // The initial text is set before the text listener is added at the end of this method, so
        // no validation runs while positiveButton is still unset.
        if (!SharedPrefs.hasKey("upd_freq_value")) {
            inputTimeValue.setText("6");
            timeUnit = TimeUnit.HOURS;
        } else {
            inputTimeValue.setText(String.valueOf(SharedPrefs.getUpdateFreqValue()));
        }

        if (!SharedPrefs.hasKey("upd_freq_unit")) {
            inputTimeUnit.setText(TIME_UNITS.get(1));
            timeUnit = TimeUnit.HOURS;
        } else {
            String unit = SharedPrefs.getUpdateFreqUnit().name().toLowerCase();
            inputTimeUnit.setText(unit);
            timeUnit = SharedPrefs.getUpdateFreqUnit();
        }

        inputTimeValue.addTextChangedListener(this);
        inputTimeUnit.setOnItemClickListener(this);
        setUnitAdapter(inputTimeUnit);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // A non-empty error text blocks saving; an empty or non-numeric field fails the parse
            // below instead.
            if (!errorText.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), "Changes not saved, invalid input.", Toast.LENGTH_LONG).show();
                return;
            }

            int value;
            try {
                value = Integer.parseInt(inputTimeValue.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Changes not saved, invalid input.", Toast.LENGTH_LONG).show();
                return;
            }

            SharedPrefs.setUpdateFreq(value, timeUnit);
            UpdateScheduler.schedulePeriodicUpdate(getContext());

            // The properties are read back from SharedPrefs, so they report what was stored.
            App.analytics.setUserProperty("update_toggle", "" + SharedPrefs.getBoolean("update_toggle"));
            App.analytics.setUserProperty("update_schedule", SharedPrefs.getUpdateFreqValue() + " " + SharedPrefs.getUpdateFreqUnit().name());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        applyUnit(position);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            int value = Integer.parseInt(s.toString());
            // The unit name is capitalised for the message: MINUTES becomes "M" + "inutes", giving
            // "Minutes".
            String unit = timeUnit.toString();
            unit = unit.substring(0, 1) + unit.substring(1).toLowerCase();

            if (value < minValue) {
                setErrorMessage(unit + " must be at least " + minValue + ".");
            } else if (value > maxValue) {
                setErrorMessage(unit + " cannot exceed " + maxValue + ".");
            } else {
                setErrorMessage("");
            }
        } catch (NumberFormatException e) {
            // Non-numeric or empty text is only logged, so the previous error text and button
            // state stay as they were.
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
