/*
 * Starts a manual update tagged "shortcut", shows a progress toast and finishes at once without
 * showing any layout.
 */
package com.prideto.redditwallpaper2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class ShortcutServiceActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateScheduler.startManualUpdate("shortcut", this);
        Toast.makeText(this, App.getStr(R.string.applyProgress3), Toast.LENGTH_LONG).show();
        finish();
    }
}
