/*
 * Schedules wallpaper updates through WorkManager: one-time runs of UpdateWorkerManual under the
 * unique name "UpdateWorkManual", and a recurring UpdateWorkerPeriodic job under
 * "UpdateWorkPeriodic", both tagged "UpdateWorkerRequest". Manual starts pack the source, and
 * optionally an image URL and wallpaper type, into input Data for the worker. Scheduling the
 * periodic job also stores the predicted next run time in SharedPrefs. Both scheduling and
 * cancelling then call PersistentNotificationService.sendStateBroadcast so the notification can
 * show the new state.
 */
package com.prideto.redditwallpaper2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

class UpdateScheduler {

    /**
     * Wraps an UpdateReceiver broadcast in a PendingIntent with request code 20100; the broadcast
     * carries the fixed action and the caller's source as the "source" extra.
     */
    static PendingIntent createUpdateIntent(String source, Context context) {
        Intent intent = new Intent(context, UpdateReceiver.class);
        intent.setAction("com.prideto.redditwallpaper2.UPDATERECEIVER");
        intent.putExtra("source", source);
        return PendingIntent.getBroadcast(context, 20100, intent, 0);
    }

    /**
     * Cancels only the periodic job; a manual run already enqueued under "UpdateWorkManual" is
     * left alone.
     */
    static void cancelUpdates(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("UpdateWorkPeriodic");
        PersistentNotificationService.sendStateBroadcast(context);
    }

    /**
     * REPLACE under one unique name means a new manual request cancels any pending or running
     * manual update, so at most one manual update is queued at a time.
     */
    private static void enqueueManualUpdate(Data inputData, Context context) {
        OneTimeWorkRequest manualUpdate = new OneTimeWorkRequest.Builder(UpdateWorkerManual.class)
                .setInputData(inputData)
                .addTag("UpdateWorkerRequest")
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("UpdateWorkManual", ExistingWorkPolicy.REPLACE, manualUpdate);
    }

    static void startManualUpdate(String source, Context context) {
        Data.Builder inputBuilder = new Data.Builder();
        inputBuilder.putString("UPDATE_SOURCE", source);
        enqueueManualUpdate(inputBuilder.build(), context);
    }

    /**
     * Same as startManualUpdate, but also passes an image URL and wallpaper type under
     * UPDATE_IMGURL and UPDATE_WPTYPE for the worker.
     */
    static void startManualUpdateWithImage(String source, String imgUrl, int wpType, Context context) {
        Data.Builder inputBuilder = new Data.Builder();
        inputBuilder.putString("UPDATE_SOURCE", source);
        inputBuilder.putString("UPDATE_IMGURL", imgUrl);
        inputBuilder.putInt("UPDATE_WPTYPE", wpType);
        enqueueManualUpdate(inputBuilder.build(), context);
    }

    static void schedulePeriodicUpdate(Context context) {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");

        // Frequencies measured in days add the date to the label, since the next run falls on
        // another day.
        if (SharedPrefs.getUpdateFreqUnit().equals(TimeUnit.DAYS)) {
            sdf = new SimpleDateFormat("h:mm a, 'on' MMM d");
        }

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        // Interval value and unit come straight from SharedPrefs; the job runs only while a
        // network is connected, inside a 5-minute flex window at the end of each interval.
        PeriodicWorkRequest periodicUpdate =
                new PeriodicWorkRequest.Builder(UpdateWorkerPeriodic.class,
                        SharedPrefs.getUpdateFreqValue(),
                        SharedPrefs.getUpdateFreqUnit(),
                        5, TimeUnit.MINUTES)    // 5-minute flex interval
                        .addTag("UpdateWorkerRequest")
                        .setConstraints(constraints)
                        .build();

        // REPLACE restarts the schedule from now, which is why the next-run time below is measured
        // from the current time.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("UpdateWorkPeriodic", ExistingPeriodicWorkPolicy.REPLACE, periodicUpdate);

        // Example: a frequency of 6 HOURS converts to 21,600,000 ms, so next_upd holds now plus
        // six hours formatted like "3:45 PM", and next_upd_unix holds the same instant in epoch
        // milliseconds.
        long offsetTime = TimeUnit.MILLISECONDS.convert(
                SharedPrefs.getUpdateFreqValue(),
                SharedPrefs.getUpdateFreqUnit()
        );

        SharedPrefs.setString("next_upd",
                "" + sdf.format(date.getTime() + offsetTime));
        SharedPrefs.setLong("next_upd_unix",
                date.getTime() + offsetTime);

        PersistentNotificationService.sendStateBroadcast(context);
    }

}
