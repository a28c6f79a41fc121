/*
 * Opens the effects and notification settings screens as the launcher does, drives their
 * preferences the way their dialogs and switches would, and checks both the stored strings and how
 * a later update behaves. Effects are seen through the shadow WallpaperManager's home bitmap,
 * notifications through a one-line summary of notification 1 built by manualUpdate. setUp points
 * updates at the earthporn image served by the class rule.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

/** The effects and notification settings, and what they change in an update. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The single image it gets, filled with 0xFF3060C0, is what updates in these tests set as
     * wallpaper.
     */
    @ClassRule
    public static TestSupport.Standin standin = new TestSupport.Standin(root -> {
        TestSupport.image(root, "earthporn", "valley.png", 1200, 1800, 0xFF3060C0);
    });
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetLibraries();
        SharedPrefs.setString("mainSub", "earthporn");
        SharedPrefs.setString("sortSub", "hot");
    }

    /**
     * The screen's preferences live in the fragment placed in android.R.id.content of the opened
     * activity.
     */
    private static PreferenceFragmentCompat open(String row, Class<? extends androidx.appcompat.app.AppCompatActivity> type) {
        return (PreferenceFragmentCompat) TestSupport.openFromLauncher(row, type)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the user types into a text setting: the setting's dialog hands it on like this. */
    private static void type(EditTextPreference preference, String text) {
        // The text is only set when the change listener accepts it; the assertions read what
        // SharedPrefs holds afterwards, so clamping or fallback values show up there.
        if (preference.callChangeListener(text)) {
            preference.setText(text);
        }
    }

    @Test
    public void effectLevelsAreClampedAndStoredWithTheirSummaries() {
        PreferenceFragmentCompat effects = open("effects", PrefActivityEffects.class);
        EditTextPreference opacity = effects.findPreference("fx_opacity");
        EditTextPreference blur = effects.findPreference("fx_blur");
        assertEquals("nothing stored yet", "50%", opacity.getSummary());
        // Out-of-range input is clamped: 250 stores "100", -3 stores "0", and non-numeric "abc"
        // for blur stores "50"; summaries show the stored value with a percent sign.
        type(opacity, "250");
        assertEquals("100", SharedPrefs.getString("fx_opacity"));
        assertEquals("100%", opacity.getSummary());
        type(opacity, "-3");
        assertEquals("0", SharedPrefs.getString("fx_opacity"));
        type(blur, "abc");
        assertEquals("50", SharedPrefs.getString("fx_blur"));
        type(blur, "35");
        assertEquals("35", SharedPrefs.getString("fx_blur"));
        assertEquals("35%", blur.getSummary());
    }

    @Test
    public void theMinimumScoreFallsBackToFiveAndWhichScreensShowsItsEntry() {
        PreferenceFragmentCompat effects = open("effects", PrefActivityEffects.class);
        EditTextPreference score = effects.findPreference("min_score");
        assertEquals("5 upvotes", score.getSummary());
        type(score, "12");
        assertEquals("12", SharedPrefs.getString("min_score"));
        assertEquals("12 upvotes", score.getSummary());
        // Text that is not a number falls back to 5, both in storage and the "upvotes" summary.
        type(score, "none");
        assertEquals("5 upvotes", score.getSummary());
        assertEquals("5", SharedPrefs.getString("min_score"));

        Preference which = effects.findPreference("effects_which");
        // Value "1" for which screens the effects hit shows as "Lock screen".
        which.callChangeListener("1");
        assertEquals("Lock screen", which.getSummary());
    }

    @Test
    public void anEffectSwitchAppliesFromTheNextUpdate() throws Exception {
        PreferenceFragmentCompat effects = open("effects", PrefActivityEffects.class);
        manualUpdate("earthporn");
        // The first update copies the source unchanged, so the sampled pixel is the fill colour.
        assertEquals(0xFF3060C0, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10));
        effects.findPreference("use_grayscale").performClick();
        manualUpdate("earthporn");
        int pixel = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10);
        // The fill has red 0x30 and blue 0xC0; after grayscale both channels match, which only
        // holds for a grey pixel.
        assertEquals(Color.red(pixel), Color.blue(pixel));
    }

    /** Runs a manual update and gives the notification it leaves, or null. */
    private String manualUpdate(String subreddit) throws InterruptedException {
        SharedPrefs.setString("mainSub", subreddit);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Clearing notifications and the wallpaper shadow first makes the waits and the read below
        // see only this update's results.
        notifications.cancelAll();
        ShadowWallpaperManager.reset();
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).putExtra("source", "shortcut"));
        // An unknown subreddit never sets a wallpaper, so there is nothing to poll and the test
        // idles a fixed 3000 ms instead.
        if (subreddit.equals("nosuchsub")) {
            TestSupport.idleFor(3000);
        } else {
            TestSupport.idleUntil("the wallpaper", () -> shadowOf(WallpaperManager.getInstance(app))
                    .getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
            // The wallpaper is set before the notification is posted, so a further 500 ms is idled
            // before reading it.
            TestSupport.idleFor(500);
        }
        Notification n = shadowOf(notifications).getNotification(1);
        // Gives "title | text", with " | picture" added when the notification carries a big
        // picture, or null when notification 1 is absent.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.extras.containsKey(Notification.EXTRA_PICTURE) ? " | picture" : "");
    }

    @Test
    public void eachNotificationSwitchChangesWhatAnUpdateShows() throws Exception {
        PreferenceFragmentCompat screen = open("notifications", PrefActivityNotifications.class);
        String success = App.getStr(R.string.notifTitle_homeWp_manual);
        assertEquals(success + " | From /r/earthporn. | picture", manualUpdate("earthporn"));

        // Turning off the name and thumbnail switches yields the generic "From Reddit." text and
        // no picture.
        screen.findPreference("name_flag").performClick();
        screen.findPreference("thumb_flag").performClick();
        assertEquals(success + " | From Reddit.", manualUpdate("earthporn"));

        screen.findPreference("notif_error_flag").performClick();
        // With error notifications off, a failed update leaves the progress notice with empty text
        // in place.
        assertEquals("the progress notice stays", App.getStr(R.string.notifTitle_apply_manual) + " | ", manualUpdate("nosuchsub"));

        screen.findPreference("notif_success_flag_manual").performClick();
        assertNull("the update ran without a notification", manualUpdate("earthporn"));

        SwitchPreferenceCompat all = screen.findPreference("toast_flag");
        // Success notifications are switched back on before toast_flag is turned off, so the null
        // that follows comes from toast_flag alone.
        screen.findPreference("notif_success_flag_manual").performClick();
        all.performClick();
        assertEquals(false, all.isChecked());
        assertNull(manualUpdate("earthporn"));
    }

    @Test
    public void theSystemSettingsEntryOpensTheAppsNotificationSettingsOrSaysThereAreNone() {
        PreferenceFragmentCompat screen = open("notifications", PrefActivityNotifications.class);
        screen.findPreference("sys_notif_menu").performClick();
        Intent settings = shadowOf(screen.getActivity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With activity checking on, starting an intent nothing resolves throws, and the screen
        // answers with the snackbar message instead.
        shadowOf(app).checkActivities(true);
        screen.findPreference("sys_notif_menu").performClick();
        assertEquals(App.getStr(R.string.msg_sysPkgNFE), TestSupport.snackbar(screen.getActivity()));
    }
}
