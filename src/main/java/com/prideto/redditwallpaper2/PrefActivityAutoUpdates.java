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
    String stringValue = value.toString();

    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      int prefIndex = listPreference.findIndexOfValue(stringValue);
      switch (preference.w()) {
        case "network_pref":
          preference.J0(prefIndex >= 0 ? listPreference.a1()[prefIndex] : null);
          break;
        case "battery_saver":
          preference.J0(prefIndex > 0 ? "< " + listPreference.a1()[prefIndex] : App.getString(R.string.settingStateOff));
          break;
      }
    } else
      preference.J0(stringValue);
    // Returning true lets the new value be stored.
    return true;
  };

  private static void bindSummaryUpdater(Preference preference) {
    preference.setOnPreferenceChangeListener(summaryUpdater);

    // Runs the listener once with the stored value so the text matches before any change. "def" is
    // the fallback for an unset key and matches no list entry.
    summaryUpdater.onPreferenceChange(preference,
      PreferenceManager.getDefaultSharedPreferences(preference.p()).getString(preference.w(), "def"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.AppTheme_Fragment);
    super.onCreate(savedInstanceState);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.n(android.R.id.content, new AutoUpdatesFragment());
    transaction.g();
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
    private Preference countdownPref;
    private Preference customTimePref;

    /**
     * Only next_upd changes trigger a refresh; the listener is registered in B0 and removed in w0.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = (sharedPreferences, key) -> {
      switch (key) {
        case "next_upd":
          Log.d("RWC-PrefActvAutoUpd", "OnSharedPrefChanged from: " + key);
          refreshCountdown();
          break;
      }
    };

    private void refreshCountdown() {
      // Needs next_upd to be present and non-empty and updates to be on. The first branch also
      // writes the interval text, e.g. "Every 6 hours" from value 6 and unit HOURS.
      if (AppPrefs.hasKey("next_upd") && !AppPrefs.getString("next_upd").isEmpty() && AppPrefs.getBoolean("update_toggle")) {
        getPreferenceScreen().U0(countdownPref);
        countdownPref.J0(App.getString(R.string.updateCountdown) + AppPrefs.getString("next_upd"));
        customTimePref.J0("Every " + AppPrefs.getUpdateFreqValue() + " " + AppPrefs.getUpdateFreqUnit().toString().toLowerCase());
      } else {
        getPreferenceScreen().c1(countdownPref);
      }
    }

    @Override
    public void B0() {
      super.B0();
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
      super.onViewCreated(view, bundle);
      // set padding for Recyclerview
      RecyclerView listView = getListView();
      listView.setNestedScrollingEnabled(false);
      listView.setPadding(0, 0, 0, 128);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.pref_auto_updates, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
      String key = preference.w();
      // custom_time opens ScheduleDialog with this fragment as target; a null fragment shows
      // nothing. Every other dialog pref uses the default handling.
      if (key.equals("custom_time")) {
        ScheduleDialog fragment = ScheduleDialog.newInstance(key);
        if (fragment != null) {
          fragment.setTargetFragment(this, 0);
          fragment.show(F(), key);
        }
      } else {
        super.onDisplayPreferenceDialog(preference);
      }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
      Intent i;
      int upd_freq_value;
      switch (preference.w()) {
        case "update_toggle":
          Context c = t();
          // By the time a tree click arrives, the switch has already stored its new value, so the
          // properties and the branch below follow the new state.
          App.analytics.setUserProperty("update_toggle", AppPrefs.getBoolean("update_toggle") + "");
          App.analytics.setUserProperty("update_schedule", AppPrefs.getUpdateFreqValue() + " " + AppPrefs.getUpdateFreqUnit().name());
          if (AppPrefs.getBoolean("update_toggle")) {
            UpdateScheduler.schedulePeriodicUpdate(c);
          } else {
            UpdateScheduler.cancelUpdates(c);
          }
          refreshCountdown();
          return true;
        case "restart_bg":
          upd_freq_value = AppPrefs.getUpdateFreqValue();
          Bundle e = new Bundle();
          e.putString("device_mfc", Build.MANUFACTURER + " " + Build.MODEL);
          App.analytics.logEvent("tap_restart_bg_service", e);
          // A frequency of 0 or less means there is no schedule to restart; only the message is
          // shown.
          if (upd_freq_value > 0) {
            UpdateScheduler.schedulePeriodicUpdate(t());
            refreshCountdown();
            ToastHelper.showSnackbar(l(), App.getString(R.string.restartCountdown) + AppPrefs.getString("next_upd"), 1500);
          } else {
            ToastHelper.showSnackbar(l(), App.getString(R.string.serviceNotRunning), 1500);
          }
          return true;
        case "sys_notif_menu":
          final int SDK_INT = App.sdkVersion;
          PowerManager pm = (PowerManager) l().getSystemService(Context.POWER_SERVICE);
          // Battery optimisation exemption exists from API 23; below that, only a message is
          // shown.
          if (SDK_INT >= 23) {
            if (pm != null && !pm.isIgnoringBatteryOptimizations(l().getPackageName())) {
              Toast.makeText(t().getApplicationContext(), App.getString(R.string.batteryInstructions), Toast.LENGTH_LONG).show();
              i = new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
              startActivity(i);
            } else {
              ToastHelper.showSnackbar(l(), App.getString(R.string.batteryAlreadyExcl), 1500);
            }
          } else {
            ToastHelper.showSnackbar(l(), App.getString(R.string.batteryLowSdk), 1500);
          }
          return true;
        default:
          return super.onPreferenceTreeClick(preference);
      }
    }

    @Override
    public void g0(Bundle savedInstanceState) {
      super.g0(savedInstanceState);

      countdownPref = findPreference("next_upd_timer");
      customTimePref = findPreference("custom_time");
      Preference netPref = findPreference("network_pref");
      Preference batSaverPref = findPreference("battery_saver");

      bindSummaryUpdater(netPref);
      bindSummaryUpdater(batSaverPref);

      // Set default value to every 6 hours if both IntervalPrefs' keys are missing
      if (!AppPrefs.hasKey("upd_freq_value") && !AppPrefs.hasKey("upd_freq_unit")) {
        AppPrefs.setUpdateFreq2(6, TimeUnit.HOURS);
      }

      if (App.isAdFree()) {
        // Disable and hide AdPref
        getPreferenceScreen().c1(findPreference("adPref5"));
      }
      refreshCountdown();
    }

    @Override
    public void l0() {
      if (!App.isAdFree()) {
        AdPref ad = findPreference("adPref5");
        ad.resetAd();
      }
      super.l0();
    }

    @Override
    public void w0() {
      super.w0();
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }
  }
}
