/*
 * Runs the scheduled wallpaper update under WorkManager. Before triggering the update, doWork
 * records when the next run is expected: now plus the configured frequency. It stores this in
 * SharedPrefs both as display text and as epoch milliseconds, then calls
 * WallpaperUpdater.handleIntent with source "alarm".
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class UpdateWorkerPeriodic extends Worker {

    private static final String TAG = UpdateWorkerPeriodic.class.getSimpleName();

    public UpdateWorkerPeriodic(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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

        Date date = new Date(System.currentTimeMillis());
        // For frequencies in days the date is shown too, since the next run falls on a later day.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");  // time only, no date
        if (SharedPrefs.getUpdateFreqUnit().equals(TimeUnit.DAYS)) {
            sdf = new SimpleDateFormat("h:mm a, 'on' MMM d");  // time and date
        }

        //set next update time
        final long updFreq = TimeUnit.MILLISECONDS.convert(SharedPrefs.getUpdateFreqValue(), SharedPrefs.getUpdateFreqUnit());
        final Long dateLong = date.getTime();
        // Example: a frequency of 3 HOURS converts to 10,800,000 ms, so a run at 9:15 AM stores
        // "12:15 PM", and next_upd_unix holds the same instant as a number.
        SharedPrefs.setString("next_upd", "" + sdf.format(dateLong + updFreq));
        SharedPrefs.setLong("next_upd_unix", dateLong + updFreq);

        Log.d(TAG, "PeriodicWork started at " + sdf.format(dateLong));

        Intent intent = new Intent(context, WallpaperUpdater.class);
        intent.putExtra("source", "alarm");

        WallpaperUpdater.handleIntent(intent, context);  //trigger update

        // If WorkManager stopped the work while the update ran, failure is reported instead of
        // success.
        if (isStopped())
            return Result.failure();

        return Result.success();
    }

}
