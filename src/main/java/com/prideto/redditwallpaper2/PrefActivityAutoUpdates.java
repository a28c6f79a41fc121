/*
 * A settings screen for automatic updates that hosts a preference fragment built from
 * pref_auto_updates. The fragment keeps the network and battery-saver summaries in step with their
 * values. It shows a countdown row only while updates are on and next_upd is set, and refreshes it
 * when next_upd changes while resumed. Tapping the toggle schedules or cancels the periodic work,
 * and the restart row reschedules it. The battery row opens the system list of battery
 * optimization exemptions. custom_time opens a ScheduleDialog instead of the default dialog.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

public class PrefActivityAutoUpdates extends AppCompatActivity {
  // Update Preference summary to show the currently selected value

  static Preference.OnPreferenceChangeListener summaryUpdater = (preference, value) -> {
    // For network_pref the summary is the chosen entry, or no summary when the value is unknown.
    // For battery_saver, any index above 0 shows "< " plus the entry, so index 2 gives "< " +
    // entries[2]; index 0 or an unknown value shows the off string. Other list keys keep their
    // summary, and preferences that are not lists show the raw value.
    String stringValue = value.toString();

    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      int prefIndex = listPreference.findIndexOfValue(stringValue);
      switch (preference.getKey()) {
        case "network_pref":
          preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
          break;
        case "battery_saver":
          preference.setSummary(prefIndex > 0 ? "< " + listPreference.getEntries()[prefIndex] : App.getStr(R.string.settingStateOff));
          break;
      }
    } else
      preference.setSummary(stringValue);
    // Returning true lets the new value be saved.
    return true;
  };

  private static void bindSummaryUpdater(Preference preference) {
    preference.setOnPreferenceChangeListener(summaryUpdater);

    // Runs the listener once with the stored value, so the summary is right on first display. A
    // missing key passes "def", which matches no entry, so network_pref shows nothing and
    // battery_saver shows off.
    summaryUpdater.onPreferenceChange(preference,
      PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "def"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.AppTheme_Fragment);
    super.onCreate(savedInstanceState);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // The fragment fills the activity's content area, so there is no separate layout.
    transaction.replace(android.R.id.content, new AutoUpdatesFragment());
    transaction.commit();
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

  public static class AutoUpdatesFragment extends PreferenceFragmentCompat implements PreferenceManager.OnDisplayPreferenceDialogListener {
    /**
     * Looked up in onActivityCreated. The countdown row is added to or removed from the screen by
     * refreshCountdown.
     */
    private Preference countdownPref;
    private Preference customTimePref;

    /**
     * Only next_upd changes trigger a refresh; the listener is registered in onResume and removed in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = (sharedPreferences, key) -> {
      // Other keys fall through with no action.
      switch (key) {
        case "next_upd":
          Log.d("RWC-PrefActvAutoUpd", "OnSharedPrefChanged from: " + key);
          refreshCountdown();
          break;
      }
    };

    private void refreshCountdown() {
      // The row is shown only when next_upd exists and is non-empty and update_toggle is on. The
      // custom time summary is rewritten only then; for example, 6 with TimeUnit.HOURS reads
      // "Every 6 hours". Otherwise the row is removed and the summary keeps its last text.
      if (SharedPrefs.hasKey("next_upd") && !SharedPrefs.getString("next_upd").isEmpty() && SharedPrefs.getBoolean("update_toggle")) {
        getPreferenceScreen().addPreference(countdownPref);
        countdownPref.setSummary(App.getStr(R.string.updateCountdown) + SharedPrefs.getString("next_upd"));
        customTimePref.setSummary("Every " + SharedPrefs.getUpdateFreqValue() + " " + SharedPrefs.getUpdateFreqUnit().toString().toLowerCase());
      } else {
        getPreferenceScreen().removePreference(countdownPref);
      }
    }

    @Override
    public void onResume() {
      super.onResume();
      // Paired with the unregister in onPause, so refreshes happen only while the fragment is
      // resumed.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
      super.onViewCreated(view, bundle);
      // set padding for Recyclerview
      RecyclerView listView = getListView();
      listView.setNestedScrollingEnabled(false);
      // Bottom padding of 128 pixels keeps the last row clear of the screen edge when scrolled to
      // the end.
      listView.setPadding(0, 0, 0, 128);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.pref_auto_updates, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
      String key = preference.getKey();
      // Only custom_time gets a ScheduleDialog, shown with its key as tag and this fragment as
      // target. The null check skips showing when newInstance gives no fragment. Other keys use
      // the default dialog.
      if (key.equals("custom_time")) {
        ScheduleDialog fragment = ScheduleDialog.newInstance(key);
        if (fragment != null) {
          fragment.setTargetFragment(this, 0);
          fragment.show(getParentFragmentManager(), key);
        }
      } else {
        super.onDisplayPreferenceDialog(preference);
      }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
      Intent i;
      int upd_freq_value;
      switch (preference.getKey()) {
        // The switch has already saved its new value when this runs, so reading update_toggle
        // gives the state just chosen.
        case "update_toggle":
          Context c = getContext();
          App.analytics.setUserProperty("update_toggle", SharedPrefs.getBoolean("update_toggle") + "");
          App.analytics.setUserProperty("update_schedule", SharedPrefs.getUpdateFreqValue() + " " + SharedPrefs.getUpdateFreqUnit().name());
          if (SharedPrefs.getBoolean("update_toggle")) {
            UpdateScheduler.schedulePeriodicUpdate(c);
          } else {
            UpdateScheduler.cancelUpdates(c);
          }
          refreshCountdown();
          return true;
        case "restart_bg":
          upd_freq_value = SharedPrefs.getUpdateFreqValue();
          Bundle bundle = new Bundle();
          bundle.putString("device_mfc", Build.MANUFACTURER + " " + Build.MODEL);
          App.analytics.logEvent("tap_restart_bg_service", bundle);
          // The work is rescheduled only when the stored frequency value is positive; zero or a
          // negative value shows the not-running message.
          if (upd_freq_value > 0) {
            UpdateScheduler.schedulePeriodicUpdate(getContext());
            refreshCountdown();
            ToastHelper.showSnackbar(getActivity(), App.getStr(R.string.restartCountdown) + SharedPrefs.getString("next_upd"), 1500);
          } else {
            ToastHelper.showSnackbar(getActivity(), App.getStr(R.string.serviceNotRunning), 1500);
          }
          return true;
        case "sys_notif_menu":
          PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
          // The exemption check needs API 23 (M); below that, only a message is shown. If the app
          // is not yet exempt, the system list opens after a long toast with instructions.
          if (App.sdkVersion >= Build.VERSION_CODES.M) {
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
              Toast.makeText(getContext().getApplicationContext(), App.getStr(R.string.batteryInstructions), Toast.LENGTH_LONG).show();
              i = new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
              startActivity(i);
            } else {
              ToastHelper.showSnackbar(getActivity(), App.getStr(R.string.batteryAlreadyExcl), 1500);
            }
          } else {
            ToastHelper.showSnackbar(getActivity(), App.getStr(R.string.batteryLowSdk), 1500);
          }
          return true;
        default:
          // Preferences not handled here use the default click handling.
          return super.onPreferenceTreeClick(preference);
      }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The preferences are looked up here, after onCreatePreferences has built the screen.
      countdownPref = findPreference("next_upd_timer");
      customTimePref = findPreference("custom_time");
      Preference netPref = findPreference("network_pref");
      Preference batSaverPref = findPreference("battery_saver");

      bindSummaryUpdater(netPref);
      bindSummaryUpdater(batSaverPref);

      // Set default value to every 6 hours if both IntervalPrefs' keys are missing
      if (!SharedPrefs.hasKey("upd_freq_value") && !SharedPrefs.hasKey("upd_freq_unit")) {
        SharedPrefs.setUpdateFreq(6, TimeUnit.HOURS);
      }

      if (App.isAdFree()) {
        // Disable and hide AdPref
        getPreferenceScreen().removePreference(findPreference("adPref5"));
      }
      refreshCountdown();
    }

    @Override
    public void onDestroy() {
      if (!App.isAdFree()) {
        // findPreference would find nothing for ad-free users, because the preference was removed
        // in onActivityCreated.
        AdPref ad = findPreference("adPref5");
        ad.resetAd();
      }
      super.onDestroy();
    }

    @Override
    public void onPause() {
      super.onPause();
      // Unregistering stops countdown refreshes while the fragment is not visible.
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }
  }
}
