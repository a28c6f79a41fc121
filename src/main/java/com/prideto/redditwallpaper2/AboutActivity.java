/*
 * Shows the About screen with an upgrade button. When Pro is already owned, the button is disabled
 * and relabelled. Otherwise a tap asks ProBilling to buy Pro and either rebuilds the screen on
 * success or shows a 1.5 second snackbar on failure.
 */
package com.prideto.redditwallpaper2;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import billing.ProBilling;

import com.google.android.material.button.MaterialButton;

/**
 * About screen, with the Pro upgrade.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(R.style.AppTheme_Fragment);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        MaterialButton upgrade = findViewById(R.id.b_upgrade);
        if (App.isAdFree()) {
            upgrade.setEnabled(false);
            upgrade.setText(App.getStr(R.string.about_pro));
        }
        upgrade.setOnClickListener(this::buyPro);
    }

    private void buyPro(View view) {
        if (ProBilling.purchase()) {
            // recreate runs onCreate again, so the isAdFree check can now disable and relabel the
            // button.
            recreate();
        } else {
            ToastHelper.showSnackbar(this, App.getStr(R.string.about_purchase_failed), 1500);
        }
    }
}
