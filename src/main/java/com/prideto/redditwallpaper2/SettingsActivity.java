/*
 * The launcher activity shows a preference list. Tapping the subreddit row opens PrefActivitySetup
 * for a result, and when that returns OK the stored subreddit summary is recomputed and shown
 * again. Tapping the preview row pushes a PreviewFragment onto the back stack. A back-stack
 * listener shows Up only while something is pushed.
 */
package com.prideto.redditwallpaper2;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The launcher screen: a row for each of the app's screens.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_Fragment);
        super.onCreate(savedInstanceState);
        // The fragment is added only on the first creation; after a recreation the fragment
        // manager restores the existing one, and replacing it here would throw that one away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
        // Up shows while the preview is pushed; PreviewFragment pops it.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> getSupportActionBar()
                .setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0));
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_settings, rootKey);
            // The summary is the stored "subSummary" string, which is "" when nothing has been
            // saved.
            findPreference("subreddits").setSummary(SharedPrefs.getString("subSummary"));
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            switch (preference.getKey()) {
                case "subreddits":
                    // The request code 1 is never checked; onActivityResult looks only at the
                    // result code.
                    startActivityForResult(new Intent(getContext(), PrefActivitySetup.class), 1);
                    return true;
                case "preview":
                    PreviewFragment preview = new PreviewFragment();
                    // This is set before the commit so the preview's menu items join the action
                    // bar.
                    preview.setHasOptionsMenu(true);
                    getParentFragmentManager().beginTransaction()
                            .replace(android.R.id.content, preview).addToBackStack(null).commit();
                    return true;
                default:
                    return super.onPreferenceTreeClick(preference);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                // The stored summary is rebuilt first and then read back; reading it before the
                // update would show the old subreddits.
                URLHelper.updateSubSummary();
                findPreference("subreddits").setSummary(SharedPrefs.getString("subSummary"));
            }
        }
    }
}
