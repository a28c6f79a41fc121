/*
 * Runs one wallpaper refresh as a chain of AsyncTasks, starting from an update intent.
 * handleUpdateIntent applies battery and Wi-Fi gates to alarm runs, posts an "updating"
 * notification, loads preferences into static fields and calls backgroundExecute. JsonTask fetches
 * a subreddit listing, and parseJSON picks a random post, re-running itself on the same listing
 * when a pick is rejected. setWallpaperTask then downloads and applies the image, while
 * getPostData records the post in history and preferences. All stages share the static settings,
 * URLs, pendingTasks and manualUpdate, so loadNotificationFlags and loadSettings must run before
 * any task starts.
 */
package com.prideto.redditwallpaper2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService {

    /**
     * pendingTasks counts the wallpaper sets still outstanding in a split home/lock update.
     * backgroundExecute sets it to 2 or 0, and each setWallpaperTask.onPostExecute decrements it.
     * The manual success notification appears only at zero or below: a split run goes 2 to 1 (no
     * notification) and then 1 to 0 (notification), and a single run goes 0 to -1 (notification).
     */
    private static int wallpaperType, minScore, pendingTasks;
    private static boolean useAltSub, allowNsfw, useNameFlag, showToast, notifySuccess, notifyError, notifyNetwork, notifySuccessManual, showThumb;
    private static String imageUrl, homeUrl, lockUrl, updateFreqText, sourceName;
    private static NotificationManager notificationManager;
    /**
     * Holds the parseJSON started by JsonTask. The retry tasks that parseJSON.onCancelled creates
     * are not stored here.
     */
    private static AsyncTask parseTask;
    /**
     * Boxed flag read by showNotification and setWallpaperTask.onPostExecute to choose between
     * manual and scheduled notification rules and text.
     */
    private static Boolean manualUpdate = false;
    static final int notifColor = Color.parseColor("#FFFF4500");

    /**
     * Loads the flags first because every showNotification call below reads them. manualUpdate is
     * set true before the source checks, so the alarm gate notifications are filtered by the
     * manual success flag.
     */
    static void handleUpdateIntent(final Intent intent, Context context) {
        loadNotificationFlags();

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manualUpdate = true;
        // Clears the previous status notification, which showNotification always posts under id 1.
        notificationManager.cancel(1);
        createNotificationChannel(context);

        // An empty source extra is treated the same as an alarm run.
        String source = intent.getStringExtra("source");
        if (source.isEmpty()) {
            source = "alarm";
        }
        // Only alarm runs are gated. When the battery or network gate trips, a type 4 notification
        // is posted and no fetch starts.
        if (source.equals("alarm")) {
            if (isBatteryLow(context)) {
                showNotification(context, notifColor, "Wallpaper update delayed", App.getStr(R.string.notifMsg_error3), 4, null);
                return;
            }
            if (isWifiOnlyBlocked(context)) {
                showNotification(context, notifColor, "Wallpaper update delayed", App.getStr(R.string.notifMsg_error4), 4, null);
                return;
            }
        }

        // One bundle serves whichever branch logs an analytics event; the shortcut and default
        // branches never use it.
        Bundle bundle = new Bundle();
        if (source.equals("notif") || source.equals("persist_notif")) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Persistent Notification");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wp_chg_ct");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wp_changed");
            App.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_manual), "", 3, null);
        } else if (source.equals("shortcut")) {
            showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_manual), "", 3, null);
        } else if (source.equals("tasker")) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Tasker Intents");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wp_chg_ct");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wp_changed");
            App.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_Tasker), "", 3, null);
        } else if (source.equals("history")) {
            loadSettings();
            final String imgSrc = intent.getStringExtra("imgSrc");
            final int wallpaperType = intent.getIntExtra("wptype", 0);
            showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_history), "", 3, null);
            SharedPrefHelper.putString("src_view", imgSrc);
            SharedPrefHelper.putString("src_direct", imgSrc);
            new setWallpaperTask(context, wallpaperType).execute(imgSrc);
            return;
        } else {
            showNotification(context, notifColor, "Updating wallpaper...", "", 3, null);
            manualUpdate = false;
        }
        // loadSettings builds homeUrl and lockUrl, which backgroundExecute hands to JsonTask.
        loadSettings();
        UpdateService.backgroundExecute(context);
    }

    /**
     * Every notification in this class uses the channel id "rwc". Callers run this before each
     * show, so it is called repeatedly; creating a channel again with an existing id updates only
     * its name and description.
     */
    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = App.getStr(R.string.notifChannel_name);
            String description = App.getStr(R.string.notifChannel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("rwc", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    //Shows the status notification for a wallpaper update

    //Type 0=failed, 1=Success, 2=Success with alternate subreddit, 3=Updating, 4=Retry/Waiting
    private static void showNotification(Context context, @ColorInt int notifColor, String notifTitle, String notifText, int type, @Nullable Bitmap bitmap) {
        PersistentNotificationService.update(context);
        if (!showToast) {
            return;
        }
        if (!notifyError && type == 0) {
            return;
        }
        if (!notifyNetwork && type == 4) {
            return;
        }
        if (!notifySuccess && !manualUpdate) {
            return;
        }
        if (!notifySuccessManual && manualUpdate) {
            return;
        }

        // Success texts, types 1 and 2, get a prefix string appended after the caller's text.
        if (type == 1 || type == 2) {
            notifText += App.getStr(R.string.notifMsg_prefix);
        }

        //Create pendingIntent to open the post in a browser/ Reddit client
        String viewSrc = SharedPrefHelper.getString("src_view");
        PendingIntent viewIntent = PendingIntent.getActivity(context, 20300, new Intent(Intent.ACTION_VIEW, Uri.parse(viewSrc)), 0);

        // Tapping the notification body opens HistoryActivity with its parent stack rebuilt, so
        // Back leads up to the parent activity.
        Intent resultIntent = new Intent(context, HistoryActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent clickPendingIntent = stackBuilder.getPendingIntent(0,0);

        // The retry and "another image" actions fire an update with source "notif", which
        // handleUpdateIntent treats as a manual update.
        PendingIntent updatePendingIntent = UpdateIntents.create("notif", context); //Background Update

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "rwc").setSmallIcon(R.drawable.ic_notif_icon).setContentTitle(notifTitle).setContentText(notifText).setColor(notifColor).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(clickPendingIntent).setAutoCancel(true);
        // Errors and network waits get a retry action with expandable text. Success types add two
        // actions and a picture style when a thumbnail is allowed. Type 3 and any other value go
        // through default as a plain notification.
        switch (type) {
            case 0: //error
            case 4: //retry/ network error
                notificationBuilder
                        .addAction(R.drawable.ic_refresh_black_24dp, App.getStr(R.string.notifAction_retry), updatePendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText));
                notificationManager.notify(1, notificationBuilder.build());
                break;
            default: //updating
                notificationManager.notify(1, notificationBuilder.build());
                break;
            case 1: //success
            case 2:
                notificationBuilder.
                        addAction(R.drawable.ic_refresh_black_24dp, App.getStr(R.string.notifAction_getAnotherImage), updatePendingIntent).
                        addAction(R.drawable.ic_round_add_to_home_screen_black, "View Image", viewIntent);
                if (showThumb && bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(notifTitle).bigLargeIcon(null));
                    notificationManager.notify(1, notificationBuilder.build());
                } else {
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifText));
                    notificationManager.notify(1, notificationBuilder.build());
                }
                break;
        }
    }

    /**
     * Split mode, with both screens and an alternate sub, runs two JsonTasks on the thread pool so
     * the two fetches proceed at once; plain execute would queue them on the serial executor.
     * Every other mode uses one "both" task. homeUrl and lockUrl must already have been built by
     * loadSettings.
     */
    public static void backgroundExecute(Context context) {
        if (wallpaperType == 2 && useAltSub) {
            pendingTasks = 2;
            new JsonTask(context, "home").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, homeUrl); //SCREEN_HOME
            new JsonTask(context, "lock").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lockUrl); //SCREEN_LOCK
        } else {
            pendingTasks = 0;
            new JsonTask(context, "both").execute(homeUrl); //BOTH
        }
    }

    /**
     * battery_saver stores a threshold percentage as a string, and "0" or a missing key turns the
     * check off. registerReceiver with a null receiver returns the last sticky battery broadcast
     * without registering anything. A missing level defaults to 101, which is above any threshold
     * up to 100. With a threshold of "20", a level of 15 while discharging returns true, and while
     * charging it returns false.
     */
    private static boolean isBatteryLow(Context context) {
        if (!SharedPrefHelper.contains("battery_saver") || SharedPrefHelper.getString("battery_saver").equals("0")) {
            return false; //Battery saver not enabled
        }
        //Get User set battery percentage as integer
        int batteryPct = Integer.parseInt(SharedPrefHelper.getString("battery_saver"));
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = Objects.requireNonNull(intent).getIntExtra(BatteryManager.EXTRA_LEVEL, 101);
        int plugStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = plugStatus == BatteryManager.BATTERY_STATUS_CHARGING;
        if (isCharging) return false;
        return level <= batteryPct;
    }

    /**
     * network_pref "1" means Wi-Fi only, and every other value leaves updates unblocked. On API 23
     * and above only the active network is checked. Below that, any connected network with Wi-Fi
     * transport unblocks the update.
     */
    private static boolean isWifiOnlyBlocked(Context context) {
        if (!SharedPrefHelper.contains("network_pref") || SharedPrefHelper.getString("network_pref").equals("0"))
            return false; //No Network restriction
        if (!SharedPrefHelper.getString("network_pref").equals("1")) return false; //Allow mobile
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            final Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            //No active network counts as not on Wi-Fi
            return capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reads a flat JSON array and regroups it into rows of six, the reverse of setDefaultGson.
     * Leftover elements are dropped: 14 elements give 2 rows and the last 2 are ignored. A stored
     * value that is not a JSON array yields an empty list, and the error is recorded under
     * latestStackTrace.
     */
    public static ArrayList<String[]> getDefaultGson(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonStorage = prefs.getString(key, null);
        ArrayList<String[]> intermediate = new ArrayList<>();
        if (jsonStorage != null) {
            JSONArray output;
            try {
                output = new JSONArray(jsonStorage);
                for (int j = 0; j < (output.length() / 6); j++)
                {
                    String[] item = new String[6];
                    for (int k = (j * 6), l = 0; k < ((j * 6) + 6); k++, l++)
                    {
                        item[l] = output.optString(k);
                    }
                    intermediate.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SharedPrefHelper.putString("latestStackTrace", "at 8 :" + e.toString());
            }
        }
        return intermediate;
    }

    /**
     * The first run is detected by the missing toast_flag and seeds five flags as true.
     * notif_network_flag and name_flag are not seeded here.
     */
    private static void loadNotificationFlags() {
        if (!SharedPrefHelper.contains("toast_flag")) {
            SharedPrefHelper.putBoolean("toast_flag", true);
            SharedPrefHelper.putBoolean("notif_success_flag", true);
            SharedPrefHelper.putBoolean("notif_success_flag_manual", true);
            SharedPrefHelper.putBoolean("notif_error_flag", true);
            SharedPrefHelper.putBoolean("thumb_flag", true);
        }
        showToast = SharedPrefHelper.getBoolean("toast_flag");
        notifySuccess = SharedPrefHelper.getBoolean("notif_success_flag");
        notifySuccessManual = SharedPrefHelper.getBoolean("notif_success_flag_manual");
        notifyError = SharedPrefHelper.getBoolean("notif_error_flag");
        notifyNetwork = SharedPrefHelper.getBoolean("notif_network_flag");
        useNameFlag = SharedPrefHelper.getBoolean("name_flag");
        showThumb = SharedPrefHelper.getBoolean("thumb_flag");
    }

    /**
     * wp_type may be stored as a string, in which case getInt throws. The fallback parses the
     * string and rewrites it as an int so later reads succeed. Crashlytics records the value
     * wallpaperType held before this load.
     */
    private static void loadSettings() {
        try {
            wallpaperType = SharedPrefHelper.getInt("wp_type");
        } catch (ClassCastException | NumberFormatException e) {
            Crashlytics.setInt("wp_type", wallpaperType);
            Crashlytics.logException(e);
            //Stored as a string, convert it to an int
            int wallpaperQuery = Integer.parseInt(SharedPrefHelper.getString("wp_type"));
            SharedPrefHelper.putInt("wp_type", wallpaperQuery);
            wallpaperType = wallpaperQuery;
        }

        // If nsfw_flag has the wrong type, useAltSub is never read and keeps its value from the
        // previous load.
        try {
            allowNsfw = SharedPrefHelper.getBoolean("nsfw_flag");
            useAltSub = SharedPrefHelper.getBoolean("useAlt");
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }

        // A min_score that does not parse falls back to 5, and the stored value is rewritten to
        // "5".
        if (SharedPrefHelper.getBoolean("use_min_score")) {
            try {
                minScore = Integer.parseInt(SharedPrefHelper.getString("min_score"));
            } catch (NumberFormatException e) {
                minScore = 5;
                SharedPrefHelper.putString("min_score", "5");
            }
        } else {
            minScore = 0;
        }

        // update_freq is in milliseconds. Above one hour it is shown as truncated hours, below one
        // hour as minutes, and exactly 3600000 gives "1" with the singular suffix. For example,
        // 10800000 gives "3" plus the hours suffix, 1800000 gives "30" plus minutes, and 5400000
        // truncates to "1" with the plural suffix. A missing value shows the literal text "null".
        if (SharedPrefHelper.contains("update_freq") && !SharedPrefHelper.getString("update_freq").isEmpty()) {
            long updateFreq = Long.parseLong(SharedPrefHelper.getString("update_freq"));
            if (updateFreq > 3600000) {
                updateFreqText = String.valueOf(TimeUnit.MILLISECONDS.toHours(updateFreq));
                updateFreqText = updateFreqText + App.getStr(R.string.timeHours);
            } else if (updateFreq < 3600000) {
                updateFreqText = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(updateFreq));
                updateFreqText = updateFreqText + App.getStr(R.string.timeMinutes);
            } else {
                updateFreqText = String.valueOf(TimeUnit.MILLISECONDS.toHours(updateFreq));
                updateFreqText = updateFreqText + App.getStr(R.string.timeHours_singular);
            }
        } else {
            updateFreqText = "null";
        }

        // The "top" sort asks for the all-time range, and any other sort asks for 75 posts. A "+"
        // separated sub list picks one entry at random for each load: mainSub "a+b" with sort
        // "hot" may give /r/b/hot/.json?limit=75.
        String urlOptionPath, sort = SharedPrefHelper.getString("sortSub");
        if (sort.equalsIgnoreCase("top")) {
            urlOptionPath = "?t=all";
        } else {
            urlOptionPath = "?limit=75";
        }
        String mainSub = SharedPrefHelper.getString("mainSub");
        String altSub = SharedPrefHelper.getString("altSub");
        if (mainSub.contains("+")) {
            String[] sourceSubs = mainSub.split("[+]");
            mainSub = sourceSubs[new Random().nextInt(sourceSubs.length)];
            homeUrl = "https://www.reddit.com/r/" + mainSub + "/" + sort + "/.json" + urlOptionPath;
        } else {
            homeUrl = "https://www.reddit.com/r/" + mainSub + "/" + sort + "/.json" + urlOptionPath;
        }
        // lockUrl is rebuilt only when useAltSub is set. backgroundExecute reads lockUrl only in
        // that case.
        if (useAltSub) {
            if (altSub.contains("+")) {
                String[] sourceSubs = altSub.split("[+]");
                altSub = sourceSubs[new Random().nextInt(sourceSubs.length)];
                lockUrl = "https://www.reddit.com/r/" + altSub + "/" + sort + "/.json" + urlOptionPath;
            } else {
                lockUrl = "https://www.reddit.com/r/" + altSub + "/" + sort + "/.json" + urlOptionPath;
            }
        }
    }

    //Save the list of string arrays as one flat JSON array
    public static void setDefaultGson(String key, ArrayList<String[]> values, Context context) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        JSONArray array = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            String[] item = values.get(i);

            for (String s : item) {
                array.put(s);
            }
        }
        prefsEditor.putString(key, array.toString());
        prefsEditor.apply();
    }

    /**
     * Returns the value it stores so callers can use it inline. onPostExecute reads the sourceName
     * field directly.
     */
    static String setSourceName(String newSourceName) {
        sourceName = newSourceName;
        return sourceName;
    }

    static Boolean isManualUpdate() {
        return manualUpdate;
    }

    /**
     * Downloads one image and applies it to the screen chosen from wallpaperType, useAltSub and
     * typeCode. A failure ends in cancellation, and onCancelled posts the error notification.
     * Success passes the bitmap to onPostExecute for the thumbnail.
     */
    public static class setWallpaperTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<Context> contextRef;
        private String typeCode;
        private Bitmap bitmap = null;
        /**
         * errorCode 97 means the Glide future threw, 98 means no bitmap came back, and 99 means
         * the wallpaper was not applied. wallpaperTarget follows the labels below: 0 home, 1 lock,
         * 2 both, and 3 before Android N.
         */
        private int errorCode = 0, wallpaperTarget;

        setWallpaperTask(Context context, String typeCode) {
            contextRef = new WeakReference<>(context);
            this.typeCode = typeCode;
        }

        /**
         * Writes the static wallpaperType and useAltSub, so onPostExecute and any later
         * getPostData see the history entry's mode until loadSettings runs again.
         */
        setWallpaperTask(Context context, int historyWallpaperType) {
            contextRef = new WeakReference<>(context);
            typeCode = "history";

            wallpaperType = historyWallpaperType;
            useAltSub = false;
        }

        @Override
        protected Bitmap doInBackground(final String... params) {
            // The context comes from a WeakReference and must still be alive here; it is used
            // without a null check.
            final Context context = contextRef.get();
            final Context appContext = context.getApplicationContext();
            // The request carries a custom User-Agent header for the Reddit image fetch.
            GlideUrl myGlideUrl = new GlideUrl(params[0],
                    new LazyHeaders.Builder()
                            .addHeader("User-Agent", "android:com.example.redditwallpaper2:v3.10 (by /u/example_user)")
                            .build()
            );
            // Disk caching is off, so every request downloads fresh. On a failed load the listener
            // logs the root causes, records the error and clears Glide's disk cache.
            final FutureTarget<Bitmap> futureTarget = GlideApp.with(appContext).asBitmap().load(myGlideUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            Log.e("RWC-UpdateService", "GLIDE EXCEPTION");
                            e.logRootCauses("RWC-UpdateService");
                            e.printStackTrace();
                            SharedPrefHelper.putString("latestStackTrace", "at 6 :" + e.toString());
                            GlideApp.get(appContext).clearDiskCache();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            return true;
                        }
                    })
                    .submit();

            try {
                // get() blocks this background thread until the download finishes or fails.
                bitmap = futureTarget.get();
            } catch (ExecutionException | InterruptedException | CancellationException e) {
                SharedPrefHelper.putString("latestStackTrace", "at 7 :" + e.toString());
                e.printStackTrace();
                GlideApp.get(appContext).clearDiskCache();
                GlideApp.with(context).clear(futureTarget);
                errorCode = 97;
                cancel(true);
            }
            if (bitmap == null) {
                //Unable to retrieve bitmap
                errorCode = 98;
                cancel(true);
            }

            // Before Android N, target 3 is used because separate home and lock wallpapers need
            // API 24. A cancelled task skips target selection entirely.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || isCancelled()) {
                if (!isCancelled()) {
                    wallpaperTarget = 3;
                }
            } else {
                // In split mode a "lock" task maps to 1 and a "home" task maps to 0. If no branch
                // matches, wallpaperTarget keeps its default of 0.
                if (wallpaperType == 0) { //Home
                    wallpaperTarget = 0;
                } else if (wallpaperType == 1) { //Lock
                    wallpaperTarget = 1;
                } else if (wallpaperType == 2 && !useAltSub && (typeCode.equals("both") || typeCode.equals("history"))) { //Single
                    wallpaperTarget = 2;
                } else if (wallpaperType == 2 && useAltSub && typeCode.equals("home")) {
                    wallpaperTarget = 0;
                } else if (wallpaperType == 2 && useAltSub && typeCode.equals("lock")) {
                    wallpaperTarget = 1;
                }
            }

            if (!isCancelled() && bitmap != null) {
                WallpaperSetter.setWallpaper(bitmap, wallpaperTarget, context);
            } else {
                //Something went horribly wrong in the Rube Goldberg machine, Failed to set Wallpaper!
                errorCode = 99;
                Crashlytics.setString("ImgUrl", params[0]);
                Crashlytics.setInt("Last ErrId", errorCode);
                Crashlytics.log(Log.ERROR, "UpdateService", "BMP is null");
                cancel(true);
            }

            // The bitmap is returned only when thumbnails are enabled, so otherwise onPostExecute
            // passes null to showNotification.
            if (showThumb) {
                return bitmap;
            } else {
                return null;
            }
        }

        /**
         * Runs on the main thread in place of onPostExecute. pendingTasks is not decremented on
         * this path, so in a split update the other half sees 1 and posts no manual success
         * notification.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Context context = contextRef.get();
            createNotificationChannel(context);
            showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1), App.getStr(R.string.notifMsg_error98) + errorCode + ")", 0, null);
        }

        //Show after everything has been saved
        @Override
        protected void onPostExecute(@Nullable Bitmap bitmap) {
            // The decrement comes first so the pendingTasks check below sees this task as
            // finished.
            pendingTasks--;
            Context context = contextRef.get();
            Log.i("RWC-UpdateService", "DONE: Wallpaper set for typeCode: " + this.typeCode);

            Bundle bundle = new Bundle();
            if (typeCode.equals("history")) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Foreground (History)");
            } else {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Background");
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wp_chg_ct");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wp_changed");
            App.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            String notifTitle;
            String notifText;
            int notifType;
            // In a manual update, useAltSub alone selects the two-wallpaper title. wallpaperType 1
            // selects lock, any other non-zero value selects both, and 0 selects home.
            if (isManualUpdate() && pendingTasks <= 0) {
                if (useAltSub) {
                    notifTitle = App.getStr(R.string.notifTitle_bothWp_manual);
                    notifType = 2; //Manual Update and useAltSub
                } else if (wallpaperType == 1) { //Lock
                    notifTitle = App.getStr(R.string.notifTitle_lockWp_manual);
                    notifType = 1; //Manual Update no AltSub
                } else if (wallpaperType != 0) { //Single
                    notifTitle = App.getStr(R.string.notifTitle_bothWp_manual);
                    notifType = 1; //Manual Update no AltSub
                } else {
                    notifTitle = App.getStr(R.string.notifTitle_homeWp_manual);
                    notifType = 1; //Manual Update no AltSub
                }

                // useNameFlag forces "Reddit" as the source. With an alternate sub, both sub paths
                // are formatted; otherwise the main sub path written by getPostData is used. An
                // empty result falls back to "Reddit", and a history run replaces the source with
                // its own suffix text.
                if (UpdateService.useNameFlag) {
                    UpdateService.setSourceName("Reddit");
                } else if (useAltSub) {
                    UpdateService.setSourceName(App.getStr(R.string.notif_srcSubNames, SharedPrefHelper.getString("sub_notif"), SharedPrefHelper.getString("sub_notif_alt")));
                } else {
                    UpdateService.setSourceName(SharedPrefHelper.getString("sub_notif"));
                }
                if (sourceName.isEmpty()) {
                    UpdateService.setSourceName("Reddit");
                }

                if (typeCode.equals("history")) {
                    UpdateService.setSourceName(App.getStr(R.string.notifMsg_suffix_imgHistory));
                }
                notifText = App.getStr(R.string.notifMsg_success_srcWithoutTime, UpdateService.sourceName) + ".";
                createNotificationChannel(context);
                showNotification(context, notifColor, notifTitle, notifText, notifType, bitmap);
            }

            // Scheduled success also requires showToast and, unlike the manual branch, checks
            // wallpaperType 2 before choosing the two-wallpaper title. The text adds
            // updateFreqText built by loadSettings.
            if (!isManualUpdate() && showToast) {
                if (useAltSub && wallpaperType == 2) {
                    notifTitle = App.getStr(R.string.notifTitle_bothWp);
                    notifType = 2; //Scheduled Update and useAltSub
                } else if (wallpaperType == 1) { //Lock
                    notifTitle = App.getStr(R.string.notifTitle_lockWp);
                    notifType = 1; //Scheduled Update no AltSub
                } else if (wallpaperType != 0) { //Single
                    notifTitle = App.getStr(R.string.notifTitle_bothWp);
                    notifType = 1; //Scheduled Update no AltSub
                } else {
                    notifTitle = App.getStr(R.string.notifTitle_homeWp);
                    notifType = 1; //Scheduled Update no AltSub
                }

                if (UpdateService.useNameFlag) {
                    UpdateService.setSourceName("Reddit");
                } else if (useAltSub) {
                    UpdateService.setSourceName(App.getStr(R.string.notif_srcSubNames, SharedPrefHelper.getString("sub_notif"), SharedPrefHelper.getString("sub_notif_alt")));
                } else {
                    UpdateService.setSourceName(SharedPrefHelper.getString("sub_notif"));
                }
                if (sourceName.isEmpty()) {
                    UpdateService.setSourceName("Reddit");
                }

                notifText = App.getStr(R.string.notifMsg_success_srcAndTime, UpdateService.sourceName, UpdateService.updateFreqText);
                createNotificationChannel(context);
                showNotification(context, notifColor, notifTitle, notifText, notifType, bitmap);
            }
        }
    }

    //Picks a random post from the subreddit listing and resolves its image URL
    public static class parseJSON extends AsyncTask<String, String, String> {
        /**
         * cancelReason decides what onCancelled does: 2 means the retry limit, 3 and 4 mean retry
         * with another post, and 5 means an empty listing. cancel(false) only raises the flag, so
         * the later checks still run and may overwrite the reason.
         */
        private WeakReference<Context> contextRef;
        private int retryCount, cancelReason = 0;
        private String typeCode;
        JSONObject postData;
        String rawJson, postId;

        parseJSON(Context context, String typeCode, int retryCount) {
            contextRef = new WeakReference<>(context);
            this.typeCode = typeCode;
            this.retryCount = retryCount;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                rawJson = params[0];
                // The listing is read as data.children, and each child's data object is the post
                // itself.
                JSONObject rawObject = new JSONObject(params[0]);
                JSONObject dataObject = rawObject.getJSONObject("data");
                JSONArray dataArray = dataObject.getJSONArray("children");
                Random random = new Random();
                // An empty listing cannot be retried with the same JSON, so it cancels with reason
                // 5 and posts an error rather than looping.
                if (dataArray.length() <= 0) {
                    cancelReason = 5;
                    Crashlytics.setInt("Array Length", dataArray.length());
                    Crashlytics.log("JsonArray length <= 0");
                    cancel(true);
                    return "";
                }
                postData = dataArray.getJSONObject(random.nextInt(dataArray.length())).getJSONObject("data");

                // Posts by deleted authors are rejected with reason 4, which triggers a retry.
                if (postData.has("author") && postData.getString("author").equals("[deleted]")) {
                    cancelReason = 4;
                    cancel(false);
                }
                // A post flagged over_18 is rejected and retried while nsfw_flag is set.
                if (allowNsfw && postData.has("over_18") && postData.getBoolean("over_18")) {
                    Log.d("RWC-UpdateService", "User requests no NSFW & post 18+, retrying");
                    cancelReason = 3;
                    cancel(false);
                }
                // Posts below minScore are rejected. minScore 0 accepts any non-negative score.
                if (postData.has("ups") && postData.getInt("ups") < minScore) {
                    cancelReason = 3;
                    cancel(false);
                }
                postId = postData.getString("id");
            } catch (JSONException e) {
                Crashlytics.logException(e);
                SharedPrefHelper.putString("latestStackTrace", "at 4 :" + e.toString());
                cancelReason = 4;
                cancel(false);
            }

            // imageUrl is a static field. RedditUtils returns the string "null" when a post has no
            // usable image, and URLs ending in "ifv", such as ".gifv", are rejected too.
            imageUrl = RedditUtils.getImageUrl(postData);
            if (imageUrl.equals("null")) {
                cancelReason = 4;
                cancel(false);
            }
            if (imageUrl.substring(imageUrl.length() - 3).equalsIgnoreCase("ifv")) {
                cancelReason = 4;
                cancel(true);
            }

            // The skip filter and the duplicate filter run only for posts still accepted. The
            // duplicate check needs both use_history and use_repeat_filter.
            if (!isCancelled()) {
                if (RedditUtils.shouldSkipPost(postData)) {
                    cancelReason = 4;
                    cancel(true);
                }
                if (SharedPrefHelper.getBoolean("use_history") && SharedPrefHelper.getBoolean("use_repeat_filter")) {
                    if (RedditUtils.isDuplicate(postId)) {
                        Log.d("RWC-UpdateService", "Cancelling Duplicate");
                        cancelReason = 4;
                        cancel(true);
                    }
                }
            }
            if (!isCancelled()) {
                return imageUrl;
            } else return "";
        }

        /**
         * Reasons 3 and 4 start a new task on the same rawJson with retryCount plus one, so
         * another random post is drawn without refetching. The counts run 1, 2 and so on; the task
         * with count 31 cancels itself in onPreExecute with reason 2 and shows the error, so at
         * most 30 picks are tried.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Context context = contextRef.get();
            switch (cancelReason) {
                case 1:
                    createNotificationChannel(context);
                    showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1), App.getStr(R.string.notifMsg_error1), 0, null);
                    break;
                case 2:
                    createNotificationChannel(context);
                    showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1), App.getStr(R.string.notifMsg_error2), 0, null);
                    break;
                case 3:
                case 4:
                    retryCount++;
                    new parseJSON(context, typeCode, retryCount).execute(rawJson);
                    break;
                case 5:
                    createNotificationChannel(context);
                    showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1), App.getStr(R.string.error5_foreground), 0, null);
                    break;
            }
        }

        /**
         * Runs only for an accepted post. setWallpaperTask goes to the thread pool, while
         * getPostData queues on the serial executor with the same image URL, so the history entry
         * matches the applied image.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Context context = contextRef.get();
            if (s.isEmpty()) {
                parseTask.cancel(false);
                return;
            }
            if (!isCancelled()) {
                new setWallpaperTask(context, typeCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
                new getPostData(context, typeCode, s).execute(postData);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The check sits in onPreExecute so a task over the limit is cancelled before
            // doInBackground starts; onCancelled then sees reason 2.
            if (retryCount > 30) {
                cancelReason = 2;
                cancel(false);
            }
        }
    }

    /**
     * Records the applied post: adds a six-field row to the "storage" history when use_history is
     * on, and always updates the sub names and view links used by notifications.
     */
    public static class getPostData extends AsyncTask<JSONObject, Void, Void> {
        private WeakReference<Context> contextRef;
        private Date createdDate = new Date(System.currentTimeMillis());
        private String typeCode, imageSource;
        String subredditPath, title, postLink, historyLabel, thumbnailUrl;
        ArrayList<String[]> savedArrayList;
        String[] gson;

        getPostData(Context context, String typeCode, String imageSource) {
            contextRef = new WeakReference<>(context);
            this.typeCode = typeCode;
            this.imageSource = imageSource;
        }

        @Override
        protected Void doInBackground(JSONObject... voids) {
            // A JSON error cancels the task but does not stop this method, so the steps below
            // still run with whatever fields were parsed.
            if (voids != null) {
                JSONObject postData = voids[0];
                try {
                    subredditPath = "/r/" + postData.getString("subreddit");
                    title = postData.getString("title");
                    postLink = "https://redd.it/" + postData.getString("id");
                    thumbnailUrl = postData.getString("thumbnail");
                } catch (JSONException e) {
                    SharedPrefHelper.putString("latestStackTrace", "at 5 :" + e.toString());
                    Crashlytics.logException(e);
                    cancel(true);
                }
                // Titles longer than 60 characters are cut to 60 and get "..." appended, so a
                // 75-character title becomes 63 characters.
                if (title.length() > 60) {
                    title = title.substring(0, 60) + "...";
                }
                Context context = contextRef.get();

                if (SharedPrefHelper.getBoolean("use_history")) {
                    // The label shows the abbreviated month, day and 12-hour time in the device
                    // locale.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM'.' d, h:mm a", Locale.getDefault());
                    historyLabel = formatter.format(createdDate);

                    String labelLock = App.getStr(R.string.lockSubtitle);
                    String labelHome = App.getStr(R.string.homeSubtitle);
                    // Split tasks are labelled by their typeCode and single-screen modes by
                    // wallpaperType. Mode 2 without an alternate sub gets no prefix.
                    if (useAltSub && typeCode.equals("lock")) {
                        historyLabel = labelLock + historyLabel;
                    } else if (useAltSub && typeCode.equals("home")) {
                        historyLabel = labelHome + historyLabel;
                    } else if (wallpaperType == 1) {
                        historyLabel = labelLock + historyLabel;
                    } else if (wallpaperType == 0) {
                        historyLabel = labelHome + historyLabel;
                    }
                    savedArrayList = UpdateService.getDefaultGson("storage", context);
                    // Removes one oldest entry at 50 or more, so a list of 50 stays at 50 after
                    // the add.
                    if (savedArrayList.size() >= 50) {
                        savedArrayList.remove(0);
                    }
                    // The field order must match the six-element rows that getDefaultGson
                    // rebuilds.
                    gson = new String[]{subredditPath, title, postLink, historyLabel, thumbnailUrl, imageSource};
                    savedArrayList.add(gson);
                    UpdateService.setDefaultGson("storage", savedArrayList, context);
                }

                // Only "lock" tasks write sub_notif_alt, and "home" and "both" write sub_notif.
                // onPostExecute in setWallpaperTask reads both keys to build the source name.
                if (typeCode.equals("lock")) SharedPrefHelper.putString("sub_notif_alt", subredditPath);
                else SharedPrefHelper.putString("sub_notif", subredditPath);
                SharedPrefHelper.putString("src_view", postLink);
                SharedPrefHelper.putString("src_direct", imageSource);
            }

            return null;
        }
    }

    /**
     * Fetches the listing JSON for one typeCode and hands it to parseJSON. Any failure cancels the
     * task, and onCancelled posts the error notification.
     */
    public static class JsonTask extends AsyncTask<String, String, String> {
        private WeakReference<Context> contextRef;
        private String typeCode, errorDetail = "null";
        private int errorType;

        JsonTask(Context context, String typeCode) {
            contextRef = new WeakReference<>(context);
            this.typeCode = typeCode;
        }

        @Override
        protected String doInBackground(String... params) {
            String rawJson = "";
            try {
                // After either exception rawJson stays empty, so the check below sets errorType 7
                // and cancels. onCancelled then shows the errorType 7 message.
                rawJson = RedditUtils.fetchJson(params[0]);
            } catch (SocketTimeoutException e) {
                errorType = 6;
                errorDetail = "SocketTimeoutException";
                SharedPrefHelper.putString("latestStackTrace", "at 1 :" + e.toString());
            } catch (IOException e) {
                errorType = 6;
                e.printStackTrace();
                SharedPrefHelper.putString("latestStackTrace", "at 2 :" + e.toString());
                cancel(true);
            }
            if (rawJson.equals("")) {
                errorType = 7;
                cancel(true);
            }
            return rawJson;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Context context = contextRef.get();
            createNotificationChannel(context);
            String errorMsg = App.getStr(R.string.notifMsg_error1) + " " + errorDetail;
            if (errorType == 7) {
                errorMsg = App.getStr(R.string.error7_foreground);
            }
            showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1), errorMsg, 0, null);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Context context = contextRef.get();
            // parseJSON starts with a retryCount of 1 and is kept in parseTask.
            if (!s.equals("")) {
                parseTask = new parseJSON(context, typeCode, 1).execute(s);
            } else {
                Log.e("RWC-UpdateService", "Ended at JsonTask because returned empty string \"\"");
                SharedPrefHelper.putString("latestStackTrace", "at 3" + "JsonTask returned empty string");
                cancel(true);
            }
        }
    }
}
