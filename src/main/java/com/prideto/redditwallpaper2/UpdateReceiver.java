/*
 * Starts a manual update for each broadcast, tagged with the "source" extra, or "alarm" when none
 * is given.
 */
package com.prideto.redditwallpaper2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Kept in a field, so an instance that receives again without the extra reuses the earlier
     * source.
     */
    private String source = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("source")) {
            source = intent.getStringExtra("source");
        }

        UpdateScheduler.startManualUpdate(source, context);
    }
}
