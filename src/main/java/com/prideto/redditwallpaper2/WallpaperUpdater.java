/*
 * Runs one wallpaper refresh from an incoming intent. handleIntent loads notification flags and
 * settings into static fields and applies battery and network checks to alarm runs. It then either
 * downloads a chosen History image directly or calls runUpdate, which starts one or two chains of
 * JsonFetchTask, then PostPickTask (which re-launches itself when it rejects a post), then
 * ImageDownloadTask and PostInfoTask. All tasks read the shared static settings, and pendingCount
 * lets the manual success notification wait for both parallel downloads. Notifications go through
 * showNotification, which filters them by the user's flags and always posts under id 1.
 */
package com.prideto.redditwallpaper2;

import android.app.Notification;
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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all update state in static fields, so only one configuration is active at a time and any
 * runs in flight share it.
 */
public class WallpaperUpdater {

  /**
   * Accent color passed as the color argument of every showNotification call in this class.
   */
  static final int notifColor = Color.parseColor("#FFFF4500");

  /**
   * Screen selector read from the wp_type preference, where 0 is home, 1 is lock and 2 is both
   * (see ImageDownloadTask). The History constructor overwrites it.
   */
  private static int wallpaperType;
  private static boolean nsfwEnabled;
  private static boolean useAltSource;
  private static String mainSub;
  private static String altSub;
  private static int minScore;
  private static String updateFrequency;
  private static boolean toastEnabled;
  private static boolean notifSuccess;
  private static boolean notifSuccessManual;
  private static boolean notifError;
  private static boolean notifNetwork;
  private static NotificationManager notificationManager;
  private static boolean showNames;
  private static boolean thumbEnabled;
  /**
   * Set true at the start of handleIntent and reset to false only in the default branch. The
   * notif, persist_notif, shortcut, tasker and history sources therefore count as manual, while
   * alarm and unknown sources count as background.
   */
  private static Boolean manualUpdate = false;
  /**
   * Source text for success notifications, rebuilt in each ImageDownloadTask.onPostExecute. It
   * starts empty, so the first non-null check passes.
   */
  private static String sourceName = "";
  /**
   * Last URL chosen by any PostPickTask. With two chains running, both pickers write this same
   * field.
   */
  private static String imageUrl;
  /**
   * Holds the PostPickTask started by the latest JsonFetchTask.onPostExecute.
   * PostPickTask.onPostExecute cancels it when the pick result is empty.
   */
  private static AsyncTask currentTask;
  /**
   * Count of ImageDownloadTask completions still expected before the manual success notification
   * is shown. runUpdate sets it to 2 for split home/lock or 0 otherwise, and each successful
   * download decrements it.
   */
  private static int pendingCount;

