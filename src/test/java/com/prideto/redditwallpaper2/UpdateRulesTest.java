/*
 * Calls an update's building blocks directly, without any server: URLHelper's image-URL choice,
 * resolution filter, listing URL and repeat check, BitmapEffects' pixel effects, and the lock crop
 * in WallpaperHelper. Preferences are written through SharedPrefs just before the calls that read
 * them, so within a method later assertions depend on the flags set above them.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules an update rests on: image hosts, resolution, listing addresses, repeats, effects and crop. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    private static JSONObject post(String url, int width, int height) throws Exception {
        // Builds a minimal post with id abc123, the given link and one preview source of the given
        // size. The preview URL carries an HTML-escaped &amp; so the fallback case can show that
        // it comes back unescaped.
        return new JSONObject("{\"id\":\"abc123\",\"url\":\"" + url + "\",\"preview\":{\"images\":[{\"source\":"
                + "{\"url\":\"https://i.redd.it/p.jpg?a=1&amp;b=2\",\"width\":" + width + ",\"height\":" + height + "}}]}}");
    }

    @Test
    public void eachHostGivesItsImageOrNone() throws Exception {
        assertEquals("https://i.imgur.com/AbC.jpg", URLHelper.getImageUrl(post("https://imgur.com/AbC", 1, 2)));
        assertEquals("https://i.imgur.com/x.png", URLHelper.getImageUrl(post("https://i.imgur.com/x.png", 1, 2)));
        assertEquals("https://i.redd.it/y.jpg", URLHelper.getImageUrl(post("https://i.redd.it/y.jpg", 1, 2)));
        // A deviantart link is expected to fall back to the preview source, with &amp; turned back
        // into &.
        assertEquals("https://i.redd.it/p.jpg?a=1&b=2", URLHelper.getImageUrl(post("https://deviantart.com/art/1", 1, 2)));
        // Unsupported hosts and a null post both yield the four-letter string "null", not a Java
        // null.
        assertEquals("null", URLHelper.getImageUrl(post("https://example.com/z.jpg", 1, 2)));
        assertEquals("null", URLHelper.getImageUrl(null));
    }

    @Test
    public void resolutionRulesRejectOddShapesAndSizes() throws Exception {
        assertFalse(URLHelper.isLowRes(post("u", 1200, 1800)));
        // Before check_res is set, only shape and size limits apply: a square, a 3:1 landscape and
        // a 6200-wide image are rejected, while 1200x1800 passes.
        assertTrue("square", URLHelper.isLowRes(post("u", 1500, 1500)));
        assertTrue("too wide a ratio", URLHelper.isLowRes(post("u", 3000, 1000)));
        assertTrue("too large", URLHelper.isLowRes(post("u", 6200, 4000)));
        assertFalse("small passes unless checked", URLHelper.isLowRes(post("u", 700, 1500)));
        // With check_res on, the post is measured against the screen: 700 is below 3/4 of 1080
        // (810), and 1200 is below 2/3 of 1920 (1280).
        SharedPrefs.setBoolean("check_res", true);
        assertTrue("narrower than 3/4 of a 1080 screen", URLHelper.isLowRes(post("u", 700, 1500)));
        assertTrue("lower than 2/3 of a 1920 screen", URLHelper.isLowRes(post("u", 1000, 1200)));
        SharedPrefs.setBoolean("tablet_mode", true);
        // With tablet_mode on, the same portrait fails and a 2400x1600 landscape passes.
        assertTrue("portrait on a tablet", URLHelper.isLowRes(post("u", 1200, 1800)));
        assertFalse(URLHelper.isLowRes(post("u", 2400, 1600)));
    }

    @Test
    public void listingAddressesFollowTheSortAndPickOneSubreddit() {
        SharedPrefs.setString("sortSub", "top");
        // The top sort adds t=all and new adds limit=75. With subreddits joined by +, the URL
        // names only one of them, so either is accepted.
        assertEquals("https://www.reddit.com/r/art/top/.json?t=all", URLHelper.buildListingUrl("art"));
        SharedPrefs.setString("sortSub", "new");
        String url = URLHelper.buildListingUrl("art+earthporn");
        assertTrue(url, url.equals("https://www.reddit.com/r/art/new/.json?limit=75")
                || url.equals("https://www.reddit.com/r/earthporn/new/.json?limit=75"));
    }

    @Test
    public void aPostIsARepeatWhenHistoryHoldsItsThread() {
        // History is a flat JSON array of six fields per entry, the third being the thread link.
        // The post counts as a repeat when its id appears there.
        SharedPrefs.setString("storage", "[\"/r/a\",\"t\",\"https://redd.it/abc123\",\"d\",\"\",\"https://i.redd.it/y.jpg\"]");
        assertTrue(URLHelper.isDuplicate("abc123"));
        assertFalse(URLHelper.isDuplicate("abc124"));
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void effectsChangeThePixelsByTheirLevel() {
        Bitmap red = solid(4, 4, Color.RED);
        // Opacity is a percentage: 100 keeps the pixel, 0 gives alpha 0, and 50 gives 255*50/100 =
        // 127.
        assertEquals(Color.RED, BitmapEffects.applyAlpha(red, 100).getPixel(1, 1));
        assertEquals(0, Color.alpha(BitmapEffects.applyAlpha(red, 0).getPixel(1, 1)));
        assertEquals(127, Color.alpha(BitmapEffects.applyAlpha(red, 50).getPixel(1, 1)));

        Bitmap gray = BitmapEffects.applyGrayscale(red);
        // Pure red becomes gray 76, which is 255*299/1000 with the red luma weight.
        assertEquals(Color.rgb(76, 76, 76), gray.getPixel(1, 1));

        Bitmap edge = solid(60, 2, Color.BLACK);
        for (int x = 30; x < 60; x++) {
            edge.setPixel(x, 0, Color.WHITE);
            edge.setPixel(x, 1, Color.WHITE);
        }
        Context context = RuntimeEnvironment.getApplication();
        // Radius 0 leaves the black/white edge at column 30 sharp. Radius 40 mixes that column
        // with black, while the far ends stay pure.
        assertEquals(Color.WHITE, BitmapEffects.applyBlur(edge, 0, context).getPixel(30, 0));
        Bitmap blurred = BitmapEffects.applyBlur(edge, 40, context);
        int nearEdge = Color.red(blurred.getPixel(30, 0));
        assertTrue("the edge is softened: " + nearEdge, nearEdge > 100 && nearEdge < 200);
        assertEquals(Color.WHITE, blurred.getPixel(59, 0));
        assertEquals(Color.BLACK, blurred.getPixel(0, 0));
    }

    @Test
    public void theLockScreenImageIsCroppedToTheScreenAroundItsCentre() {
        // Three 1000-wide vertical stripes. A crop around the centre that is no wider than one
        // stripe shows green at both corners.
        Bitmap stripes = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int x = 0; x < 3000; x++) {
            for (int y = 0; y < 1000; y++) {
                stripes.setPixel(x, y, colors[x / 1000]);
            }
        }
        // The stored screen size is what the lock image is cut to, as the expected 540x960 result
        // shows.
        SharedPrefs.setInt("nativeWidth", 540);
        SharedPrefs.setInt("nativeHeight", 960);
        WallpaperHelper.setWallpaper(stripes, 1, RuntimeEnvironment.getApplication());

        Bitmap lock = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_LOCK);
        assertEquals(540, lock.getWidth());
        assertEquals(960, lock.getHeight());
        assertEquals(Color.GREEN, lock.getPixel(0, 0));
        assertEquals(Color.GREEN, lock.getPixel(539, 959));
    }
}
