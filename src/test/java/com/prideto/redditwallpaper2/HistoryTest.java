/*
 * Drives the history screen through Robolectric, using a history that each test writes straight
 * into the "storage" preference. Every test opens the screen the way the launcher row does and
 * then acts through rows, context menus, options menu items and permission results. Tests that
 * need the network image wait with TestSupport.idleUntil and then check pixels against the fill
 * colour 0xFF3060C0 given to the class rule. Snackbar text, started intents and the shadow
 * WallpaperManager and ContentResolver are where results are read back.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Built once for the class; the only image it is given is valley.png under earthporn, 1200 by
     * 1800, filled with 0xFF3060C0, which is the colour the thumbnail, lock screen and download
     * checks expect.
     */
    @ClassRule
    public static TestSupport.Standin standin = new TestSupport.Standin(root -> {
        TestSupport.image(root, "earthporn", "valley.png", 1200, 1800, 0xFF3060C0);
    });
    /**
     * Both storage permissions in the order the permission results below report them, so grant
     * results line up index by index with these names.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    /** Four entries, oldest first, as updates store them. */
    @Before
    public void storeHistory() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetLibraries();
        // A flat JSON array with six strings per entry: subreddit, title, thread link, time label,
        // a marker field and the image link. The marker is the image link for the first entry,
        // "nsfw" and "spoiler" for the next two and empty for the last, which also points at an
        // image that is never served. Four entries means 24 strings.
        SharedPrefs.setString("storage", "["
                + "\"/r/earthporn\",\"Valley  [1200x1800]\",\"https://redd.it/stivalley\",\"Home · Dec. 1\",\"https://i.redd.it/valley.png\",\"https://i.redd.it/valley.png\","
                + "\"/r/nsfwsub\",\"Hidden\",\"https://redd.it/stihidden\",\"Dec. 2\",\"nsfw\",\"https://i.redd.it/hidden.png\","
                + "\"/r/spoilers\",\"Ending\",\"https://redd.it/stiending\",\"Dec. 3\",\"spoiler\",\"https://i.redd.it/ending.png\","
                + "\"/r/gone\",\"Missing\",\"https://redd.it/stimissing\",\"Dec. 4\",\"\",\"https://i.redd.it/missing.png\"]");
    }

    private static HistoryActivity open() {
        return TestSupport.openFromLauncher("history", HistoryActivity.class);
    }

    /**
     * Returns null when the position has no laid-out view holder, so callers rely on all four rows
     * fitting on screen.
     */
    private static RecyclerView.ViewHolder row(HistoryActivity history, int position) {
        RecyclerView list = history.findViewById(R.id.history_list);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static int icon(RecyclerView.ViewHolder row) {
        Drawable drawable = ((ImageView) row.itemView.findViewById(R.id.thumb)).getDrawable();
        // Compares by the drawable resource the image was created from, which is why the
        // assertions use R.drawable ids rather than bitmaps.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The context menu of a row, as a long press builds it. */
    private static MenuItem menuItem(HistoryActivity history, int position, int order) {
        // A fresh menu is filled through the row's own onCreateContextMenu, and items are found by
        // order instead of id, so orders 1 and 3 used below name the lock-screen apply and the
        // download entries.
        ContextMenuBuilder menu = new ContextMenuBuilder(history);
        ((HistoryAdapter.ViewHolder) row(history, position)).onCreateContextMenu(menu, null, null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getOrder() == order) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item of order " + order);
    }

    @Test
    public void theListShowsEachEntryNewestOnTopWithItsMarkers() throws Exception {
        HistoryActivity history = open();
        RecyclerView list = history.findViewById(R.id.history_list);
        assertEquals(4, list.getAdapter().getItemCount());
        // Position 3 holds the last stored entry, so its row lying above position 0 shows that the
        // list draws the stored order upside down.
        assertTrue("newest on top", row(history, 3).itemView.getTop() < row(history, 0).itemView.getTop());
        assertEquals("/r/gone", text(row(history, 3), R.id.subreddit));
        assertEquals("Dec. 4", text(row(history, 3), R.id.time));
        // The fourth entry has an empty marker and an unserved image, and the row shows the error
        // icon for it.
        assertEquals(R.drawable.ic_round_error_outline_24px, icon(row(history, 3)));
        assertEquals("[SPOILER] Ending", text(row(history, 2), R.id.title));
        assertEquals(R.drawable.ic_plus_18_movie, icon(row(history, 1)));
        ImageView thumb = row(history, 0).itemView.findViewById(R.id.thumb);
        // The row first shows the sync placeholder, so waiting only for a BitmapDrawable is not
        // enough; the loaded bitmap must also come from somewhere other than that resource.
        TestSupport.idleUntil("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable
                && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.ic_sync_black_24dp);
        Bitmap loaded = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        assertEquals(0xFF3060C0, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));

        // Reopening with an empty array swaps the list for the empty view.
        SharedPrefs.setString("storage", "[]");
        history = open();
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.history_list).getVisibility());
    }

    @Test
    public void withHistorySwitchedOnInTheLauncherAShortcutUpdateShowsInTheList() throws Exception {
        // Starts from an empty history so the single row afterwards can only come from the update
        // run here.
        SharedPrefs.setString("storage", "[]");
        SharedPrefs.setString("mainSub", "earthporn");
        SharedPrefs.setString("sortSub", "hot");
        TestSupport.switchInLauncher("use_history");
        // Setting up the shortcut activity starts an update; the test then polls stored history
        // until an entry appears.
        Robolectric.buildActivity(ShortcutServiceActivity.class).setup();
        TestSupport.idleUntil("the history entry", () -> !SharedPrefs.getHistory("storage").isEmpty());

        HistoryActivity history = open();
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.history_list)).getAdapter().getItemCount());
        assertEquals("/r/earthporn", text(row(history, 0), R.id.subreddit));
    }

    @Test
    public void tappingAnEntryOpensItsThread() {
        HistoryActivity history = open();
        row(history, 2).itemView.performClick();
        Intent thread = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, thread.getAction());
        assertEquals(Uri.parse("https://redd.it/stiending"), thread.getData());
    }

    @Test
    public void applyingAnEntryToTheLockScreenSetsItsImage() throws Exception {
        HistoryActivity history = open();
        // Order 1 in the context menu of the newest-drawn row 0, the valley entry, applies it to
        // the lock screen only.
        history.onContextItemSelected(menuItem(history, 0, 1));
        assertEquals(App.getStr(R.string.notifTitle_apply_manual), TestSupport.snackbar(history));
        TestSupport.idleUntil("the lock screen wallpaper",
                () -> shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK) != null);
        Bitmap lock = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK);
        assertEquals(0xFF3060C0, lock.getPixel(20, 20));
        // The home wallpaper stays unset, which shows that only the lock flag was written.
        assertEquals(null, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void downloadingAsksForStorageFirstThenSavesAJpeg() throws Exception {
        HistoryActivity history = open();
        history.onContextItemSelected(menuItem(history, 0, 3));
        // Request code 100 marks the download path's storage request, and nothing is saved until
        // its result arrives.
        assertEquals(100, shadowOf(history).getLastRequestedPermission().requestCode);

        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The screen's resolver numbers its first insert 1.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
        // Granting in the shadow and then reporting the result lets the screen go on as if the
        // user had allowed both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        history.onRequestPermissionsResult(100, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        TestSupport.idleUntil("the done message", () -> App.getStr(R.string.msg_download_done).equals(TestSupport.snackbar(history)));
        assertEquals("earthporn_valley.jpg", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        byte[] jpeg = saved.toByteArray();
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved bytes are a JPEG even though
        // the source was a PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The done snackbar carries an Open action.
        assertEquals(App.getStr(R.string.action_Open),
                ((TextView) history.getWindow().getDecorView().findViewById(R.id.snackbar_action)).getText().toString());
    }

    @Test
    public void aFailedDownloadSaysSo() throws Exception {
        // Granted before opening so the download runs at once with no permission round trip.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HistoryActivity history = open();
        // Row 3 is the entry whose image link is never served, so its download ends with the
        // failure message.
        history.onContextItemSelected(menuItem(history, 3, 3));
        TestSupport.idleUntil("the failure message", () -> App.getStr(R.string.msg_download_failed).equals(TestSupport.snackbar(history)));
    }

    @Test
    public void clearingEmptiesTheHistoryAndSaysWhenItWasAlreadyEmpty() {
        HistoryActivity history = open();
        shadowOf(history).clickMenuItem(R.id.menu_history_clear);
        // Clearing goes through a confirmation dialog; only the positive button empties storage,
        // the adapter and shows the empty view.
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPrefs.getHistory("storage").isEmpty());
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.history_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.empty_view).getVisibility());
        assertEquals(App.getStr(R.string.historyCleared), TestSupport.snackbar(history));

        // A second clear on the now empty history still asks, then reports that it was already
        // empty.
        shadowOf(history).clickMenuItem(R.id.menu_history_clear);
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(App.getStr(R.string.historyAlreadyEmpty), TestSupport.snackbar(history));
    }

    @Test
    public void downloadsOpensTheFolderThroughAChooserOnceWritingIsAllowed() {
        // Only read access is granted, so opening downloads must ask and uses request code 101.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HistoryActivity history = open();
        shadowOf(history).clickMenuItem(R.id.menu_history_downloads);
        ShadowActivity.PermissionsRequest asked = shadowOf(history).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        history.onRequestPermissionsResult(101, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // With write denied the screen shows a message and does not ask again, seen as the last
        // request being the very same object.
        assertSame("not asked again", asked, shadowOf(history).getLastRequestedPermission());
        assertEquals("Permission denied, unable to perform task.", TestSupport.snackbar(history));

        // Once write is also granted the same menu item skips the request and starts a chooser
        // wrapping a view intent on the download folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(history).clickMenuItem(R.id.menu_history_downloads);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(view.getData().toString().endsWith("/Pictures/RedditWallpapers"));
    }
}