  /**
   * Entry point for every update request, where the intent's source extra chooses the path. Alarm
   * runs may stop early on low battery or missing Wi-Fi. Named sources log analytics and show a
   * progress notice, history downloads the passed image directly and returns, and anything else
   * runs as a background update. loadFlags must run first because showNotification reads the flags
   * it sets.
   */
  static void handleIntent(Intent intent, Context context) {
    loadFlags();
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manualUpdate = true;
    // Clears any earlier notification, since every notification here uses id 1.
    notificationManager.cancel(1);
    // On API 26+ the rwc channel must exist before any notification below is posted.
    createChannel(context);
    String type = intent.getStringExtra("source");

    // An empty source extra counts as an alarm run, so the battery and network checks apply.
    if (type.isEmpty()) {
      type = "alarm";
    }

    // PROCEED based on update type
    if (type.equals("alarm")) {
      // If update  is being requested by AlarmManager, check if battery is low, then check what network requirements are being enforced
      if (isBatteryLow(context)) {
        // Type 4 adds a Retry action and is suppressed when notif_network_flag is off. No fetch is
        // started on this path.
        showNotification(context, notifColor, "Wallpaper update delayed",
            App.getStr(R.string.notifMsg_error3), 4, null);
        return;
      } else if (isNetworkUnavailable(context)) {
        showNotification(context, notifColor, "Wallpaper update delayed",
            App.getStr(R.string.notifMsg_error4), 4, null);
        return;
      }
    }

    // LOG CONTENT TYPE in analytics
    Bundle bundle = new Bundle();

    // Alarm runs fall through to default, which clears manualUpdate so that background success
    // rules and notif_success_flag apply.
    switch (type) {
      case "persist_notif":
      case "notif":
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Persistent Notification");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wp_chg_ct");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wp_changed");
        App.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_manual), "",
            3, null);
        break;
      case "shortcut":
        showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_manual), "", 3,
            null);
        break;
      case "tasker":
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Tasker Intents");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wp_chg_ct");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wp_changed");
        App.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_Tasker), "", 3,
            null);
        break;
      case "history":
        // Update was initiated by clicking list item in History
        loadSettings();
        // History entries carry the direct image URL in imgSrc and the screen choice in wptype,
        // which defaults to 0 when absent.
        String imgSource = intent.getStringExtra("imgSrc");
        int targetWallpaper = intent.getIntExtra("wptype", 0);
        showNotification(context, notifColor, App.getStr(R.string.notifTitle_apply_history), "", 3,
            null);
        // Both the view link and the direct link point at the image itself, because no post page
        // is re-read for a History item.
        SharedPrefs.setString("src_view", imgSource);
        SharedPrefs.setString("src_direct", imgSource);
        // The two-argument constructor forces typeCode history and overrides the wallpaperType and
        // useAltSource values that loadSettings just set.
        new ImageDownloadTask(context, targetWallpaper).execute(imgSource);
        return;
      default:
        showNotification(context, notifColor, "Updating wallpaper...", "", 3, null);
        manualUpdate = false;
        break;
    }

    loadSettings();
    runUpdate(context);
  }

  /**
   * Seeds default notification flags once, keyed on whether toast_flag exists, then copies all
   * flags into static fields. notif_network_flag and name_flag get no seeded default, so they read
   * whatever SharedPrefs.getBoolean returns for a missing key.
   */
  private static void loadFlags() {

    if (!SharedPrefs.hasKey("toast_flag")) {
      // Default notification settings
      SharedPrefs.setBoolean("toast_flag", true);
      SharedPrefs.setBoolean("notif_success_flag", true);
      SharedPrefs.setBoolean("notif_success_flag_manual", true);
      SharedPrefs.setBoolean("notif_error_flag", true);
      SharedPrefs.setBoolean("thumb_flag", true);
    }

    toastEnabled = SharedPrefs.getBoolean("toast_flag");
    notifSuccess = SharedPrefs.getBoolean("notif_success_flag");
    notifSuccessManual = SharedPrefs.getBoolean("notif_success_flag_manual");
    notifError = SharedPrefs.getBoolean("notif_error_flag");
    notifNetwork = SharedPrefs.getBoolean("notif_network_flag");
    showNames = SharedPrefs.getBoolean("name_flag");
    thumbEnabled = SharedPrefs.getBoolean("thumb_flag");
  }

  /**
   * Reads update settings into static fields. wp_type may be stored as a string, so a cast or
   * parse failure reparses the string form and rewrites it as an int, and later reads then succeed
   * directly.
   */
  private static void loadSettings() {

    // Load settings from Shared Prefs
    try {
      wallpaperType = SharedPrefs.getInt("wp_type");
    } catch (ClassCastException | NumberFormatException e) {
      // Records the value held before the failed read, which is the previous run's value or 0.
      Crashlytics.setInt("wp_type", wallpaperType);
      Crashlytics.logException(e);
      int oldVal = Integer.parseInt(SharedPrefs.getString("wp_type"));
      SharedPrefs.setInt("wp_type", oldVal);
      wallpaperType = oldVal;
    }

    try {
      nsfwEnabled = SharedPrefs.getBoolean("nsfw_flag");
      useAltSource = SharedPrefs.getBoolean("useAlt");
    } catch (ClassCastException e) {
      Crashlytics.logException(e);
    }

    // With the filter off, minScore is 0, so PostPickTask's ups check rejects only negative
    // scores.
    boolean enableMinScore = SharedPrefs.getBoolean("use_min_score");

    if (enableMinScore) {
      try {
        minScore = Integer.parseInt(SharedPrefs.getString("min_score"));
      } catch (NumberFormatException e) {
        // Unparseable value: fall back to the default minimum score
        minScore = 5;
        // Writes the default back so the unparseable value is not read again next run.
        SharedPrefs.setString("min_score", "5");
      }
    } else {
      minScore = 0;
    }

    if (SharedPrefs.hasKey("upd_freq_value") && SharedPrefs.hasKey("upd_freq_unit")) {
      // Builds the frequency text used in the background success message. For example, a value of
      // 3 with a unit printing as HOURS yields "3 hours".
      updateFrequency = String.valueOf(SharedPrefs.getUpdateFreqValue()) + " " + SharedPrefs
          .getUpdateFreqUnit().toString().toLowerCase();
    } else {
      updateFrequency = "null"; // Update frequency prefs are not set
    }

    // mainSub and altSub hold full listing URLs rather than subreddit names. altSub is refreshed
    // only when the alt source is on.
    mainSub = URLHelper.buildListingUrl(SharedPrefs.getString("mainSub"));
    if (useAltSource) {
      altSub = URLHelper.buildListingUrl(SharedPrefs.getString("altSub"));
    }
  }

  /**
   * Returns true only when a non-zero battery_saver threshold is set, the battery is discharging
   * or not charging, and the level is at or below the threshold. For example, threshold 20 and
   * level 18 while discharging gives true, and the same level while charging gives false. The
   * sticky ACTION_BATTERY_CHANGED broadcast is read by registering a null receiver.
   */
  private static boolean isBatteryLow(Context context) {

    if (SharedPrefs.hasKey("battery_saver")) {
      if (!SharedPrefs.getString("battery_saver").equals("0")) {
        // battery_saver stores the percentage as a string, and "0" disables the check.
        int minimumPercentage = Integer.parseInt(SharedPrefs.getString("battery_saver"));
        // Check battery level
        Intent batteryIntent = context
            .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Falls back to 101 when the level extra is missing, which is above any percentage
        // threshold, so the run is not delayed.
        int level = Objects.requireNonNull(batteryIntent).getIntExtra(BatteryManager.EXTRA_LEVEL, +101);
        //ERROR value out of range at the extra values
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isDisconnected =
            status == BatteryManager.BATTERY_STATUS_DISCHARGING
                || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING; //Not plugged INTO power

        return isDisconnected && level <= minimumPercentage;
      }
    }
    return false;
  }

  /**
   * First stage of a chain: downloads the listing JSON for one source and hands it to PostPickTask
   * with the same typeCode, or posts an error when the fetch fails. typeCode is home, lock or
   * both, and it travels unchanged down the chain.
   */
  public static class JsonFetchTask extends AsyncTask<String, String, String> {

    /**
     * Weak reference so a pending task does not keep the caller's Context alive.
     */
    private WeakReference<Context> contextRef;
    private String typeCode;
    private int failCode = 0;
    /**
     * Appended to the generic error text, and only a timeout sets it.
     */
    String errorReason = "null";

    JsonFetchTask(Context c, String tCode) {
      contextRef = new WeakReference<>(c);
      typeCode = tCode;
    }

    @Override
    protected String doInBackground(String... listingUrl) {

      String jsonContent = listingUrl[0];
      try {
        // On success the URL argument is replaced by the response body.
        jsonContent = URLHelper.fetchUrl(jsonContent);
      } catch (SocketTimeoutException e) {
        // A timeout does not cancel here, so the cancel comes from the empty-result check below,
        // which sets failCode 7.
        logBugReport(1, e.toString(), listingUrl[0]);
        failCode = 6;
        errorReason = "SocketTimeoutException";
        jsonContent = "";
      } catch (IOException | JSONException e) {
        failCode = 6;
        logBugReport(2, e.toString(), listingUrl[0]);
        cancel(true);
        jsonContent = "";
      }

      // Every failure above leaves an empty body, so each failed fetch ends in onCancelled with
      // failCode 7.
      if (jsonContent.equals("")) {
        failCode = 7;
        cancel(true);
      }

      return jsonContent;
    }

    @Override
    protected void onPostExecute(String rawJson) {
      super.onPostExecute(rawJson);
      Context context = contextRef.get();

      if (!rawJson.equals("")) {
        // Stored in currentTask so that a later empty pick can cancel it.
        currentTask = new PostPickTask(context, typeCode, 1).execute(rawJson);
      } else {
        Log.e("RWC-UpdateService", "Ended at JsonTask because returned empty string \"\"");
        logBugReport(3, "Ended at JsonTask because returned empty string", "");
        cancel(true);
      }
    }

    /**
     * Shows a type 0 error notification built from the generic message plus errorReason. failCode
     * 7 replaces that text with the error7 message.
     */
    @Override
    protected void onCancelled() {
      super.onCancelled();
      Context context = contextRef.get();

      createChannel(context);
      String error1Text = App.getStr(R.string.notifMsg_error1) + " " + errorReason;
      error1Text =
          (failCode == 7) ? App.getStr(R.string.error7_foreground) : error1Text;
      showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1), error1Text, 0,
          null);
    }
  }

  /**
   * Picks one random post from the listing, validates it, and returns its image URL or an empty
   * string. A rejected post (deleted author, NSFW, low score, missing or animated URL, low
   * resolution, duplicate) sets failCode 3 or 4 and cancels. onCancelled then starts a fresh
   * PostPickTask on the same JSON with retryCount raised by one.
   */
  public static class PostPickTask extends AsyncTask<String, String, String> {

    private WeakReference<Context> contextRef;
    private String typeCode;
    private int retryCount;
    /**
     * post, rawJson and postId are kept on the task for onPostExecute, the retry in onCancelled
     * and the duplicate check.
     */
    JSONObject post;
    int failCode = 0;
    String rawJson;
    String postId;

    PostPickTask(Context c, String tCode, int count) {
      contextRef = new WeakReference<>(c);
      typeCode = tCode;
      retryCount = count;
    }

    @Override
    protected String doInBackground(String... r) {
      try {
        rawJson = r[0];
        // Reads data.children of the listing, where each child's data object is one post.
        JSONArray jArray = new JSONObject(r[0]).getJSONObject("data")
            .getJSONArray("children");
        Random random = new Random();

        // An empty listing is not retried: failCode 5 shows its own error instead of re-picking
        // from the same empty array.
        if (jArray.length() <= 0) {
          failCode = 5;
          Crashlytics.setInt("Array Length", jArray.length());
          Crashlytics.log("JsonArray length <= 0");
          cancel(true);
          return "";
        }

        // The pick is uniform, so a retry may land on the same post again. With 25 posts, each has
        // a 1 in 25 chance per try.
        post = jArray.getJSONObject(random.nextInt(jArray.length())).
            getJSONObject("data");
        //failcode set when class loads. Override when crash, etc. Will re-try json load

        if (post.has("author")) { // null URLs have no "author": "[deleted]"
          if (post.getString("author").equals("[deleted]")) {
            failCode = 4;
            // cancel(false) only flags the task, so the later checks still run and may overwrite
            // failCode.
            cancel(false);
          }
        }

        if (isNsfwEnabled()) { //if user is disallowing NSFW
          if (post.has("over_18")) { //If post has "over_18" conditional (removed posts lack it)
            if (post.getBoolean("over_18")) { //If post is 18+
              Log.d("RWC-UpdateService", "User requests no NSFW & post 18+, retrying");
              failCode = 3;
              cancel(false);
            }
          }
        }

        if (post.has("ups")) { // Minimum score filter
          // For example, with minScore 5 a post with 3 ups sets failCode 3 and a new post is
          // picked.
          if (post.getInt("ups") < minScore) {
            failCode = 3;
            cancel(false);
          }
        }

        postId = post.getString("id");

      } catch (JSONException e) {
        Crashlytics.logException(e);
        logBugReport(4, e.toString(), "");
        failCode = 4;
        cancel(false);
      }

      imageUrl = URLHelper.getImageUrl(post);

      if (imageUrl.equals("null")) { //default parameter if no image found is "null"
        failCode = 4;
        cancel(false);
      }

      // The last three characters catch endings such as gifv, which are not still images.
      if (imageUrl.substring(imageUrl.length() - 3).equalsIgnoreCase("ifv")) {
        // CHECK if URL == Gfycat (or is imgur GIFV, etc.)
        failCode = 4;
        cancel(true);
      }

      // The low-resolution and duplicate checks run only if no earlier check has cancelled.
      if (!isCancelled()) {
        if (URLHelper.isLowRes(post)) {
          failCode = 4;
          cancel(true);
        }

        // Check if repeat filter AND duplicate-detection are both enabled, AND if current pic url exists in History
        if ((SharedPrefs.getBoolean("use_history")) &&
            (SharedPrefs.getBoolean("use_repeat_filter")) && (URLHelper.isDuplicate(postId))) {
          Log.d("RWC-UpdateService", "Cancelling Duplicate");
          failCode = 4;
          cancel(true);
        }
      }

      // A cancelled task returns empty, and onCancelled decides between retry and error.
      if (isCancelled()) {
        return "";
      }
      return imageUrl;
    }

    /**
     * Starts the download on the thread pool so home and lock downloads can run in parallel. The
     * post details go to PostInfoTask on the default serial executor.
     */
    @Override
    protected void onPostExecute(String imageUrl) {
      super.onPostExecute(imageUrl);
      Context context = contextRef.get();

      // EXECUTE Download Asynctask with parameters if !=""
      if (imageUrl.isEmpty()) {
        // No image URL: cancel the current task
        currentTask.cancel(false);
      } else if (!isCancelled()) {
        new ImageDownloadTask(context, typeCode, 1).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        new PostInfoTask(context, typeCode, imageUrl).execute(post);
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      Context context = contextRef.get();

      // Codes 1 and 2 end the chain with an error notification, 3 and 4 retry, and 5 reports an
      // empty listing. Any other code ends the chain silently.
      switch (failCode) {
        case 2:
          createChannel(context);
          showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1),
              App.getStr(R.string.notifMsg_error2),
              0, null);
          break;
        case 3:
        case 4:
          retryCount = retryCount + 1;
          // Reuses the already-fetched JSON, so a retry makes no network request.
          new PostPickTask(context, typeCode, retryCount).execute(rawJson);
          break;
        case 1:
          createChannel(context);
          showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1),
              App.getStr(R.string.notifMsg_error1),
              0, null);
          break;
        case 5:
          createChannel(context);
          showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1),
              App.getStr(R.string.error5_foreground),
              0, null);
          break;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // retryCount starts at 1 from JsonFetchTask, so at most 30 picks run before failCode 2 shows
      // the error2 message.
      if (retryCount > 30) { // Have we retried 30 times?
        failCode = 2;
        cancel(false);
      }
    }
  }

  /**
   * Extracts display details from the chosen post and, when history is on, appends them as a
   * six-field History entry. It also stores the subreddit and links that the success notification
   * and its View action read.
   */
  public static class PostInfoTask extends AsyncTask<JSONObject, Void, Void> {

    private WeakReference<Context> contextRef;
    private String listKey;
    String imageSrc;
    String subreddit;
    String title;
    String dateText;
    String postUrl;
    String thumbnail;
    int width;
    int height;
    String[] entry;
    ArrayList<String[]> history;
    JSONObject imageSource;
    /**
     * Captured at construction, so the History time is when the task was created rather than when
     * it runs.
     */
    private Date fetchTime = new Date(System.currentTimeMillis());

    PostInfoTask(Context c, String lKey, String imageUrl) {
      contextRef = new WeakReference<>(c);
      listKey = lKey;
      imageSrc = imageUrl;
    }

    @Override
    protected Void doInBackground(JSONObject... p) {
      if (p != null) {
        JSONObject post = p[0];
        try {
          subreddit = "/r/" + post.getString("subreddit");
          title = post.getString("title");
          imageSource = post.getJSONObject("preview").getJSONArray("images").getJSONObject(0)
              .getJSONObject("source");
          width = imageSource.getInt("width");
          height = imageSource.getInt("height");
          postUrl = "https://redd.it/" + post.getString("id");
          thumbnail = post.getString("thumbnail");
        } catch (JSONException e) {
          logBugReport(5, e.toString(), subreddit);
          cancel(true);
        }

        // Long titles are cut to 67 characters plus an ellipsis, 70 in all, so a 90-character
        // title becomes 70 characters.
        if (title.length() > 70) {
          title = title.substring(0, 67) + "...";
        }

        // For example, "Sunset" becomes "Sunset  [1920x1080]".
        title += "  [" + width + "x" + height + "]"; //Viewable by user

        Context context = contextRef.get();

        // A post whose fields failed to read above keeps no history entry.
        if (SharedPrefs.getBoolean("use_history") && !isCancelled()) {
          String df = "MMM'.' d, h:mm a";
          SimpleDateFormat dateFormatter = new SimpleDateFormat(df, Locale.getDefault());

          // ADD date to list entry
          dateText = dateFormatter.format(fetchTime);

          // Prefix the timestamp with the Home/Lock subtitle
          String lockSub = App.getStr(R.string.lockSubtitle);
          String homeSub = App.getStr(R.string.homeSubtitle);
          // Home/Lock prefix: in split mode listKey decides. Otherwise wallpaperType 1 labels Lock
          // and 0 labels Home, and type 2 without the alt source gets no prefix.
          if ((useAltSource && listKey.equals("lock")) || wallpaperType == 1) {
            dateText = lockSub + " " + dateText;
          } else if ((useAltSource && listKey.equals("home")) || wallpaperType == 0) {
            dateText = homeSub + " " + dateText;
          }

          // Load ArrayList of all previous uses of the app
          history = loadList("storage", context);

          // History size: 50 runs max
          if (history.size() >= 50) {
            // A list of 50 drops its oldest entry to 49, then returns to 50 after the add.
            history.remove(0);
          }

          // ADD new entry
          entry = new String[]{subreddit, title, postUrl, dateText, thumbnail, imageSrc};
          history.add(entry);

          // SAVE this ArrayList
          saveList("storage", history, context);
        }

        // lock writes sub_notif_alt and every other key writes sub_notif. These are the two names
        // the split-mode success message combines.
        if (listKey.equals("lock")) {
          SharedPrefs.setString("sub_notif_alt", subreddit);
        } else {
          SharedPrefs.setString("sub_notif", subreddit);
        }

        // src_view feeds the notification's View image action, and src_direct holds the raw image
        // URL.
        SharedPrefs.setString("src_view", postUrl);
        SharedPrefs.setString("src_direct", imageSrc);
      }

      return null;
    }
  }

  /**
   * Loads the image through Glide into a Bitmap, sets it on the screen chosen from wallpaperType,
   * useAltSource and typeCode, then posts the success notification. On failure, onCancelled
   * relaunches a new task with attempt raised by one, then shows an error with errorCode once
   * attempts run out.
   */
  public static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private WeakReference<Context> contextRef;
    private String imageUrl;
    private int errorCode = 0;
    private String typeCode;
    private Bitmap bitmap = null;
    private int wallpaperTarget;
    private int attempt;

    /**
     * History constructor: leaves attempt at 0 and rewrites the shared wallpaperType and
     * useAltSource, so the target comes from the History item alone.
     */
    ImageDownloadTask(Context c, int targetWallpaper) {
      contextRef = new WeakReference<>(c);
      typeCode = "history";
      wallpaperType = targetWallpaper;
      useAltSource = false;
    }

    ImageDownloadTask(Context c, String tCode, int tryNumber) {
      contextRef = new WeakReference<>(c);
      typeCode = tCode;
      attempt = tryNumber;
    }

    @Override
    protected Bitmap doInBackground(String... toDownload) {
      Context context = contextRef.get();
      Context appContext = context.getApplicationContext();
      imageUrl = toDownload[0];

      // DiskCacheStrategy.ALL caches both the source data and the decoded image. submit() returns
      // a future that the get() below blocks on in this background thread.
      FutureTarget<Bitmap> target = GlideUtils.getRequestManager(appContext).asBitmap()
          .load(toDownload[0])
          .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
          .listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                Target<Bitmap> target, boolean isFirstResource) {

              Log.e("RWC-UpdateService", "GLIDE EXCEPTION");
              String exceptionMsg = "GlideException is null";
              if (e != null) {
                exceptionMsg =
                    e.getCauses().toString() + "====" + e.getRootCauses().toString();
              }

              logBugReport(6, "Attempt #" + attempt + ": " + exceptionMsg, toDownload[0]);
              //POSSIBLY MOVE CODE ABOVE TO RETRY CONDITIONAL BELOW
              GlideUtils.getGlide(appContext).clearDiskCache(); // Required for when cache has stored previous error 404 page
              // Returning false lets Glide fail the request, so target.get() throws and the catch
              // below runs.
              return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model,
                Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource,
                boolean isFirstResource) {
              return true;
            }
          }).submit();

      try {
        bitmap = target.get();
      } catch (ExecutionException | InterruptedException | CancellationException e) {
        logBugReport(7, e.toString(), toDownload[0]);
        GlideUtils.getRequestManager(context).clear(target);
        errorCode = 97;
        cancel(true);
      }

      // A null bitmap without an exception also cancels, with errorCode 98.
      if (bitmap == null) {
        errorCode = 98;
        cancel(true);
      }

      // Check Android version, then apply Wallpaper
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isCancelled()) {
        if (wallpaperType == 0) {
          wallpaperTarget = 0; // Target = Home ONLY
        } else if (wallpaperType == 1) {
          wallpaperTarget = 1; // Target = Lock ONLY
        } else if ((wallpaperType == 2) && (!useAltSource) &&
            (typeCode.equals("both") || typeCode.equals("history"))) {
          wallpaperTarget = 2; // Target = Both
        } else if ((wallpaperType == 2) && (useAltSource) && (typeCode.equals("home"))) {
          wallpaperTarget = 0; // Target = Home (of a home+lock)
        } else if ((wallpaperType == 2) && (useAltSource) && (typeCode.equals("lock"))) {
          wallpaperTarget = 1; // Target = Lock (of a home+lock)
        }
      } else if (!isCancelled()) {
        wallpaperTarget = 3; // Target = LEGACY Both
      }

      // Every cancelled download reaches this branch, so errorCode ends as 99 and is recorded in
      // Crashlytics along with the URL.
      if (isCancelled() || bitmap == null) {
        errorCode = 99;
        Crashlytics.setString("ImgUrl", toDownload[0]);
        Crashlytics.setInt("Last ErrId", errorCode);
        Crashlytics.log(Log.ERROR, "UpdateService", "BMP is null");
        cancel(true);
      } else {
        WallpaperHelper.setWallpaper(bitmap, wallpaperTarget, context);
      }

      // The bitmap is returned only for the notification thumbnail, and null leads
      // showNotification to use the text style.
      if (thumbEnabled) {
        return bitmap;
      }

      return null;
    }

    /**
     * AsyncTask calls this only for downloads that were not cancelled.
     */
    @Override
    protected void onPostExecute(Bitmap smallBMP) {
      // In split mode the count starts at 2: the first download leaves 1 and the manual
      // notification waits, and the second leaves 0 and shows it. In single mode the count goes
      // from 0 to -1.
      pendingCount = pendingCount - 1; // Downloader dispatched with PoolExecutor
      Context context = contextRef.get();
      Log.i("RWC-UpdateService", "DONE: Wallpaper set for typeCode: " + typeCode);

      // Log DOWNLOAD content type in analytics
      Bundle bundle = new Bundle();
      if (typeCode.equals("history")) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Foreground (History)");
      } else {
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Background");
      }
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "wp_chg_ct");
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "wp_changed");
      App.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

      // SUCCESS MANUAL
      if (isManualUpdate() && (pendingCount <= 0)) {
        String notifTitle;
        int notifType = 1;
        if (useAltSource) {
          notifTitle = App.getStr(R.string.notifTitle_bothWp_manual);
          notifType = 2;
        } else if (wallpaperType == 1) {
          notifTitle = App.getStr(R.string.notifTitle_lockWp_manual);
        } else if (wallpaperType != 0) {
          notifTitle = App.getStr(R.string.notifTitle_bothWp_manual);
        } else {
          notifTitle = App.getStr(R.string.notifTitle_homeWp_manual);
        }

        // Determine the source name shown in the notif
        if (!showNames && sourceName != null) {
          if (useAltSource) {
            sourceName = App.getFormattedString(R.string.notif_srcSubNames,
                SharedPrefs.getString("sub_notif"), SharedPrefs.getString("sub_notif_alt"));
          } else {
            sourceName = SharedPrefs.getString("sub_notif");
          }
        } else {
          sourceName = "Reddit";
        }

        // History runs have no fresh subreddit, so a fixed suffix replaces the name.
        if (typeCode.equals("history")) {
          sourceName = App.getStr(R.string.notifMsg_suffix_imgHistory);
        }

        createChannel(context);

        showNotification(context, notifColor, notifTitle, App // adding "." period
                .getFormattedString(R.string.notifMsg_success_srcWithoutTime, sourceName) + ".",
            notifType, smallBMP);
      }

      // Background success skips the pendingCount check, so in split mode each download posts a
      // notification, the second replacing the first under id 1.
      if ((!isManualUpdate()) && (toastEnabled)) { //BACKGROUND UPDATE SUCCESS
        String notifTitle;
        int notifType = 1;
        if (useAltSource && wallpaperType == 2) {
          notifTitle = App.getStr(R.string.notifTitle_bothWp);
          notifType = 2;
        } else if (wallpaperType == 1) {
          notifTitle = App.getStr(R.string.notifTitle_lockWp);
        } else if (wallpaperType != 0) {
          notifTitle = App.getStr(R.string.notifTitle_bothWp);
        } else {
          notifTitle = App.getStr(R.string.notifTitle_homeWp);
        }

        // Determine the source name shown in the notif
        if (!showNames && sourceName != null) {
          if (useAltSource) {
            sourceName = App.getFormattedString(R.string.notif_srcSubNames,
                SharedPrefs.getString("sub_notif"), SharedPrefs.getString("sub_notif_alt"));
          } else {
            sourceName = SharedPrefs.getString("sub_notif");
          }
        } else {
          sourceName = "Reddit";
        }

        createChannel(context);

        // Unlike the manual message, this one also includes the update frequency text from
        // loadSettings.
        showNotification(context, notifColor, notifTitle, App
                .getFormattedString(R.string.notifMsg_success_srcAndTime, sourceName,
                    updateFrequency),
            notifType, smallBMP);
      }
    }

    /**
     * Retries while the incremented attempt stays below 4. A chain starting at attempt 1 gets
     * three tries in total, and a History download starting at 0 gets four. Each retry is a new
     * task because an AsyncTask instance runs only once.
     */
    @Override
    protected void onCancelled() {
      super.onCancelled();
      Context context = contextRef.get();

      attempt = attempt + 1; // Add to our # of attempt we've made
      if (attempt < 4) { // Max retries is 3 (exclusive-bound)
        new ImageDownloadTask(context, typeCode, attempt).
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        return;
      }

      createChannel(context);

      String constantVal = App.getStr(R.string.notifMsg_error98);

      showNotification(context, notifColor, App.getStr(R.string.notifTitle_error1),
          constantVal + errorCode + ")", 0, null);
    }
  }

  /**
   * Flattens each String[] in order into one JSONArray and stores its string form under key.
   * loadList relies on every entry having exactly six fields to regroup them.
   */
  private static void saveList(String key, ArrayList<String[]> list, Context context) {
    SharedPreferences.Editor listEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

    // Turn ArrayList into JSONArray to be saved
    JSONArray jsonArray = new JSONArray();

    // iterate through String arrays located in the list
    for (int i = 0; i < list.size(); i++) {
      String[] entry = list.get(i); // grab String array from list
      for (String aEntry : entry) { // grab single string from String array
        jsonArray.put(aEntry); // add string from String array to JSONArray
      }
    }

    listEditor.putString(key, jsonArray.toString());
    listEditor.apply();
  }

  /**
   * Rebuilds entries by taking the flat array six values at a time, so leftover values that do not
   * fill a group are dropped; 14 values yield two entries. A missing key or unparseable JSON
   * returns an empty list.
   */
  private static ArrayList<String[]> loadList(String key, Context context) {
    String raw = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    ArrayList<String[]> list = new ArrayList<>();

    if (raw != null) {
      try {
        JSONArray temp = new JSONArray(raw);
        for (int i = 0; i < temp.length() / 6; i++) { // iterate based on "sets" of 6 values
          String[] items = new String[6]; // reassemble the 6 strings into String array
          int itemIndex = 0;
          for (int j = i * 6; j < (i * 6) + 6; j++, itemIndex++) { // for each "set" in JsonArray
            // optString does not throw, so a short or odd slot never aborts the rebuild.
            items[itemIndex] = temp.optString(j);
          }
          list.add(items);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        logBugReport(8, e.toString(), "");
      }
    }

    return list;
  }

  /**
   * Returns true only when network_pref is "1", which requires Wi-Fi, and no Wi-Fi transport is
   * found. "0", any other value or a missing key lets the update proceed.
   */
  private static boolean isNetworkUnavailable(Context context) {
    // Check if available follows "requested" prefs
    // Returns TRUE if not the network required
    if (SharedPrefs.hasKey("network_pref")) {
      if (!(SharedPrefs.getString("network_pref").equals("0"))) {
        if (SharedPrefs.getString("network_pref").equals("1")) {
          ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
              .getSystemService(Context.CONNECTIVITY_SERVICE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ only the active network is checked. Before that, any network reporting
            // Wi-Fi transport is enough.
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(
                cm.getActiveNetwork());
            return networkCapabilities == null
                || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
          } else {
            Network[] networks = cm.getAllNetworks();
            for (Network n : networks) {
              NetworkCapabilities nc = cm.getNetworkCapabilities(n);
              if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return false;
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Sends the state broadcast to PersistentNotificationService, then posts or suppresses a
   * notification under id 1. Type 0 (error) and type 4 (network delay) carry a Retry action. Types
   * 1 and 2 (success) carry Another image and View image actions plus an optional thumbnail. Type
   * 3 is a plain progress notice. The broadcast is sent even when a flag suppresses the
   * notification.
   */
  private static void showNotification(Context context, int color, String title, String text,
      int notifType, Bitmap bitmap) {

    PersistentNotificationService.sendStateBroadcast(context);

    if (!toastEnabled) { //notif disabled entirely
      return;
    }

    if ((!notifError) && (notifType == 0)) { //error notif disabled
      return;
    }

    if ((!notifNetwork) && (notifType == 4)) { //Network Notif (Manual) disabled
      return;
    }

    // The success flags are checked against manualUpdate for every type, so turning one off also
    // hides the errors and progress notices of that kind of run.
    if ((!notifSuccess) && (!manualUpdate)) { //NOT-manual, success notif disabled
      return;
    }

    if ((!notifSuccessManual) && (manualUpdate)) { //IS-manual, success notif disabled
      return;
    }

    // src_view is read at post time, so the View action opens whichever link was stored last.
    final String viewUrl = SharedPrefs.getString("src_view");

    Uri viewUri = Uri.parse(viewUrl); // Intent 1 = View pic in web browser
    Intent webAction = new Intent(Intent.ACTION_VIEW, viewUri);
    PendingIntent pendingViewIntent = PendingIntent
        .getActivity(context, 20300, webAction, 0);

    TaskStackBuilder stackBuilder = TaskStackBuilder
        .create(context);
    stackBuilder.addNextIntentWithParentStack(new Intent(context, HistoryActivity.class));
    PendingIntent pendingResult = stackBuilder.getPendingIntent(0, 0);

    // Retry and Another image both use this intent, built with the "notif" source name that
    // handleIntent's notif case matches.
    PendingIntent pendingRetry = UpdateScheduler.createUpdateIntent("notif", context);

    NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, "rwc"); //since oreo, pass channel id param
    nBuilder.setSmallIcon(R.drawable.ic_notif_icon);
    nBuilder.setContentTitle(title);
    nBuilder.setContentText(text);
    nBuilder.setColor(color);
    nBuilder.setPriority(Notification.PRIORITY_DEFAULT);
    // Tapping the body opens HistoryActivity with its parent stack.
    nBuilder.setContentIntent(pendingResult);
    nBuilder.setAutoCancel(true);

    switch (notifType) {
      case 0:
      case 4:
        nBuilder.addAction(R.drawable.ic_refresh_black_24dp,
            App.getStr(R.string.notifAction_retry), pendingRetry);
        NotificationCompat.BigTextStyle bigRetryStyle = new NotificationCompat.BigTextStyle();
        bigRetryStyle.bigText(text);
        nBuilder.setStyle(bigRetryStyle);
        notificationManager.notify(1, nBuilder.build());
        break;
      // default covers type 3 and adds no actions. Its position before cases 1 and 2 does not
      // matter because each case ends in break.
      default:
        notificationManager.notify(1, nBuilder.build());
        break;
      case 1:
      case 2:
        // Allow Home/Both types to retry iff onCreated, or link to site onHistory
        nBuilder.addAction(R.drawable.ic_refresh_black_24dp,
            App.getStr(R.string.notifAction_getAnotherImage), pendingRetry);
        nBuilder.addAction(R.drawable.ic_round_add_to_home_screen_black, "View image", pendingViewIntent);

        // The thumbnail is used only when enabled and the download returned a bitmap. Otherwise
        // the expanded text style is used.
        if ((thumbEnabled) && (bitmap != null)) {
          nBuilder.setLargeIcon(bitmap);
          NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
          bigPictureStyle.bigPicture(bitmap);
          bigPictureStyle.setBigContentTitle(title);
          // Clearing the big large icon hides the small thumbnail in the expanded view, where the
          // big picture already shows the image.
          bigPictureStyle.bigLargeIcon(null);
          nBuilder.setStyle(bigPictureStyle);
          notificationManager.notify(1, nBuilder.build());
        } else {
          NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
          bigTextStyle.bigText(text);
          nBuilder.setStyle(bigTextStyle);
          notificationManager.notify(1, nBuilder.build());
        }
        break;
    }
  }

  /**
   * Registers channel "rwc" with low importance on API 26+. Registering an existing id again does
   * not change its importance, so each notification path calls this first.
   */
  private static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // Create the NotificationChannel
      String name = App.getStr(R.string.notifChannel_name);
      String description = App.getStr(R.string.notifChannel_description);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel("rwc", name, importance);
      mChannel.setDescription(description);
      NotificationManager mNotificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Register the channel with the system; you can't change the importance or other notification behaviors after this.
      if (mNotificationManager != null) {
        mNotificationManager.createNotificationChannel(mChannel);
      }
    }
  }

  /**
   * Sends the tag, message and URL to Crashlytics and, in debug mode, appends them to the
   * latestStackTrace preference so they accumulate across runs. The tag names the call site: 1
   * timeout, 2 fetch error, 3 empty JSON, 4 post JSON error, 5 post details, 6 Glide failure, 7
   * download exception, 8 history parse error.
   */
  private static void logBugReport(int tag, String errType, String extraInfo) {
    if (extraInfo == null) {
      extraInfo = "N/A";
    }
    Crashlytics.setString("url", extraInfo);
    Crashlytics.setInt("Breakpoint", tag);
    Crashlytics.log(Log.ERROR, "logBugReport", errType);

    if (SharedPrefs.getBoolean("debug_mode")) {
      String currentStackTrace = SharedPrefs.getString("latestStackTrace");
      // For example, tag 6 appends "**6** " followed by the message, "IMG URL: ", the URL and a
      // blank line.
      String value =
          currentStackTrace + "**" + tag + "** " + errType + "IMG URL: "
              + extraInfo + "\n\n";
      SharedPrefs.setString("latestStackTrace", value);
    }
  }

  static Boolean isManualUpdate() {
    return manualUpdate;
  }

  static boolean isNsfwEnabled() {
    return nsfwEnabled;
  }

  /**
   * Needs loadSettings first, since it reads mainSub, altSub, wallpaperType and useAltSource.
   * Split mode runs two chains in parallel on the thread pool, and single mode runs one chain on
   * the default serial executor.
   */
  public static void runUpdate(Context context) {
    if ((wallpaperType == 2) && useAltSource) { // BOTH && Alt is enabled
      // Set before the tasks start, so no download can decrement it before it is reset.
      pendingCount = 2;
      new JsonFetchTask(context, "home").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mainSub);
      new JsonFetchTask(context, "lock").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, altSub);
    } else { // Home, Lock, or "Both" with NO Alt
      pendingCount = 0;
      new JsonFetchTask(context, "both").execute(mainSub);
    }
  }

}
