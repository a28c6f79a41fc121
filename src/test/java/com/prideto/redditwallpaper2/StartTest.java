package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherRowsOpenEveryScreen() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = f.getListView();
        System.out.println("rows: " + list.getAdapter().getItemCount());
        String[][] rows = {{"subreddits", "PrefActivitySetup"}, {"auto_updates", "PrefActivityAutoUpdates"}, {"effects", "PrefActivityEffects"},
                {"notifications", "PrefActivityNotifications"}, {"history", "HistoryActivity"}, {"widgets", "WidgetsActivity"}, {"about", "AboutActivity"}};
        for (String[] row : rows) {
            f.findPreference(row[0]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(a.getPackageName() + "." + row[1], next.getComponent().getClassName());
            Robolectric.buildActivity(activityClass(row[1]), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        f.findPreference("preview").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.preview_home));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Activity> activityClass(String name) {
        try {
            return (Class<? extends android.app.Activity>) Class.forName("com.prideto.redditwallpaper2." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
