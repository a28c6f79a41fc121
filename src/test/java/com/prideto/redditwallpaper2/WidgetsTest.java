/*
 * Drives WidgetsActivity, the sticky notification (id 2), the tile, shortcut and Tasker entry
 * points, the preview and DebugView through Robolectric. Update triggers are checked by reading
 * the unique work UpdateWorkManual and the UPDATE_SOURCE input of its spec, not by running an
 * update. Sticky-notification changes are awaited by polling the shadow NotificationManager. setUp
 * resets WorkManager, Glide and snackbar statics, so that they bind to each test's Application.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The widgets screen and the triggers it offers, the sticky notification, the preview and the debug view. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        TestSupport.resetLibraries();
    }

    /** The source of the last manual update enqueued, or null when none was. */
    private String manualUpdateSource() throws Exception {
        // Takes the first WorkInfo of the unique work; an empty list means nothing was enqueued
        // under that name.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateWorkManual").get();
        if (infos.isEmpty()) {
            return null;
        }
        // The WorkSpec is read from WorkManager's database on another thread, because Room, which
        // WorkManager uses, rejects main-thread queries by default.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                .workSpecDao().getWorkSpec(infos.get(0).getId().toString()).input.getString("UPDATE_SOURCE")).get();
    }

    @Test
    public void theStickyNotificationButtonsPostAndRemoveItAndShowTheState() throws Exception {
        WidgetsActivity widgets = TestSupport.openFromLauncher("widgets", WidgetsActivity.class);
        // The two buttons show opposite states. Only post is visible with no sticky notification;
        // after posting, remove appears, and a freshly opened screen hides post.
        assertEquals(View.GONE, widgets.bRemoveNotif.getVisibility());
        widgets.bPersistNotif.performClick();
        // The button sends a broadcast, so the notification appears only after the looper runs.
        TestSupport.idleUntil("the broadcast", () -> shadowOf(notifications).getNotification(2) != null);
        assertTrue(SharedPrefs.getBoolean("sticky_on"));
        assertEquals(View.VISIBLE, widgets.bRemoveNotif.getVisibility());

        widgets = TestSupport.openFromLauncher("widgets", WidgetsActivity.class);
        assertEquals(View.GONE, widgets.bPersistNotif.getVisibility());
        widgets.bRemoveNotif.performClick();
        TestSupport.idleUntil("the broadcast", () -> shadowOf(notifications).getNotification(2) == null);
        assertFalse(SharedPrefs.getBoolean("sticky_on"));
    }

    @Test
    public void theOtherButtonsPinTheShortcutAndShowTheirInstructions() {
        WidgetsActivity widgets = TestSupport.openFromLauncher("widgets", WidgetsActivity.class);
        widgets.bAddShortcut.performClick();
        // Pinning is expected to create a shortcut with id apply. The tile and Nova buttons each
        // open a dialog whose message is checked, and the first is dismissed before the second
        // opens.
        assertEquals("apply", app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        widgets.bAddTile.performClick();
        assertEquals(App.getStr(R.string.dlgMsg_qsTileInstructions),
                ((TextView) TestSupport.dialog().findViewById(android.R.id.message)).getText().toString());
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_NEGATIVE);
        widgets.bNovaInstructions.performClick();
        assertEquals(App.getStr(R.string.dlgMsg_novaGestureInstructions),
                ((TextView) TestSupport.dialog().findViewById(android.R.id.message)).getText().toString());
        widgets.bAddTasker.performClick();
        // The Tasker button is expected to start a view intent for a taskernet.com page rather
        // than an activity of the app.
        Intent tasker = shadowOf(widgets).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tasker.getAction());
        assertEquals("taskernet.com", tasker.getData().getHost());
    }

    @Test
    public void theStickyNotificationShowsTheCountdownAndLatestSubredditAndItsActionsWork() throws Exception {
        SharedPrefs.setBoolean("sticky_on", true);
        // The notification is rebuilt from stored state on each sendStateBroadcast. With auto
        // updates off, its title is the off status.
        PersistentNotificationService.sendStateBroadcast(app);
        TestSupport.idleUntil("the sticky notification", () -> shadowOf(notifications).getNotification(2) != null);
        Notification sticky = shadowOf(notifications).getNotification(2);
        assertEquals(App.getStr(R.string.sticky_notif_statusOff), sticky.extras.getString(Notification.EXTRA_TITLE));

        SharedPrefs.setBoolean("update_toggle", true);
        SharedPrefs.setString("next_upd", "3:00 PM");
        SharedPrefs.setBoolean("use_history", true);
        SharedPrefs.setString("storage", "[\"/r/earthporn\",\"t\",\"https://redd.it/stivalley\",\"d\",\"\",\"https://i.redd.it/valley.png\"]");
        // After update_toggle, next_upd and a history entry are stored, the title and text should
        // carry the time and the latest subreddit.
        PersistentNotificationService.sendStateBroadcast(app);
        TestSupport.idleUntil("the refreshed notification", () -> shadowOf(notifications).getNotification(2)
                .extras.getString(Notification.EXTRA_TITLE).endsWith("3:00 PM"));
        sticky = shadowOf(notifications).getNotification(2);
        assertEquals("Next update at 3:00 PM", sticky.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Latest wallpaper from /r/earthporn.", sticky.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The first action is expected to enqueue a manual update with source persist_notif. The
        // wait loops because enqueueing finishes off the looper, and failures reading the work
        // become assertion errors.
        sticky.actions[0].actionIntent.send();
        TestSupport.idleUntil("the update", () -> {
            try {
                return "persist_notif".equals(manualUpdateSource());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The second action's PendingIntent holds more than one intent; its second one must open
        // HistoryActivity.
        Intent history = shadowOf(sticky.actions[1].actionIntent).getSavedIntents()[1];
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
    }

    @Test
    public void theShortcutTheTileAndTaskerEachStartAnUpdate() throws Exception {
        // The shortcut activity enqueues as soon as it is built. The Tasker broadcast needs looper
        // time, so the test idles before reading the source and the applyProgress3 toast.
        Robolectric.buildActivity(ShortcutServiceActivity.class).setup();
        assertEquals("shortcut", manualUpdateSource());
        app.sendBroadcast(new Intent(app, UpdateAlarm.class).putExtra("source", "tasker"));
        TestSupport.idleFor(200);
        assertEquals("tasker", manualUpdateSource());
        assertEquals(App.getStr(R.string.applyProgress3), ShadowToast.getTextOfLatestToast());

        ApplyTile tile = Robolectric.buildService(ApplyTile.class).create().get();
        tile.onTileAdded();
        // Adding and removing the tile is expected to keep is_qs_added in step, and a click
        // enqueues with source shortcut.
        assertTrue(SharedPrefs.getBoolean("is_qs_added"));
        tile.onClick();
        assertEquals("shortcut", manualUpdateSource());
        tile.onTileRemoved();
        assertFalse(SharedPrefs.getBoolean("is_qs_added"));

        app.sendBroadcast(new Intent(app, UpdateAlarm.class).putExtra("source", "alarm"));
        TestSupport.idleFor(200);
        // An alarm broadcast must not replace the enqueued work, so the source stays shortcut.
        assertEquals("other sources only log", "shortcut", manualUpdateSource());
    }

    @Test
    public void thePreviewShowsTheCurrentWallpapersAndUpReturns() throws Exception {
        // The preview reads the current wallpapers, so storage permission is granted and distinct
        // blue home and red lock bitmaps are set. The history entry supplies the origin subreddit
        // shown.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPrefs.setBoolean("useAlt", true);
        SharedPrefs.setBoolean("use_history", true);
        SharedPrefs.setString("storage", "[\"/r/earthporn\",\"t\",\"https://redd.it/stivalley\",\"d\",\"\",\"https://i.redd.it/valley.png\"]");
        Bitmap home = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        home.eraseColor(Color.BLUE);
        Bitmap lock = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        lock.eraseColor(Color.RED);
        WallpaperManager.getInstance(app).setBitmap(home, null, false, WallpaperManager.FLAG_SYSTEM);
        WallpaperManager.getInstance(app).setBitmap(lock, null, false, WallpaperManager.FLAG_LOCK);

        SettingsActivity launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // launcherRows reads TestSupport.launcher, so this activity is assigned there by hand.
        TestSupport.launcher = launcher;
        TestSupport.launcherRows().findPreference("preview").performClick();
        // Loading the preview leaves no state to poll for, so the test runs the looper for a fixed
        // time.
        TestSupport.idleFor(100);
        ImageView previewHome = launcher.findViewById(R.id.preview_home);
        ImageView previewLock = launcher.findViewById(R.id.preview_lock);
        assertEquals(Color.BLUE, ((BitmapDrawable) previewHome.getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals(Color.RED, ((BitmapDrawable) previewLock.getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals("/r/earthporn", ((TextView) launcher.findViewById(R.id.origin_sub)).getText().toString());

        // Up is expected to remove the preview views and bring back the settings rows in the same
        // activity.
        shadowOf(launcher).clickMenuItem(android.R.id.home);
        TestSupport.idleFor(100);
        assertNull(launcher.findViewById(R.id.preview_home));
        assertNotNull(TestSupport.launcherRows());
    }

    @Test
    public void theDebugViewListsInjectsShowsTheWorkAndClearsTheTrace() throws Exception {
        // A stored stack trace and scheduled periodic work give the debug listing both parts. The
        // debug row stays disabled until the debug_mode switch is clicked.
        SharedPrefs.setString("latestStackTrace", "**4** boom");
        UpdateScheduler.schedulePeriodicUpdate(app);
        TestSupport.launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(TestSupport.launcherRows().findPreference("debug").isEnabled());
        TestSupport.launcherRows().findPreference("debug_mode").performClick();
        DebugView debug = TestSupport.openFromLauncher("debug", DebugView.class);
        String keys = ((TextView) debug.findViewById(R.id.keys)).getText().toString();
        // The listing opens with the periodic work's info, then shows each preference as [key]
        // value (class).
        assertTrue(keys.startsWith("UpdateWorkPeriodic WorkInfo:"));
        assertTrue(keys.contains("[latestStackTrace] **4** boom (class java.lang.String)"));
        assertTrue(keys.contains("[debug_mode] true (class java.lang.Boolean)"));

        // Each pair is typed into the inject dialog. The values are expected back as a Boolean, an
        // int and a String, by the text entered.
        String[][] injected = {{"flag", "true"}, {"count", "12"}, {"name", "art"}};
        for (String[] pair : injected) {
            debug.findViewById(R.id.b_debug_inject).performClick();
            ((TextInputEditText) TestSupport.dialog().findViewById(R.id.debug_pref_key)).setText(pair[0]);
            ((TextInputEditText) TestSupport.dialog().findViewById(R.id.debug_pref_value)).setText(pair[1]);
            TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(SharedPrefs.getBoolean("flag"));
        assertEquals(12, SharedPrefs.getInt("count"));
        assertEquals("art", SharedPrefs.getString("name"));

        debug.findViewById(R.id.b_debug_preview).performClick();
        // The preview button shows the periodic work's state in a toast and is expected to leave
        // that work enqueued.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ENQUEUED"));
        assertEquals("showing the work keeps it", WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateWorkPeriodic").get().get(0).getState());
        debug.findViewById(R.id.b_debug_period).performClick();
        // The period button is expected to clear the stored stack trace to an empty string.
        assertEquals("", SharedPrefs.getString("latestStackTrace"));
    }
}
