package com.prideto.redditwallpaper2;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

public class PrefActivityEffects extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and fragment views are created with
        // it.
        setTheme(R.style.AppTheme_Fragment);
        super.onCreate(savedInstanceState);

        // Show fragment
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, new EffectsFragment());
		transaction.commit();
	}

    /**
     * Finish the activity immediately if home button is pressed from the action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class EffectsFragment extends PreferenceFragmentCompat {

        /**
         * Checks if a preference entry's value has been modified from the user's changes. If so,
         * update the UI and the app's preferences.
         */
        static Preference.OnPreferenceChangeListener preferenceListener = (preference, value) -> {
            // Every bound preference passes through here, on user edits and once at bind time with
            // the stored value, which is "" when nothing is stored.
            String stringValue = value.toString();    // Get the new string value
            // Handle differently based on EditText vs List type
            if (preference instanceof EditTextPreference) {
                // Handle minimum score preference
                if (preference.getKey().equals("min_score")) {
                    // If empty or not numeric, set it to a useful string value, a recommended minimum score value
                    if (stringValue.isEmpty() || !stringValue.matches(".*\\d+.*")) {
                        ((EditTextPreference) preference).setText("5");
                        // Reached only for empty text or text without any digit; input such as
                        // "a5" passes the check above and is kept as typed.
                        SharedPrefs.setString("min_score", "5");
                        stringValue = "5";
                    }
                    // Update summary
                    preference.setSummary(stringValue + " upvotes");
                    // min_score returns here, so it skips the 0–100 clamp below and has no upper
                    // limit. After the fallback it returns false, so the typed text is not stored
                    // over the "5".
                    return stringValue.equals(value.toString());
                }
                try { // Parse input to integer and clamp it to 0-100
                    // Examples: "-3" becomes "0", "250" becomes "100", and "abc" or "" becomes
                    // "50"; in-range text is kept as typed.
                    int temp = Integer.parseInt(stringValue);
                    if (temp < 0) stringValue = "0";
                    else if (temp > 100) stringValue = "100";
                } catch (NumberFormatException ignored) {
                    stringValue = "50";                 // Default to 50 on error
                }
                // Set the summary to the new value and update the Edit box text as well as save to SharedPrefs
                ((EditTextPreference) preference).setText(stringValue);
                // Saved under the preference's own key, so the clamped value replaces whatever was
                // typed.
                SharedPrefs.setString(preference.getKey(), stringValue);
                preference.setSummary(stringValue + "%");
                return false;
            // Update summary if the preference is a ListPreference
            } else if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in the preference's 'entries' list
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // A stored value not among the list's values gives index -1 and clears the summary
                // instead of indexing out of range.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            }
            // Returning true lets every change be kept.
            return true;
        };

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
            // Load the effects preferences from an XML resource
            setPreferencesFromResource(R.xml.pref_imagefx, rootKey);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Bind the preferences summaries to their values
            bindPreference(findPreference("fx_opacity"));
            bindPreference(findPreference("fx_blur"));
            bindPreference(findPreference("min_score"));
            bindPreference(findPreference("effects_which"));

            // Remove the ad preference if the user is ad-free
            if (App.isAdFree()) getPreferenceScreen().removePreference(findPreference("adPref3"));

            // Remove the effects_which preference on devices older than Nougat
            if (App.sdkVersion < Build.VERSION_CODES.N) {
                // Removed only after binding, so the listener has already run once for it.
                getPreferenceScreen().removePreference(findPreference("effects_which"));
            }
        }

        /**
         * Bind helper that binds a preference's summary to its value: sets the change listener
         * and triggers it immediately with the stored value.
         */
        private static void bindPreference(Preference preference) {
            // Set preference listener
            preference.setOnPreferenceChangeListener(preferenceListener);
            // Trigger listener immediately with current value, which retrieves the set summary and applies it
            preferenceListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }

        @Override
        public void onDestroy() {
            // Reset the ad if necessary
            if (!App.isAdFree()) ((AdPref) findPreference("adPref3")).resetAd();
            super.onDestroy();
        }
    }
}
