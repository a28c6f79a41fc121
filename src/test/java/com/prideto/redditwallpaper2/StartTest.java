/*
 * Checks that tapping each launcher row opens its screen. TestSupport.openFromLauncher builds a
 * fresh SettingsActivity, clicks the row, asserts that the started intent names the expected
 * class, and then builds that activity. The preview row is tapped last, and the test waits until
 * its views appear in the launcher itself.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherRowsOpenEveryScreen() throws InterruptedException {
        // Each row pairs a preference key with the activity class its click must start. The cast
        // below relies on every second element being an Activity subclass.
        Object[][] rows = {{"subreddits", PrefActivitySetup.class}, {"auto_updates", PrefActivityAutoUpdates.class},
                {"effects", PrefActivityEffects.class}, {"notifications", PrefActivityNotifications.class},
                {"history", HistoryActivity.class}, {"widgets", WidgetsActivity.class}, {"about", AboutActivity.class}};
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked")
            Activity screen = TestSupport.openFromLauncher((String) row[0], (Class<? extends Activity>) row[1]);
            assertNotNull(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        }
        assertEquals(App.getStr(R.string.title_about), TestSupport.launcherRows().findPreference("about").getTitle());

        // The preview row starts no activity, so the wait polls for R.id.preview_home in
        // TestSupport.launcher, which is the launcher from the last openFromLauncher call.
        TestSupport.launcherRows().findPreference("preview").performClick();
        TestSupport.idleUntil("the preview", () -> TestSupport.launcher.findViewById(R.id.preview_home) != null);
    }
}
