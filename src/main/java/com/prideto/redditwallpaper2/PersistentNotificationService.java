/*
 * A broadcast receiver that shows or removes one ongoing, low-priority notification, id 2, on the
 * rwc-controls channel. sendStateBroadcast sends the PERSIST_NOTIF action with state "on", but
 * only while sticky_on is set. onReceive first stores the NotificationManager in a field.
 * handleState then either creates the channel and builds the notification, or cancels it for any
 * other state. The title shows the next_upd countdown while updates are on. The body links to the
 * last history entry or to the settings screen.
 */
package com.prideto.redditwallpaper2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;

/**
 * This class receives broadcasts to send and cancel a "sticky" notification that shows the user the next update countdown, next wallpaper
 * action, and allows the user to access update history.
 */
public class PersistentNotificationService extends BroadcastReceiver {

    /**
     * Assigned on each matching onReceive before handleState runs; handleState and
     * buildNotification use it without a null check.
     */
    NotificationManager notificationManager;

    /**
     * Sends a PERSIST_NOTIF broadcast if the sticky notification setting is on.
     *
     * @param context The context to send the broadcast with.
     */
    static void sendStateBroadcast(Context context) {
        // Ensure service setting is on
        if (SharedPrefs.getBoolean("sticky_on")) {
            // An explicit component intent, so the broadcast is delivered to this receiver.
            Intent persistentIntent = new Intent(context, PersistentNotificationService.class);
            persistentIntent.setAction("com.example.redditwallpaper2.PERSIST_NOTIF");
            persistentIntent.putExtra("state", "on");
            PendingIntent pending = PendingIntent.getBroadcast(context,
                    19985,
                    persistentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The broadcast always carries state "on", so it can only show or refresh the
            // notification, never cancel it.
            context.sendBroadcast(persistentIntent);
        }
    }

    /**
     * Creates a notification channel with minimal importance.
     * <p>
     * Has no effect if SDK version is below {@link Build.VERSION_CODES#O API 26}.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "rwc-controls";
            CharSequence name = "Sticky notification";
            String description = "Wallpaper status and controls in a minimized notification";
            int importance = NotificationManager.IMPORTANCE_MIN; // Does NOT show an icon in the status bar
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);

            NotificationManager manager = context.getSystemService(NotificationManager.class);

            if (manager != null) {
                // Creating a channel again with the same id does not add a second one, so this can
                // run before every build.
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void handleState(Context context, String extra) {
        // A missing extra counts as "on"; any other value cancels notification 2.
        if (extra == null) extra = "on";
        if (extra.equals("on")) {
            createNotificationChannel(context);
            // Set up the notification
            buildNotification(context);
        } else {
            // Uses the same id 2 as notify in buildNotification, so it removes that notification.
            notificationManager.cancel(2);
        }
    }

    private void buildNotification(Context context) {
        int notifColor = Color.parseColor("#FFFF4500");
        PendingIntent pendingApplyImage = UpdateScheduler.createUpdateIntent("persist_notif", context);
        PendingIntent pendingLaunchApp = PendingIntent.getActivity(context,
                0,
                new Intent(context, SettingsActivity.class),
                0);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The history intent is added with its declared parent activities, so Back from history
        // leads into the app.
        stackBuilder.addNextIntentWithParentStack(new Intent(context, HistoryActivity.class));
        // Gets a PendingIntent containing the entire back stack
        PendingIntent pendingHistory = stackBuilder.getPendingIntent(0, 0);
        // Build the notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "rwc-controls");
        mBuilder.setSmallIcon(R.drawable.ic_notif_icon);
        mBuilder.setColor(notifColor);
        mBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        mBuilder.setShowWhen(false);
        // Ongoing with auto-cancel off: the user cannot swipe the notification away, and tapping
        // it does not dismiss it.
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.addAction(R.drawable.ic_refresh_black_24dp, App.getStr(R.string.sticky_notif_newAction), pendingApplyImage);
        mBuilder.addAction(R.drawable.ic_round_timeline_24px, "View history", pendingHistory);
        mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The title defaults to the off status text. With update_toggle on, it becomes the
        // countdown label followed by the stored next_upd string.
        String upd_next_st = App.getStr(R.string.sticky_notif_statusOff);
        if (SharedPrefs.getBoolean("update_toggle")) {
            upd_next_st = App.getStr(R.string.updateCountdown) + SharedPrefs.getString("next_upd");
        }
        mBuilder.setContentTitle(upd_next_st);
        // With history on and entries present, the text names the subreddit at index 0 of the last
        // entry, and tapping opens its index-2 link. With history on but empty, no text or tap
        // action is set. With history off, tapping opens the settings screen.
        if (SharedPrefs.getBoolean("use_history")) {
            ArrayList<String[]> storage = SharedPrefs.getHistory("storage");
            if (!storage.isEmpty()) {
                String[] last = storage.get(storage.size() - 1);
                String contentText = "Latest wallpaper from " + last[0] + ".";
                // Request code 20200 keeps this PendingIntent apart from the others built here.
                PendingIntent goToImage = PendingIntent.getActivity(context, 20200, new Intent(Intent.ACTION_VIEW, Uri.parse(last[2])), 0);
                mBuilder.setContentText(contentText);
                mBuilder.setContentIntent(goToImage);
            }
        } else {
            mBuilder.setContentIntent(pendingLaunchApp);
        }

        // Calling notify with id 2 replaces a notification already shown, so each broadcast
        // refreshes the same one.
        notificationManager.notify(2, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the PERSIST_NOTIF action is handled; other actions are ignored.
        if (action.equals("com.example.redditwallpaper2.PERSIST_NOTIF")) {
            notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            handleState(context, intent.getStringExtra("state"));
        }
    }
}
