/*
 * Runs one wallpaper update on demand under WorkManager by turning its input data into an Intent
 * for WallpaperUpdater.handleIntent. For the "history" source it also forwards the image URL and
 * wallpaper type. The work is reported as successful whatever the update does.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class UpdateWorkerManual extends Worker {

    public UpdateWorkerManual(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        final String source = getInputData().getString("UPDATE_SOURCE");
        final Intent intent = new Intent(context, WallpaperUpdater.class);
        intent.putExtra("source", source);

        // The null check keeps equals from being called when no source was set. Other sources get
        // only the source extra, and a missing UPDATE_WPTYPE becomes 0.
        if (source != null && source.equals("history")) {
            intent.putExtra("imgSrc", getInputData().getString("UPDATE_IMGURL"));
            intent.putExtra("wptype", getInputData().getInt("UPDATE_WPTYPE", 0));
        }

        // handleIntent runs on this worker's thread, and doWork returns only after it has
        // finished.
        WallpaperUpdater.handleIntent(intent, context);

        return Result.success();
    }
}
