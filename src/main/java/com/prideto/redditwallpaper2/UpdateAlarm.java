/*
 * Receives a broadcast and starts a manual update only when its "source" extra is "tasker"; every
 * other source is only logged.
 */
package com.prideto.redditwallpaper2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the extra, source stays "" and falls through to the log; an empty extra becomes
        // "alarm", which also only logs.
        String source = "";
        if (intent.hasExtra("source")) {
            source = intent.getStringExtra("source");
            if (source.isEmpty()) {
                source = "alarm";
            }
        }

        if (source.equals("tasker")) {
            UpdateScheduler.startManualUpdate(source, context);
        } else {
            Log.d("RWC-Alarm", "Deprecated class [UpdateAlarm]");
        }
    }
}
