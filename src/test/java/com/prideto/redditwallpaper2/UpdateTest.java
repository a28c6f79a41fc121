/*
 * Runs whole updates against the local server started by the Standin class rule. The rule fills
 * one folder per subreddit with solid PNGs, plus posts.properties lines that change individual
 * posts. Each test sets preferences, sends the update broadcast and runs the main looper until
 * notification 1 has a final title. It then checks the wallpapers Robolectric recorded, the
 * history in SharedPrefs and the notification text. setUp resets library statics and turns on
 * history, 40% opacity and grayscale, so each applied image is checked through assertEffects.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @ClassRule
    public static TestSupport.Standin standin = new TestSupport.Standin(root -> {
        TestSupport.image(root, "earthporn", "valley.png", 1200, 1800, 0xFF3060C0);
        TestSupport.image(root, "homesub", "home.png", 1500, 1000, 0xFF20A040);
        TestSupport.image(root, "locksub", "lock.png", 1300, 2000, 0xFFC02020);
        // An empty folder gives a subreddit with no posts; the error test expects this to end in
        // error5.
        new java.io.File(root, "emptysub").mkdirs();
        TestSupport.image(root, "nopreview", "bare.png", 1200, 1800, 0xFF3060C0);
        // Each line keys a post field by file name; for example, a.png.over_18=true marks that
        // post NSFW.
        TestSupport.side(root, "nopreview", "bare.png.preview=false");
        TestSupport.image(root, "allnsfw", "a.png", 1200, 1800, 0xFFFF0000);
        TestSupport.side(root, "allnsfw", "a.png.over_18=true");
        // One listing where only good1 and good2 pass the filters.
        TestSupport.image(root, "mixed", "good1.png", 1200, 1800, 0xFF00FF00);
        // good2 is exactly 1080x1920, the screen size the lock crop in this class comes out at, so
        // it passes the resolution check.
        TestSupport.image(root, "mixed", "good2.png", 1080, 1920, 0xFF00FF00);
        TestSupport.image(root, "mixed", "nsfw.png", 1200, 1800, 0xFFFF0000);
        TestSupport.image(root, "mixed", "lowscore.png", 1200, 1800, 0xFFFF0000);
        // small.png fails check_res and square.png fails the shape rule. seen.png is rejected by
        // the history seeded in the filters test.
        TestSupport.image(root, "mixed", "small.png", 400, 600, 0xFFFF0000);
        TestSupport.image(root, "mixed", "seen.png", 1200, 1800, 0xFFFF0000);
        TestSupport.image(root, "mixed", "elsewhere.png", 1200, 1800, 0xFFFF0000);
        TestSupport.image(root, "mixed", "deleted.png", 1200, 1800, 0xFFFF0000);
        TestSupport.image(root, "mixed", "square.png", 1500, 1500, 0xFFFF0000);
        TestSupport.side(root, "mixed", "nsfw.png.over_18=true", "lowscore.png.ups=3",
                "elsewhere.png.host=example.com", "deleted.png.author=[deleted]");
    });
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetLibraries();
        SharedPrefs.setString("sortSub", "hot");
        SharedPrefs.setBoolean("use_history", true);
        SharedPrefs.setBoolean("use_opacity", true);
        SharedPrefs.setString("fx_opacity", "40");
        SharedPrefs.setBoolean("use_grayscale", true);
    }

    private void update(String source) throws InterruptedException {
        // Cancelling first stops the wait from being met by the previous update's final
        // notification. An update counts as done when notification 1 exists and its title no
        // longer ends in an ellipsis, as progress titles do.
        app.getSystemService(NotificationManager.class).cancelAll();
        app.sendBroadcast(new Intent(app, UpdateReceiver.class)
                .setAction("com.prideto.redditwallpaper2.UPDATERECEIVER").putExtra("source", source));
        TestSupport.idleUntil("the update's last notification", () -> {
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            return n != null && !n.extras.getString(Notification.EXTRA_TITLE).endsWith("…");
        });
    }

    private ShadowWallpaperManager wallpapers() {
        return shadowOf(WallpaperManager.getInstance(app));
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The luminance that grayscale leaves, and the alpha that opacity 40 leaves. */
    private static void assertEffects(int expectedRgb, int pixel) {
        // The expected gray uses the 299/587/114 weights: 0xFF3060C0 gives
        // (48*299+96*587+192*114)/1000 = 92. Opacity 40 gives alpha 255*40/100 = 102.
        int gray = (Color.red(expectedRgb) * 299 + Color.green(expectedRgb) * 587 + Color.blue(expectedRgb) * 114) / 1000;
        assertEquals(255 * 40 / 100, Color.alpha(pixel));
        // Stored with premultiplied alpha, so a little is lost.
        assertEquals(gray, Color.red(pixel), 3);
        assertEquals(gray, Color.blue(pixel), 3);
    }

    @Test
    public void shortcutUpdateSetsHomeWallpaperRecordsHistoryAndNotifies() throws Exception {
        SharedPrefs.setString("mainSub", "earthporn");
        // With wp_type 0 the test expects only FLAG_SYSTEM to be set, so the lock bitmap stays
        // null.
        SharedPrefs.setInt("wp_type", 0);

        update("shortcut");

        Bitmap home = wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(1200, home.getWidth());
        assertEquals(1800, home.getHeight());
        assertEffects(0xFF3060C0, home.getPixel(600, 900));
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_LOCK));
        // History is written after the wallpaper, so it needs its own wait. The fields are
        // subreddit, title with size, thread link, subtitle, and two image URLs.
        TestSupport.idleUntil("the history entry", () -> !SharedPrefs.getHistory("storage").isEmpty());
        String[] entry = SharedPrefs.getHistory("storage").get(0);
        assertEquals("/r/earthporn", entry[0]);
        assertEquals("valley  [1200x1800]", entry[1]);
        assertEquals("https://redd.it/stivalley", entry[2]);
        assertTrue(entry[3].startsWith(App.getStr(R.string.homeSubtitle)));
        assertEquals("https://i.redd.it/valley.png", entry[4]);
        assertEquals("https://i.redd.it/valley.png", entry[5]);
        assertEquals(App.getStr(R.string.notifTitle_homeWp_manual) + " | From /r/earthporn.", notificationText());
    }

    @Test
    public void bothScreensWithSeparateSubredditsGetTheirOwnImages() throws Exception {
        SharedPrefs.setString("mainSub", "homesub");
        SharedPrefs.setString("altSub", "locksub");
        SharedPrefs.setInt("wp_type", 2);
        SharedPrefs.setBoolean("useAlt", true);

        update("shortcut");
        // Each screen's bitmap is waited for on top of the notification; home must come from
        // mainSub and lock from altSub.
        TestSupport.idleUntil("both wallpapers", () -> wallpapers().getBitmap(WallpaperManager.FLAG_LOCK) != null
                && wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM) != null);

        assertEffects(0xFF20A040, wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10));
        Bitmap lock = wallpapers().getBitmap(WallpaperManager.FLAG_LOCK);
        assertEffects(0xFFC02020, lock.getPixel(10, 10));
        // The lock screen image is cropped to the screen's size.
        assertEquals(1080, lock.getWidth());
        assertEquals(1920, lock.getHeight());
        assertEquals(App.getStr(R.string.notifTitle_bothWp_manual) + " | From /r/homesub and /r/locksub.", notificationText());
    }

    @Test
    public void aPostWithoutPreviewIsSetButLeavesNoHistoryEntry() throws Exception {
        SharedPrefs.setString("mainSub", "nopreview");
        SharedPrefs.setInt("wp_type", 0);
        update("shortcut");
        assertNotNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        // No history entry can be awaited here. Instead a marker task is queued on AsyncTask's
        // serial executor, which runs tasks in order, so any task queued earlier there has
        // finished before history is checked.
        CountDownLatch postInfoDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(postInfoDone::countDown);
        assertTrue(postInfoDone.await(60, TimeUnit.SECONDS));
        assertTrue(SharedPrefs.getHistory("storage").isEmpty());
    }

    @Test
    public void filtersNeverApplyRejectedPosts() throws Exception {
        SharedPrefs.setString("mainSub", "mixed");
        SharedPrefs.setInt("wp_type", 0);
        SharedPrefs.setBoolean("nsfw_flag", true);
        SharedPrefs.setBoolean("use_min_score", true);
        SharedPrefs.setString("min_score", "10");
        SharedPrefs.setBoolean("check_res", true);
        SharedPrefs.setBoolean("use_repeat_filter", true);
        // The seeded entry makes the repeat filter reject seen.png; with every filter on, only
        // good1 and good2 survive.
        SharedPrefs.setString("storage", "[\"/r/mixed\",\"seen\",\"https://redd.it/stiseen\",\"\",\"\",\"https://i.redd.it/seen.png\"]");

        // The first run adds one entry after the seeded one. In the second run the repeat filter
        // knows the first pick, so it must take the other good image.
        for (int run = 1; run <= 2; run++) {
            update("tasker");
            int pixel = wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(5, 5);
            assertEffects(0xFF00FF00, pixel);
            // The seeded entry makes the expected count run + 1, held in an effectively final
            // local for the lambda.
            int entries = run + 1;
            TestSupport.idleUntil("history entry " + run, () -> SharedPrefs.getHistory("storage").size() == entries);
        }
        // The repeat filter leaves the other good image for the second run.
        ArrayList<String[]> history = SharedPrefs.getHistory("storage");
        assertTrue(history.get(1)[5].matches("https://i.redd.it/good[12].png"));
        assertTrue(history.get(2)[5].matches("https://i.redd.it/good[12].png"));
        assertNotEquals(history.get(1)[5], history.get(2)[5]);
    }

    @Test
    public void unknownSubredditEmptyListingAndTooManyRetriesEndInTheErrorNotification() throws Exception {
        SharedPrefs.setInt("wp_type", 0);
        SharedPrefs.setString("mainSub", "nosuchsub");
        update("shortcut");
        // An unknown subreddit is expected to give error7; an empty listing gives error5.
        assertEquals(App.getStr(R.string.notifTitle_error1) + " | " + App.getStr(R.string.error7_foreground), notificationText());

        SharedPrefs.setString("mainSub", "emptysub");
        update("shortcut");
        assertEquals(App.getStr(R.string.notifTitle_error1) + " | " + App.getStr(R.string.error5_foreground), notificationText());

        SharedPrefs.setString("mainSub", "allnsfw");
        // The NSFW filter is turned on through the launcher row, so the click itself must set the
        // preference. Every allnsfw post is then rejected, and the update gives up without a
        // wallpaper or history.
        TestSupport.switchInLauncher("nsfw_flag");
        assertTrue(SharedPrefs.getBoolean("nsfw_flag"));
        update("shortcut");
        assertEquals("retries stop after 30 picks", App.getStr(R.string.notifTitle_error1) + " | "
                + App.getStr(R.string.notifMsg_error2), notificationText());
        assertNull(wallpapers().getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(SharedPrefs.getHistory("storage").isEmpty());
    }
}
