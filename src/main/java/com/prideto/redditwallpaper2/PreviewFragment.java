/*
 * Shows the device's current home and lock wallpaper in a preview screen, along with the subreddit
 * of the latest history entry. onCreateView inflates the layout and lets ButterKnife fill the view
 * fields. onViewStateRestored then calls updatePreviews, which reads the wp_type and useAlt
 * settings, fetches wallpaper files from WallpaperManager and decodes them into the image views.
 * The toolbar home item pops the parent fragment back stack when it has entries.
 */
package com.prideto.redditwallpaper2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

public class PreviewFragment extends Fragment {

    @BindView(R.id.origin_sub)
    TextView originSub;
    @BindView(R.id.preview_home)
    ImageView previewHome;
    @BindView(R.id.preview_lock)
    ImageView previewLock;
    @BindView(R.id.screens_which)
    TextView screensWhich;

    /*
     * Show the user's current wallpaper in the preview image views.
     * */
    @TargetApi(Build.VERSION_CODES.N)
    private void updatePreviews() {
        Bitmap lockBitmap = null;
        Bitmap homeBitmap = null;
        ParcelFileDescriptor parcel = null;
        ParcelFileDescriptor parcelHome;

        // getWallpaperFile needs API N, hence the TargetApi; from N on, a missing storage read
        // permission returns early and leaves the previews untouched, and below N so does every
        // call.
        WallpaperManager wpMan = WallpaperManager.getInstance(getContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else {
            prepareFastDrawable(wpMan);
            return;
        }

        // useAlt overrides the stored wp_type and forces the both-screens branch, case 3.
        boolean useAlt = SharedPrefs.getBoolean("useAlt");
        int currentScreens = SharedPrefs.getInt("wp_type");

        if (useAlt) {
            currentScreens = 3;
        }

        // Cases 0 and 1 only fetch a file into parcel, which is decoded after the switch; cases 2
        // and 3 also decode the home and lock files into separate bitmaps. A wp_type value not
        // listed here leaves parcel null, so no image view changes.
        switch (currentScreens) {
            case 0: // Homescreen
                parcel = wpMan.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                break;
            case 1: // Lockscreen
                parcel = wpMan.getWallpaperFile(WallpaperManager.FLAG_LOCK);
                break;
            case 2: // Both
                if (wpMan.getWallpaperFile(WallpaperManager.FLAG_LOCK) == null) {
                    wpMan.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                }

                parcelHome = wpMan.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                if (parcelHome != null) {
                    homeBitmap = BitmapFactory.decodeFileDescriptor(parcelHome.getFileDescriptor());
                }
                parcel = wpMan.getWallpaperFile(WallpaperManager.FLAG_LOCK);
                if (parcel != null) {
                    lockBitmap = BitmapFactory.decodeFileDescriptor(parcel.getFileDescriptor());
                }

                break;
            case 3: // Alt
                parcelHome = wpMan.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
                if (parcelHome != null) {
                    homeBitmap = BitmapFactory.decodeFileDescriptor(parcelHome.getFileDescriptor());
                }
                parcel = wpMan.getWallpaperFile(WallpaperManager.FLAG_LOCK);
                if (parcel != null) {
                    lockBitmap = BitmapFactory.decodeFileDescriptor(parcel.getFileDescriptor());
                }

                break;
        }

        // For any value but 3, only previewHome is filled, from the single fetched file. For 3,
        // both images are set, previewLock is made visible and the label joins the two screen
        // names with " & ". A null bitmap clears that image.
        if (parcel != null && currentScreens != 3) {
            Bitmap home = BitmapFactory.decodeFileDescriptor(parcel.getFileDescriptor());
            previewHome.setImageBitmap(home);
        } else if (currentScreens == 3) {
            previewHome.setImageBitmap(homeBitmap);
            previewLock.setVisibility(View.VISIBLE);
            previewLock.setImageBitmap(lockBitmap);
            String screensLabel = App.getStr(R.string.homescreen) + " & " + App.getStr(R.string.lockscreen);
            screensWhich.setText(screensLabel);
        }

        // History entries are string arrays, and the last one in the list is taken as the newest;
        // its first element becomes the origin text. An empty history leaves the text as it was.
        if (SharedPrefs.getBoolean("use_history")) {
            ArrayList<String[]> allHistoryDetails = SharedPrefs.getHistory("storage");
            if (!allHistoryDetails.isEmpty()) {
                String[] latest = allHistoryDetails.get(allHistoryDetails.size() - 1);
                originSub.setText(latest[0]);
            }
        }
    }

    private void prepareFastDrawable(WallpaperManager wallpaperManager) {
        wallpaperManager.getFastDrawable();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // This runs after onCreateView, so the ButterKnife fields are already bound when
        // updatePreviews uses them, and the previews refresh each time the view state is restored.
        updatePreviews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_preview, container, false);
        // Binding goes through PreviewFragment_ViewBinding, which fails if any of the four views
        // is missing from activity_preview.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item is always reported handled, whether or not popBackStack() is called.
                if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                    return true;
                } else {
                    getParentFragmentManager().popBackStack();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
