/*
 * Downloads one image through Glide on a background thread and saves it as a JPEG in a
 * RedditWallpapers folder under the shared Pictures directory, reporting progress with snackbars.
 * onPreExecute shows a progress message. doInBackground loads the bitmap from the first URL passed
 * to execute and hands it to saveBitmap, and onPostExecute shows a done or failed message based on
 * the Boolean result. The activity is held only through a weak reference, which doInBackground and
 * onPostExecute read again and check for null. The file name is fixed in the constructor from the
 * two identifier strings.
 */
package com.prideto.redditwallpaper2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Used both as the MediaStore relative path segment and as the folder name on older versions.
     */
    private final static String WP_FOLDER_NAME = "RedditWallpapers";

    private final String fileNamePrefix;  // subname prefix
    private final String fileNameSuffix;  // wallpaper id suffix

    /**
     * Weak so that the running task does not keep the activity from being collected; get() returns
     * null once the activity has been collected.
     */
    private WeakReference<AppCompatActivity> activityRef;  // Context reference

    ImageDownloadTask(String currSrPrefix, String currWpId, String source, AppCompatActivity context) {
        activityRef = new WeakReference<>(context);

        // Drops the first three characters and keeps the rest, e.g. "/r/earth" becomes "earth". A
        // string shorter than three characters throws StringIndexOutOfBoundsException.
        fileNamePrefix = currSrPrefix.substring(3);
        // Keeps the last six characters, e.g. "abc123xyz" gives "123xyz". An id shorter than six
        // characters throws StringIndexOutOfBoundsException.
        fileNameSuffix = currWpId.substring(currWpId.length() - 6);
    }

    /**
     * When withOpenAction is true an Open action for the downloads folder is added; onPostExecute
     * passes true only on success.
     */
    private void showSnackbar(View v, String msg, int duration, boolean withOpenAction) {
        Snackbar snackbar = Snackbar.make(v, msg, duration);

        if (snackbar.isShown()) {
            snackbar.dismiss();
        }

        if (withOpenAction) {
            // The action view is looked up by id and given the accent color and bold type before
            // the action is set.
            TextView snackText = snackbar.getView().findViewById(R.id.snackbar_action);    //get snackbar textview
            snackText.setTextColor(v.getResources().getColor(R.color.colorAccent));
            snackText.setTypeface(null, Typeface.BOLD);
            snackbar.setAction(App.getStr(R.string.action_Open), view -> {
                snackbar.dismiss();
                // The activity is read from the weak reference when the action is clicked, not
                // when the snackbar was built.
                HistoryActivity.openDownloadsFolder(activityRef.get());
            });
        }

        snackbar.show();
    }

    // Returns whether file was successfully saved to disk
    private Boolean saveBitmap(Bitmap bitmap, Context c) throws IOException {
        // With the example values above, the name is "earth_123xyz", and the file is saved as
        // earth_123xyz.jpg.
        final String saveFileName = fileNamePrefix + "_" + fileNameSuffix;
        OutputStream output;

        // From Android 10 the image goes through MediaStore with a relative path, so no direct
        // file path or folder creation is needed; older versions write into the public Pictures
        // directory directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = c.getContentResolver();
            ContentValues contentValues = new ContentValues();

            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, saveFileName + ".jpg");
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + WP_FOLDER_NAME);

            // insert returns the Uri of the new entry, which openOutputStream then opens for
            // writing.
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            output = resolver.openOutputStream(imageUri);
        } else {
            String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + WP_FOLDER_NAME;
            File folder = new File(savePath);

            if (!folder.exists()) {
                // mkdir creates only the RedditWallpapers level. If that fails, the
                // FileOutputStream below throws FileNotFoundException, which is an IOException,
                // and the task reports failure.
                folder.mkdir();
            }

            File file = new File(savePath, saveFileName + ".jpg");  // image file

            // One name clash is resolved by adding " (1)". If that name exists too,
            // FileOutputStream truncates and replaces that file.
            if (file.exists()) {
                file = new File(savePath, saveFileName + " (1).jpg");
            }
            output = new FileOutputStream(file);
        }

        // Quality 100 is the highest JPEG setting; the stream is closed only after compress has
        // written to it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

        output.close();
        // Every failure leaves by an exception, so true is the only value this method returns.
        return true;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Without the activity there is no context for Glide, so the task ends as a failure.
        Context c = activityRef.get();
        if (c == null) return false;
        Bitmap bitmapForSave;

        try {
            // submit().get() blocks this background thread until Glide delivers the bitmap or
            // fails. DiskCacheStrategy.ALL keeps the download on disk, while skipMemoryCache(true)
            // keeps the full-size bitmap out of the memory cache.
            bitmapForSave = GlideUtils.getRequestManager(c)
                    .asBitmap()
                    .load(strings[0])
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true))
                    .submit()
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Clearing the disk cache has to happen off the main thread, which holds here in
            // doInBackground. The failed URL is then logged to Crashlytics before returning false.
            GlideUtils.getGlide(c).clearDiskCache();
            String errorMsg = "Interrupt, imgUrl = " + strings[0];
            Crashlytics.log(Log.ERROR, "RWC-SettingsActivity", errorMsg);
            Crashlytics.logException(e);
            return false;
        } catch (ExecutionException e) {
            e.printStackTrace();
            // Same handling as an interrupt; only the message prefix differs.
            GlideUtils.getGlide(c).clearDiskCache();
            String errorMsg = "Execution, imgUrl = " + strings[0];
            Crashlytics.log(Log.ERROR, "RWC-SettingsActivity", errorMsg);
            Crashlytics.logException(e);
            return false;
        }

        try {
            return saveBitmap(bitmapForSave, c);
        } catch (IOException io) {
            // Write failures, including a missing folder, end as false and are not sent to
            // Crashlytics.
            io.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Activity activity = activityRef.get();
        if (activity == null) return;
        View v = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        // Success shows for 5000 ms with an Open action; any failure shows for 2000 ms without
        // one.
        if (success && !isCancelled()) {
            showSnackbar(v, App.getStr(R.string.msg_download_done), 5000, true);
        } else {
            showSnackbar(v, App.getStr(R.string.msg_download_failed), 2000, false);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground and shows a fixed English message rather
        // than a string resource.
        View v = activityRef.get().getWindow().getDecorView().findViewById(android.R.id.content);
        showSnackbar(v, "Downloading image...", 5000, false);
    }
}
