/*
 * A screen that lists past wallpapers in a reversed RecyclerView, with an ad banner and a hint
 * that can be dismissed. The list comes from a flat JSON array stored under the "storage"
 * preference, read as six strings per entry. Tapping a row opens the entry's index-2 link. The
 * context menu either starts a manual update with the index-5 image (orders 0 to 2) or downloads
 * that image (order 3). Downloads and opening the downloads folder need write-storage permission;
 * when it is missing, a request is sent and onRequestPermissionsResult finishes the action for the
 * same request code.
 */
package com.prideto.redditwallpaper2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryActivity extends AppCompatActivity implements HistoryAdapter.ItemClickListener {

  /**
   * Static and shared with the adapter. onCreate replaces it on every creation, and the clear
   * action empties this same list in place.
   */
  static ArrayList<String[]> history;
  HistoryAdapter historyAdapter;
  ConstraintLayout emptyView;

  /**
   * Loads history from SharedPrefs.
   *
   * @param key Where to load from
   * @param c   Context
   * @return A {@link ArrayList ArrayList&lt;String[]&gt;} containing history items, if found, or an empty ArrayList if nothing is
   * found.
   */
  public static ArrayList<String[]> loadHistory(String key, Context c) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    String serializedString = prefs.getString(key, null);
    JSONArray jsonArray;
    int numIterations = 0;
    ArrayList<String[]> history = new ArrayList<>();
    // A missing key skips parsing, so the caller gets an empty list, never null.
    if (serializedString != null) {
      try {
        jsonArray = new JSONArray(serializedString);
        int i;
        // Entries are read in groups of six and a trailing partial group is dropped. For example,
        // 14 items give 14 / 6 = 2 entries and the last 2 items are ignored.
        numIterations = jsonArray.length() / 6;
        for (int j = 0; j < numIterations; j++) {
          String[] values = new String[6];
          int a = 0;
          i = j * 6;
          int end = i + 6;
          while (i < end) {
            // optString does not throw for an index inside the array, and a non-string value is
            // returned in its string form.
            values[a] = jsonArray.optString(i);
            i++;
            a++;
          }
          history.add(values);
        }
      } catch (JSONException e) {
        // A malformed stored string fails in the JSONArray constructor before any entry is added,
        // so an empty list is returned.
        e.printStackTrace();
      }
    }
    return history;
  }

  /**
   * Only write permission is checked, but read and write are both requested. Returns true only
   * when write permission is already granted. Otherwise it starts the request, whose answer
   * arrives later in onRequestPermissionsResult with requestCode, and returns false.
   */
  private static boolean requestStoragePermission(AppCompatActivity activity, int requestCode) {
    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if (ContextCompat.checkSelfPermission(activity, permissions[1]) == PackageManager.PERMISSION_DENIED) {
      // Permission is missing
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
      return false;
    }
    return true;
  }

  public static void openDownloadsFolder(AppCompatActivity activity) {
    // Ensures storage permission is granted, asks otherwise
    if (!requestStoragePermission(activity, 101)) {
      return;
    }
    // The folder is RedditWallpapers inside the public Pictures directory of external storage.
    String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "RedditWallpapers";

    // Create downloads dir if it doesn't exist
    File file = new File(downloadsDir);
    // mkdirs is tried only when the folder is missing. If it fails, the method returns without
    // opening anything or telling the user.
    if (!file.exists() && !file.mkdirs()) {
      return; // Finish if couldn't create directory
    }

    // Parsing a plain file path gives a Uri with no scheme.
    Uri myDownloads = Uri.parse(downloadsDir);
    Intent chooseFile = new Intent(Intent.ACTION_VIEW);

    chooseFile.setDataAndType(myDownloads, "resource/folder");
    PackageManager packageManager = activity.getPackageManager();
    ActivityInfo info = chooseFile.resolveActivityInfo(packageManager, 0);
    if (info == null) {
      chooseFile.setDataAndType(myDownloads, "*/*");
    }
    Intent newIntent = Intent.createChooser(chooseFile, "Select a file browser app:");

    activity.startActivity(newIntent);
  }

  @Override
  public void onItemClick(View view, int position) {
    // A single tap will open the reddit thread
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(historyAdapter.getItemValue(position, 2))));
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item's order selects the action, and its item id carries the adapter position of
    // the row. Orders 0, 1 and 2 are passed unchanged to startManualUpdateWithImage, together with
    // the image URL at index 5.
    switch (item.getOrder()) {
      case 1:
      case 2:
      case 0:
        UpdateScheduler.startManualUpdateWithImage("history", historyAdapter.getItemValue(item.getItemId(), 5), item.getOrder(), this);
        ToastHelper.showSnackbar(this, App.getStr(R.string.notifTitle_apply_manual), 1500);
        break;
      case 3: {
        // Order 3 downloads the image; indexes 0, 2 and 5 give the subreddit, thread link and
        // image URL.
        String subreddit = historyAdapter.getItemValue(item.getItemId(), 0);
        String redditThread = historyAdapter.getItemValue(item.getItemId(), 2);
        String imageURL = historyAdapter.getItemValue(item.getItemId(), 5);
        String from = "history";

        // Check for storage permission
        if (!requestStoragePermission(this, 100)) {
          // Permission is missing
          SharedPrefs.setString("dl_cache_sub", subreddit);
          // The three values are kept in preferences because the answer to the permission request
          // arrives later in a separate callback. That callback reads them back under these keys
          // for request code 100.
          SharedPrefs.setString("dl_cache_url", redditThread);
          SharedPrefs.setString("dl_cache_img", imageURL);
        } else {
          // Permission exists
          ImageDownloadTask dl = new ImageDownloadTask(subreddit, redditThread, from, this);
          dl.execute(imageURL);
          // Only downloads started here are logged; a download resumed after the permission is
          // granted is not.
          Bundle keyparams = new Bundle();
          keyparams.putString(FirebaseAnalytics.Param.ITEM_ID, "DownloadTask (History)");
          keyparams.putString(FirebaseAnalytics.Param.ITEM_NAME, "dl_img_ct");
          keyparams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dl_img");
          App.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, keyparams);
        }
      }
    }
    // Always reports the item as handled. Orders other than 0 to 3 match no case and do nothing.
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so it applies to the window.
    setTheme(R.style.AppTheme_Fragment);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history);

    AdView mAdView = findViewById(R.id.adView);
    LinearLayout hintBox = findViewById(R.id.hintBox);
    ImageButton closeHint = findViewById(R.id.closeHint);

    // Ad-free users get no ad request and the banner takes no space.
    if (App.isAdFree()) {
      mAdView.setVisibility(View.GONE);
    } else {
      mAdView.loadAd(new AdRequest.Builder().build());
      mAdView.setVisibility(View.VISIBLE);
    }

    // The list is reloaded from the "storage" key each time the activity is created.
    history = loadHistory("storage", this);
    historyAdapter = new HistoryAdapter(this, history);
    RecyclerView historyList = findViewById(R.id.history_list);
    emptyView = findViewById(R.id.empty_view);
    historyList.setNestedScrollingEnabled(false);
    registerForContextMenu(historyList);

    // Only one of the list and the empty view is visible, depending on whether any entry was
    // loaded.
    if (history.isEmpty()) {
      historyList.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      historyList.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
    // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
    historyList.setHasFixedSize(true);
    // Reverse layout is on (third argument true), so the last entry of the stored list comes
    // first, at the top.
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
    mLayoutManager.setStackFromEnd(true);
    historyList.setLayoutManager(mLayoutManager);

    // The click listener is set before the adapter is attached, so taps work from the first bind.
    historyAdapter.setItemClickListener(this);

    historyList.setAdapter(historyAdapter);

    supportInvalidateOptionsMenu();

    // Hide the hint if it was dismissed before
    if (SharedPrefs.hasKey("show_history_hint") && (!SharedPrefs.getBoolean("show_history_hint"))) {
      hintBox.setVisibility(View.GONE);
    } else {
      closeHint.setOnClickListener(view -> {
        hintBox.setVisibility(View.GONE);
        SharedPrefs.setBoolean("show_history_hint", false);
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_history_activity, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.menu_history_clear:
        AlertDialog.Builder clearHistory = new AlertDialog.Builder(this);
        clearHistory.setMessage(App.getStr(R.string.clearHistoryConfirm));
        clearHistory.setNegativeButton(App.getStr(R.string.cancel), (dialog, which) -> dialog.dismiss());
        clearHistory.setPositiveButton(App.getStr(R.string.clear), (dialog, which) -> {
          Bundle bundle = new Bundle();
          // clearHistory returning false is treated as the history already being empty. On
          // success, the static list is emptied in place, the adapter is told to redraw, and the
          // empty view is shown. The analytics event records which of the two cases happened.
          if (SharedPrefs.clearHistory(this)) {
            history.clear();
            historyAdapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
            // Show success message
            ToastHelper.showSnackbar(this, App.getStr(R.string.historyCleared), 1500);
            bundle.putBoolean("had_contents_before", true);
          } else {
            // Show error message
            ToastHelper.showSnackbar(this, App.getStr(R.string.historyAlreadyEmpty), 1500);
            bundle.putBoolean("had_contents_before", false);
          }
          App.analytics.logEvent("cleared_history", bundle);
          dialog.dismiss();
        });
        clearHistory.show();
        // break lets the call reach super.onOptionsItemSelected after the dialog is shown, unlike
        // home, which returns directly.
        break;
      case android.R.id.home:
        finish();
        return true;
      case R.id.menu_history_downloads:
        // Opening the folder may only start a permission request; in that case it is retried with
        // code 101 when the answer arrives.
        openDownloadsFolder(this);
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the second result is checked; for codes 100 and 101 that is write permission, the one
    // that requestStoragePermission checks.
    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
      // Each code resumes the action that asked for permission. 100 reruns the parked download
      // from the dl_cache_* keys. 101 calls openDownloadsFolder again, which now passes its
      // permission check.
      switch (requestCode) {
        case 100:
          // Permission was granted; download the image
          ImageDownloadTask dl = new ImageDownloadTask(SharedPrefs.getString("dl_cache_sub"), SharedPrefs.getString("dl_cache_url"), "history", this);
          dl.execute(SharedPrefs.getString("dl_cache_img"));
          break;
        case 101:
          // Permission was granted, open the file browser
          openDownloadsFolder(this);
      }
    } else {
      // Permission denied
      ToastHelper.showSnackbar(this, "Permission denied, unable to perform task.", 1500);
    }
  }
}
