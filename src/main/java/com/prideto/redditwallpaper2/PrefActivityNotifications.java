package com.prideto.redditwallpaper2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

public class PrefActivityNotifications extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and fragment views are created with
        // it.
        super.setTheme(R.style.AppTheme_Fragment);
        super.onCreate(savedInstanceState);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new NotificationsFragment());
        transaction.commit();

        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NotificationsFragment extends PreferenceFragmentCompat implements PreferenceManager.OnPreferenceTreeClickListener {

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Disable nested scrolling and pad the bottom of the list
            RecyclerView rv = getListView();
            rv.setNestedScrollingEnabled(false);
            // Padding is in pixels, not dp, so the visible gap varies with screen density.
            rv.setPadding(0, 0, 0, 96);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the notifications preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_notifications, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Remove the ad preference if the user is ad-free
            if (App.isAdFree()) getPreferenceScreen().removePreference(findPreference("adPref4"));
        }

        @Override
        public void onDestroy() {
            // Reset the ad if necessary
            if (!App.isAdFree()) ((AdPref) findPreference("adPref4")).resetAd();

            super.onDestroy();
        }

        void showSnackbar(View rootView, String message, int length) {
            // length goes straight to Snackbar, which treats a positive value as milliseconds,
            // e.g. 650.
            Snackbar.make(rootView, message, length).show();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // If the selected preference is the "Notification settings" entry
            if (preference.getKey().equals("sys_notif_menu")) {
                Intent intent;
                // If API Level is 26 or higher, open the system notification settings menu for the app
                if (App.sdkVersion >= Build.VERSION_CODES.O) {
                    // From API 26 the app's own notification page can be opened directly; older
                    // versions only reach the app details page.
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                } else {
                    // Otherwise only go as far as the "App Info" menu
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getContext().getPackageName()));
                }
                // Some devices have no activity for these actions; the exception is caught and
                // shown as a message instead of ending the app.
                try { // Attempt to start the activity
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // Show a SnackBar message if no settings activity is found
                    showSnackbar(getView(), App.getStr(R.string.msg_sysPkgNFE), 650);
                }
            }
            // Returns true for every preference, so every click is treated as handled here.
            return true;
        }
    }
}
