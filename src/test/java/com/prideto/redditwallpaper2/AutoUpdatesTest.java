/*
 * Robolectric tests of the auto-update screen. Before each test, shared libraries are reset,
 * mainSub and sortSub are stored, and PrefActivityAutoUpdates is opened from its launcher row. The
 * tests check that the toggle schedules and cancels the unique periodic work, that the interval
 * dialog bounds each unit, that saving reschedules, and that restart and the list summaries work.
 * They also run the periodic worker directly, and send a broadcast that must be held back by a
 * Wi-Fi-only or low-battery setting. The stored WorkSpec is read on a separate thread, and the
 * main looper is idled before each UI assertion.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.WorkerParameters;
import androidx.work.impl.model.WorkSpec;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdatesTest {

    /**
     * Built once for the whole class; its setup creates one 1200 by 1800 valley.png of a single
     * colour under earthporn, the subreddit every test stores as mainSub.
     */
    @ClassRule
    public static TestSupport.Standin standin = new TestSupport.Standin(root -> {
        TestSupport.image(root, "earthporn", "valley.png", 1200, 1800, 0xFF3060C0);
    });
    private Application app;
    private PreferenceFragmentCompat screen;

    @Before
    public void openAutoUpdates() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // This runs before the two writes below, so each test starts from these values of mainSub
        // and sortSub.
        TestSupport.resetLibraries();
        SharedPrefs.setString("mainSub", "earthporn");
        SharedPrefs.setString("sortSub", "hot");
        PrefActivityAutoUpdates activity = TestSupport.openFromLauncher("auto_updates", PrefActivityAutoUpdates.class);
        screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The stored periodic work; Room refuses to read on the main thread. */
    private WorkSpec periodicWork() throws Exception {
        // Exactly one entry is required: enqueuing again under "UpdateWorkPeriodic" has to replace
        // the stored work, not add a second one.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateWorkPeriodic").get();
        assertEquals(1, infos.size());
        // A new single-thread executor runs the DAO query, and get() waits for its result.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(infos.get(0).getId().toString())).get();
    }

    @Test
    public void theSwitchSchedulesTheWorkAndShowsTheCountdown() throws Exception {
        // The countdown row is absent until updates are switched on.
        assertNull(screen.findPreference("next_upd_timer"));
        screen.findPreference("update_toggle").performClick();
        // Draining the looper lets the UI changes the click posted run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        WorkSpec work = periodicWork();
        assertEquals(WorkInfo.State.ENQUEUED, work.state);
        // Six hours is the default interval that SharedPrefs gives when no value is stored.
        assertEquals(TimeUnit.HOURS.toMillis(6), work.intervalDuration);
        Preference countdown = screen.findPreference("next_upd_timer");
        assertEquals("Next update at " + SharedPrefs.getString("next_upd"), countdown.getSummary());
        assertEquals("Every 6 hours", screen.findPreference("custom_time").getSummary());

        // The second click switches updates off. The work stays in the database as CANCELLED, so
        // periodicWork still finds exactly one entry.
        screen.findPreference("update_toggle").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.CANCELLED, periodicWork().state);
        assertNull(screen.findPreference("next_upd_timer"));
    }

    private ScheduleDialog openIntervalDialog() {
        screen.findPreference("custom_time").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is found by the tag "custom_time", the same as the preference key.
        return (ScheduleDialog) screen.getParentFragmentManager().findFragmentByTag("custom_time");
    }

    @Test
    public void theIntervalDialogKeepsEachUnitWithinItsBounds() {
        ScheduleDialog dialog = openIntervalDialog();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        // "6" is the stored default, shown before any change.
        assertEquals("6", dialog.inputTimeValue.getText().toString());
        dialog.inputTimeValue.setText("10");
        // 10 is within range for the default unit of hours, so no error shows.
        assertEquals("", dialog.errorText.getText().toString());
        // Position 0 is minutes, so the same 10 now falls under the 15-minute minimum.
        dialog.onItemClick(null, null, 0, 0);
        assertEquals("Minutes must be at least 15.", dialog.errorText.getText().toString());
        assertFalse(shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Confirming while the error shows must leave the unit at the HOURS default.
        dialog.onDialogClosed(true);
        assertEquals("nothing is saved while the error shows", TimeUnit.HOURS, SharedPrefs.getUpdateFreqUnit());
        dialog.inputTimeValue.setText("100");
        assertEquals("Minutes cannot exceed 99.", dialog.errorText.getText().toString());
        // Position 2 is days; 100 breaks the 20-day cap.
        dialog.onItemClick(null, null, 2, 2);
        assertEquals("Days cannot exceed 20.", dialog.errorText.getText().toString());
        dialog.inputTimeValue.setText("0");
        assertEquals("Days must be at least 1.", dialog.errorText.getText().toString());
        // 20 is exactly the upper bound for days and is accepted, so the button is enabled again.
        dialog.inputTimeValue.setText("20");
        assertTrue(shown.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aSavedIntervalReschedulesAndTheSummaryFollows() throws Exception {
        // Updates are switched on first so that saving the interval reschedules work that already
        // exists.
        screen.findPreference("update_toggle").performClick();
        ScheduleDialog dialog = openIntervalDialog();
        dialog.onItemClick(null, null, 0, 0);
        dialog.inputTimeValue.setText("45");
        TestSupport.press((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(45, SharedPrefs.getUpdateFreqValue());
        assertEquals(TimeUnit.MINUTES, SharedPrefs.getUpdateFreqUnit());
        // 45 minutes is 2,700,000 ms, above WorkManager's 15-minute floor for periodic work, which
        // the dialog's minimum matches.
        assertEquals(TimeUnit.MINUTES.toMillis(45), periodicWork().intervalDuration);
        assertEquals("Every 45 minutes", screen.findPreference("custom_time").getSummary());
    }

    @Test
    public void restartReschedulesAndSaysWhenAndTheListSummariesFollowTheirValues() throws Exception {
        // Restarting while the toggle is off still leaves the periodic work enqueued.
        screen.findPreference("restart_bg").performClick();
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork().state);
        assertEquals("Updates restarted. Next update at " + SharedPrefs.getString("next_upd"), TestSupport.snackbar(screen.getActivity()));

        Preference network = screen.findPreference("network_pref");
        Preference battery = screen.findPreference("battery_saver");
        assertEquals("Any network", network.getSummary());
        assertEquals("Off", battery.getSummary());
        // callChangeListener runs the listeners that update the summaries without saving the
        // values; "1" and "15" become "Wi-Fi only" and "< 15 percent".
        network.callChangeListener("1");
        battery.callChangeListener("15");
        assertEquals("Wi-Fi only", network.getSummary());
        assertEquals("< 15 percent", battery.getSummary());
    }

    /** The periodic worker, run as WorkManager runs it when its time comes. */
    @Test
    public void aPeriodicRunRecordsTheNextUpdateAndChangesTheWallpaper() throws Exception {
        screen.findPreference("update_toggle").performClick();
        // This is taken before the run, so any next update the worker schedules at least one
        // interval from its own start time is at or after it.
        long due = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(6);
        // Hand-built parameters; Runnable::run makes any background task the worker submits run
        // inline on the calling thread.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        // doWork runs off the main thread, as WorkManager would run it.
        assertEquals(ListenableWorker.Result.success(), Executors.newSingleThreadExecutor()
                .submit(() -> new UpdateWorkerPeriodic(app, parameters).doWork()).get());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits until notification 1 carries the home-wallpaper title; another title under the
        // same id does not count.
        TestSupport.idleUntil("the scheduled update", () -> shadowOf(notifications).getNotification(1) != null
                && App.getStr(R.string.notifTitle_homeWp).equals(shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The long is read from the default preferences directly, because SharedPrefs offers no
        // getter for a long.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong("next_upd_unix", 0) >= due);
    }

    private String delayedUpdate() throws InterruptedException {
        // The flag is set before the broadcast so the receiver sees it when it runs.
        SharedPrefs.setBoolean("notif_network_flag", true);
        app.sendBroadcast(new Intent(app, UpdateReceiver.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        TestSupport.idleUntil("the delayed notice", () -> shadowOf(notifications).getNotification(1) != null);
        Notification n = shadowOf(notifications).getNotification(1);
        // With no system wallpaper bitmap set, the update really was held back, not just
        // announced.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void withoutWifiAScheduledRunWaits() throws Exception {
        SharedPrefs.setString("network_pref", "1");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The active network now reports only cellular transport, which fails the Wi-Fi-only
        // setting "1".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), cellular);
        assertEquals("Wallpaper update delayed | " + App.getStr(R.string.notifMsg_error4), delayedUpdate());
    }

    @Test
    public void onALowBatteryThatIsNotChargingAScheduledRunWaits() throws Exception {
        SharedPrefs.setString("battery_saver", "15");
        // The level equals the threshold of 15, and that is already low enough to delay the update
        // while discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("Wallpaper update delayed | " + App.getStr(R.string.notifMsg_error3), delayedUpdate());
    }
}
