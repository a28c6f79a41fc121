/*
 * Downloads one image URL in the background, saves it as a JPEG in a RedditWallpapers folder on
 * external storage, and reports the outcome with a snackbar. onPreExecute checks the write-storage
 * permission first; if it is denied, it requests it and cancels the task. doInBackground fetches
 * the bitmap synchronously through GlideApp with caching turned off, then saveBitmap writes the
 * file and asks the media scanner to index it. onPostExecute shows a failure snackbar, or a
 * success snackbar with an action that opens the downloads folder. The activity is held only
 * through a weak reference, so doInBackground and onPostExecute stop early once it is gone.
 */
package com.prideto.redditwallpaper2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

/**
 * The image URL is the single execute() argument. The result is true only when the bitmap was
 * fetched and also written to disk.
 */
public class DownloadTask extends AsyncTask<String, Void, Boolean> {
    private final String postId;
    private final String subreddit;
    /**
     * Weak so that a task outliving its activity does not keep that activity in memory; get()
     * returns null once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Strips the three-character prefix from the subreddit name passed to it, so only the name remains.
     * Additionally, takes only the last 6 characters of the post ID passed to it.
     * Finally, keeps a weak reference to the given activity.
     * @param theSubreddit subreddit name (with a three-character prefix)
     * @param thePostId ID of a Reddit post
     * @param callerId unused
     * @param activityRef calling activity
     */
    DownloadTask(String theSubreddit, String thePostId, String callerId,
                 Activity activityRef) {
        this.activityRef = new WeakReference<>(activityRef);
        // For example, "/r/EarthPorn" becomes "EarthPorn" and "t3_abc123" becomes "abc123". A
        // subreddit shorter than three characters or an ID shorter than six throws
        // StringIndexOutOfBoundsException here.
        this.subreddit = theSubreddit.substring(3);
        this.postId = thePostId.substring(thePostId.length() - 6);
    }

    private Boolean saveBitmap(Bitmap bmp, Context context) {
        // With the values above, the file is EarthPorn_abc123.jpg, so saving the same post again
        // overwrites the earlier file.
        final String fileName = subreddit + "_" + postId + ".jpg";
        File folder = new File(Environment.getExternalStorageDirectory() + "/RedditWallpapers");
        boolean success = true;
        if (!folder.exists()) {
            // If the folder cannot be created, nothing is written and false is returned.
            success = folder.mkdirs();
        }
        if (success) {
            File file = new File(folder, fileName);
            String outputFile = file.getAbsolutePath();
            try {
                OutputStream outs = new FileOutputStream(file);
                // Quality 100 keeps the most detail JPEG allows; the saved file is JPEG whatever
                // format the source image had.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outs);
                outs.close();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                // On any write failure the media scan is skipped and the caller gets false.
                return false;
            }
            // Runs only after the stream is closed, so the scanner sees the complete file.
            scanMediaFile(outputFile, context);
        }
        return success;
    }

    /**
     * The lengths passed in this class are milliseconds. The Open action is added only when
     * displayActions is true.
     */
    private void showSnackbar(View contextView, String textToShow, int length,
                              boolean displayActions) {
        Snackbar snackbar = Snackbar.make(contextView, textToShow, length);

        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(Color.parseColor("#FFCCE4FA"));
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#212121"));
        if (displayActions) {
            snackbar.setAction(App.getStr(R.string.action_Open), view ->
                    onOpenDownloadsClick(snackbar, view));
            snackbar.setActionTextColor(ResourcesCompat.getColor(
                    activityRef.get().getResources(),
                    R.color.colorAccent, null));
        }
        snackbar.show();
    }

    private void scanMediaFile(String path, Context scannerContext) {
        // Trigger the Media Scanner to add the new image file to the gallery - otherwise this
        // image won't appear there.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(path));
        mediaScanIntent.setData(contentUri);
        scannerContext.sendBroadcast(mediaScanIntent);
    }

    public void onOpenDownloadsClick(final Snackbar snackbar, View v) {
        // Casts to AppCompatActivity, so the task must have been created with one.
        HistoryActivity.openDownloadsFolder((AppCompatActivity) activityRef.get());
        snackbar.dismiss();
    }

    @Override
    protected Boolean doInBackground(String... imgUrl) {
        Context context = activityRef.get();
        // Without an activity there is no Context for Glide, so the task reports failure.
        if (context == null) return false;
        Bitmap bitmap;
        Boolean isSuccess = false;
        final String imageUrl = imgUrl[0];

        // Sends a fixed User-Agent header with the image request.
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("User-Agent", "android:com.example.redditwallpaper2:v3.10 (by /u/example_user)")
                .build();
        GlideUrl glideUrl = new GlideUrl(imageUrl, headers);

        // download and prepare bitmap
        try {
            // submit().get() blocks this background thread until Glide delivers the full-size
            // bitmap. Both caches are bypassed, so the image is fetched from its source every
            // time.
            bitmap = GlideApp.with(context)
                    .asBitmap()
                    .load(glideUrl)
                    .apply((new RequestOptions()).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .submit()
                    .get();
            isSuccess = saveBitmap(bitmap, context);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On either failure, the disk cache is cleared and the error and URL are logged to
            // Crashlytics; isSuccess stays false.
            Glide.get(context).clearDiskCache();
            Crashlytics.log(Log.ERROR, "RWC-" + SettingsActivity.class.getSimpleName(),
                    "Interrupt, imgUrl = " + imgUrl[0]);
            Crashlytics.logException(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            Glide.get(context).clearDiskCache();
            Crashlytics.log(Log.ERROR, "RWC-" + SettingsActivity.class.getSimpleName(),
                    "Execution, imgUrl = " + imgUrl[0]);
            Crashlytics.logException(e);
        }

        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        Activity activity = activityRef.get();
        if (activity == null) return;
        // Failure shows a 2000 ms message with no action; success shows a 5000 ms message with the
        // Open action.
        if (!result || isCancelled()) {
            showSnackbar(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                    App.getStr(R.string.msg_download_failed), 2000, false);
        } else {
            showSnackbar(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                    App.getStr(R.string.msg_download_done), 5000, true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When write access is denied, the task requests it with request code 19999 and cancels
        // itself. An AsyncTask cannot run twice, so a new task is needed after the user grants it.
        if (ContextCompat.checkSelfPermission(activityRef.get().getApplicationContext(),
                PERMISSIONS_STORAGE[0]) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activityRef.get(), PERMISSIONS_STORAGE,
                    19999);
            this.cancel(true);
            return;
        }
        // Reached only when the permission is already held.
        showSnackbar(activityRef.get().getWindow().getDecorView()
                .findViewById(android.R.id.content),
                "Downloading image...", 5000, false);
    }
}
