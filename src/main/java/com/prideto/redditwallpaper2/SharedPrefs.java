/*
 * Wraps the app's default SharedPreferences in static helpers for plain values, the profile list,
 * the update interval and saved history. init must run first, since every other method reads the
 * static prefs field it sets. Profiles are stored as one Gson JSON string under "profile_list" and
 * fall back to the Profile presets when absent. History is a flat JSON array of strings, read back
 * in groups of six. Writes go through apply(), so they reach disk asynchronously while reads see
 * the new value at once.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A storage class for a persistent holder of SharedPreferences, as well as all functions
 * made to access them.
 */
public final class SharedPrefs {

    private static SharedPreferences prefs;

    static void init(@NonNull App app) {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Missing keys read as "", 0 or false in these getters.
     */
    static String getString(String pKey) {
        return prefs.getString(pKey, "");
    }

    static int getIntPref(String pKey, int defValue) {
        return prefs.getInt(pKey, defValue);
    }

    static int getInt(String pKey) {
        return prefs.getInt(pKey, 0);
    }

    static boolean getBoolean(String pKey) {
        return prefs.getBoolean(pKey, false);
    }

    static boolean hasKey(String pKey) {
        return prefs.contains(pKey);
    }

    static void setString(String pKey, String pString) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pKey, pString);
        editor.apply();
    }

    static void setInt(String pKey, int pInt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pKey, pInt);
        editor.apply();
    }

    static void setLong(String pKey, long pLong) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pKey, pLong);
        editor.apply();
    }

    static void setBoolean(String pKey, boolean pBoolean) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pKey, pBoolean);
        editor.apply();
    }

    static void addProfile(Profile profile) {
        ArrayList<Profile> list = getProfiles();
        // With no stored list, the presets are saved along with the new profile, so they remain in
        // the list.
        if (list == null || !hasKey("profile_list")) {
            list = Profile.createPresets();
        }
        list.add(profile);
        // Rewrites the whole list; a profile with an ID already present is added again without a
        // check.
        saveProfiles(list);
    }

    static void saveProfiles(ArrayList<Profile> list) {
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("profile_list", json);
        editor.apply();
    }

    static ArrayList<Profile> getProfiles() {
        Gson gson = new Gson();
        String json = prefs.getString("profile_list", "");
        Type profilesType = new TypeToken<ArrayList<Profile>>() {}.getType();
        // A missing or empty value gives the presets, built anew on each call.
        if (json.isEmpty()) {
            return Profile.createPresets();
        }
        return gson.fromJson(json, profilesType);
    }

    /**
     * The update interval's value and unit; 6 hours when nothing is stored.
     */
    static int getUpdateFreqValue() {
        return prefs.getInt("upd_freq_value", 6);
    }

    static TimeUnit getUpdateFreqUnit() {
        // An unknown stored unit name makes valueOf throw IllegalArgumentException.
        return TimeUnit.valueOf(prefs.getString("upd_freq_unit", TimeUnit.HOURS.name()));
    }

    static void setUpdateFreq(int value, TimeUnit unit) {
        prefs.edit().putInt("upd_freq_value", value).putString("upd_freq_unit", unit.name()).apply();
    }

    /**
     * Empties the "storage" history; false when it was already empty.
     */
    static boolean clearHistory(Context context) {
        // Uses getHistory, so a stored but unparseable value also counts as empty and is left in
        // place.
        if (getHistory("storage").isEmpty()) {
            return false;
        }
        prefs.edit().remove("storage").apply();
        return true;
    }

    static boolean isUpdateEnabled() {
        // update_freq is stored as a string and parsed as an integer. For example, "0" or a
        // missing key disables updates, and a non-numeric value throws NumberFormatException.
        return hasKey("update_freq") && hasKey("update_toggle") &&
                Integer.parseInt(prefs.getString("update_freq", "0")) > 0 &&
                getBoolean("update_toggle");
    }

    /**
     * Parses a JSON array stored in SharedPreferences into History entries of six strings each.
     * @param key Key to reference the specific SharedPreferences item to load.
     * @return Saved History entries from SharedPreferences
     */
    static ArrayList<String[]> getHistory(String key) {
        String theJSON = prefs.getString(key, null);
        ArrayList<String[]> theList = new ArrayList<>();
        if (theJSON != null) {
            try {
                JSONArray jsonArray = new JSONArray(theJSON);
                // Every six consecutive strings form one entry and leftover items are dropped. An
                // array of 14 gives two entries and ignores items 12 and 13.
                for (int i = 0; i < jsonArray.length() / 6; i++) {
                    String[] theEntry = new String[6];
                    for (int j = i * 6, x = 0; j < i * 6 + 6; j++, x++) {
                        theEntry[x] = jsonArray.optString(j);
                    }
                    theList.add(theEntry);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return theList;
    }
}
