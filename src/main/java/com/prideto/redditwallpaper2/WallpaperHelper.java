/*
 * Turns a downloaded bitmap into the home and/or lock screen wallpaper, optionally cropping it to
 * the device's native size and applying opacity, blur and grayscale through BitmapEffects.
 * setWallpaper is the entry point: it loads the effect switches and levels from SharedPrefs into
 * static fields and resizes the bitmap. It then uses bitmapMode (0 home, 1 lock, 2 both) and the
 * effects_which pref (0 home, 1 lock, 2 both) to choose which screen gets effects and the order
 * bitmaps are set. The static fields are shared by all helpers, so overlapping calls would share
 * them. Failed sets and IOExceptions are recorded to Crashlytics.
 */
package com.prideto.redditwallpaper2;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

class WallpaperHelper {
    private static String TAG = "RWC-wpH";
    /**
     * Blur strength passed to applyEffects; starts at 50 and is overwritten from fx_blur when blur
     * is on.
     */
    private static int blurLevel = 50;
    /**
     * Opacity passed to applyAlpha; stays 0 until a setWallpaper call with opacity on parses
     * fx_opacity.
     */
    private static int opacityLevel;
    /**
     * Set true by scaleCenterCrop and reset to false at the start of each setWallpaper, so the
     * mode-2 branches can tell whether the bitmap was already resized.
     */
    private static boolean scaledToNative;
    /**
     * True when the incoming bitmap exceeds 100 MiB; only then, and only when no crop is
     * requested, is it downscaled.
     */
    private static boolean oversized;
    /**
     * These are read from prefs at the start of every setWallpaper call, so changes apply to the
     * next wallpaper.
     */
    private static boolean useOpacity, useBlur, useGrayscale;

    /**
     * Applies the enabled effects in the fixed order alpha, blur, grayscale, each on the previous
     * result; with none enabled the input comes back unchanged. The levels must already be parsed,
     * which setWallpaper does before its first call here.
     */
    private static Bitmap applyEffects(Bitmap bitmap, Context context) {

        if (useOpacity) {
            bitmap = BitmapEffects.applyAlpha(bitmap, opacityLevel);
        }
        if (useBlur) {
            bitmap = BitmapEffects.applyBlur(bitmap, blurLevel, context);
        }
        if (useGrayscale) {
            bitmap = BitmapEffects.applyGrayscale(bitmap);
        }

        return bitmap;
    }


    /**
     * Targets twice the native width at the native height, e.g. a 1080x1920 native size gives a
     * 2160x1920 bitmap.
     */
    private static Bitmap downscaleCenterCrop(Bitmap bitmap) {
        Log.d(TAG, "downscaleCenterCrop");
        return scaleCenterCrop(bitmap,
                SharedPrefs.getInt("nativeWidth") * 2,
                SharedPrefs.getInt("nativeHeight")
        );
    }

    /**
     * Center-crops to exactly the native width and height stored in prefs.
     */
    private static Bitmap centerCropToNative(Bitmap bitmap) {
        return scaleCenterCrop(bitmap,
                SharedPrefs.getInt("nativeWidth"),
                SharedPrefs.getInt("nativeHeight")
        );
    }


    /**
     * Fills the target with no empty borders by scaling with the larger of the two ratios and
     * centering, so overflow on one axis is cut equally from both sides. Example: 2000x1000 into
     * 1080x1920 gives scale max(0.54, 1.92) = 1.92, a 3840x1920 image drawn at left -1380, top 0.
     */
    private static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
        Log.d(TAG, "scaleCenterCrop");
        // A zero dimension falls back to 1080x1920; both values are replaced even if only one was
        // zero.
        if (newWidth == 0 || newHeight == 0) {
            newWidth = 1080;
            newHeight = 1920;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Keeps the source's pixel config so the result has the same format.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        // Marks the bitmap as resized for setWallpaper's mode-2 branches.
        scaledToNative = true;

        return dest;
    }


    /**
     * Resizing runs before any effects, so effects work on the resized bitmap, and both levels are
     * parsed before the first applyEffects call.
     */
    static void setWallpaper(Bitmap bitmap, int bitmapMode, Context context) {
        WallpaperManager manager = WallpaperManager.getInstance(context.getApplicationContext());
        boolean crop = SharedPrefs.getBoolean("home_crop");
        useOpacity = SharedPrefs.getBoolean("use_opacity");
        useBlur = SharedPrefs.getBoolean("use_blur");
        useGrayscale = SharedPrefs.getBoolean("use_grayscale");
        // Reset on every call so flags from the previous wallpaper don't carry over.
        scaledToNative = false;
        oversized = false;

        // 100 * 1024 * 1024 is 104,857,600 bytes; e.g. a 6000x5000 ARGB_8888 bitmap is 120,000,000
        // bytes and counts as oversized.
        if (bitmap.getByteCount() > 100 * 1024 * 1024) {    // 100 MiB
            Crashlytics.setInt("bitmapMode", bitmapMode);
            Crashlytics.log(1, "WallpaperHelper", "bitmap > 100 MB");
            oversized = true;
            Log.e(TAG, "Oversized Bitmap: " + bitmap.getByteCount());
        }

        // Lock-only mode or the home_crop pref always crops to native size; otherwise only an
        // oversized bitmap is reduced, to twice the native width.
        if (crop || bitmapMode == 1) {
            bitmap = centerCropToNative(bitmap); // Pre-crop to native wallpaper ratio
        } else if (oversized) {
            bitmap = downscaleCenterCrop(bitmap); // Downscale if required
        }

        // An unparsable fx_opacity resets both the level and the stored pref to 50, so the next
        // call parses cleanly.
        if (useOpacity) {
            try {
                opacityLevel = Integer.parseInt(SharedPrefs.getString("fx_opacity"));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                opacityLevel = 50;
                SharedPrefs.setString("fx_opacity", "50");
            }
        }

        // Same fallback as opacity, using fx_blur.
        if (useBlur) {
            try {
                //noinspection ConstantConditions
                blurLevel = Integer.parseInt(SharedPrefs.getString("fx_blur"));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                blurLevel = 50;
                SharedPrefs.setString("fx_blur", "50");
            }
        }

        if (bitmap != null) {
            // An absent or empty effects_which is treated as 2 and saved, so the parse below has a
            // value.
            if (!SharedPrefs.hasKey("effects_which")
                    || SharedPrefs.getString("effects_which").isEmpty()) {
                //noinspection ConstantConditions
                SharedPrefs.setString("effects_which", "2"); // Do both
            }

            int fxWhich = Integer.parseInt(SharedPrefs.getString("effects_which"));
            // -1 means that screen was not set; setBitmap returns 0 on failure, which the check
            // after the switch looks for.
            int lock_status = -1;
            int home_status = -1;

            // With effects on both screens they are applied once here, before any branch, so mode
            // 2 reuses the same result for home and lock.
            if (fxWhich == 2) { // Do both
                bitmap = applyEffects(bitmap, context);
            }

            try {
                bitmap.prepareToDraw();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // Set wp's

                    //noinspection WrongConstant
                    switch (bitmapMode) {
                        case 0: // Home only
                            if (fxWhich == 0) { // Only applyEffects to home
                                bitmap = applyEffects(bitmap, context);
                            }

                            home_status =
                                    manager.setBitmap(
                                            bitmap,
                                            null,
                                            false,
                                            WallpaperManager.FLAG_SYSTEM
                                    );

                            break;

                        case 1: // Lock only; crop done above
                            if (fxWhich == 1) { // Only applyEffects to lock
                                bitmap = applyEffects(bitmap, context);
                            }

                            lock_status =
                                    manager.setBitmap(
                                            bitmap,
                                            null,
                                            false,
                                            WallpaperManager.FLAG_LOCK
                                    );

                            break;

                        case 2: // Both
                            if (fxWhich == 2) { // Effects already applied; send to Home, then crop for Lock
                                home_status =
                                        manager.setBitmap(
                                                bitmap,
                                                null,
                                                false,
                                                WallpaperManager.FLAG_SYSTEM
                                        );
                                // scaledToNative is true after either an earlier crop or a
                                // downscale, so a downscaled oversized bitmap, at twice native
                                // width, also skips this crop before going to the lock screen.
                                if (!scaledToNative) { // If scaled above, don't repeat
                                    bitmap = centerCropToNative(bitmap);
                                }

                                lock_status =
                                        manager.setBitmap(
                                                bitmap,
                                                null,
                                                false,
                                                WallpaperManager.FLAG_LOCK
                                        );
                                break;
                            }
                            // Home gets the plain bitmap; the lock copy is cropped first, then
                            // given effects.
                            if (fxWhich == 1) { // Send to Home, then crop and applyEffects for Lock
                                home_status =
                                        manager.setBitmap(
                                                bitmap,
                                                null,
                                                false,
                                                WallpaperManager.FLAG_SYSTEM
                                        );
                                if (!scaledToNative) { // If scaled above, don't repeat
                                    bitmap = centerCropToNative(bitmap);
                                }
                                bitmap = applyEffects(bitmap, context);
                                lock_status =
                                        manager.setBitmap(
                                                bitmap,
                                                null,
                                                false,
                                                WallpaperManager.FLAG_LOCK
                                        );
                                break;
                            }
                            // This crop goes into a separate bitmap and runs whatever
                            // scaledToNative says, leaving the uncropped bitmap to receive effects
                            // for the home screen.
                            if (fxWhich == 0) { // Crop and send to Lock, then applyEffects and send to Home
                                Bitmap lockBitmap = centerCropToNative(bitmap);
                                lock_status =
                                        manager.setBitmap(
                                                lockBitmap,
                                                null,
                                                false,
                                                WallpaperManager.FLAG_LOCK
                                        );
                                bitmap = applyEffects(bitmap, context);

                                home_status =
                                        manager.setBitmap(
                                                bitmap,
                                                null,
                                                false,
                                                WallpaperManager.FLAG_SYSTEM
                                        );
                                break;
                            }

                            // Any other effects_which value in mode 2 sets neither screen and
                            // leaves both statuses at -1.
                            break;

                        // The flagless setBitmap result is not stored, so this path never reaches
                        // the failure report below.
                        default: // Any other mode: apply effects and set without flags
                            bitmap = applyEffects(bitmap, context);
                            manager.setBitmap(bitmap);
                            break;
                    }

                    // Only a result of 0 counts as failure; the -1 of a screen that was not set is
                    // ignored.
                    if (home_status == 0 || lock_status == 0) { // Set Failed
                        Crashlytics.setInt("bitmapMode", bitmapMode);
                        // The main result field holds the lock status for lock-only mode and the
                        // home status otherwise; mode 2 also records the lock status under a
                        // second key.
                        Crashlytics.setInt("setBitmap Result", bitmapMode == 1 ? lock_status : home_status);
                        if (bitmapMode == 2) {
                            Crashlytics.setInt("setBitmap Result (dupl)", lock_status);
                        }
                        Crashlytics.log(2, "WallpaperHelper", "setBitmap Failed");
                    }
                } else { // Set wp on pre-Nougat
                    // Before Nougat there are no home or lock flags, so the one bitmap is set
                    // whatever the bitmapMode, with the effects asked for either screen.
                    if (fxWhich != 2) bitmap = applyEffects(bitmap, context);
                    manager.setBitmap(bitmap);
                }

            } catch (IOException ex) { // Log Crashlytics data
                // Records the size and dimensions of the bitmap as it stood at the failure, which
                // may already be the cropped or effected version.
                if (bitmap != null) {
                    Crashlytics.setInt("BMP Size (byte)", bitmap.getByteCount());
                    Crashlytics.setInt("BMP Alloc (byte)", bitmap.getAllocationByteCount());
                    Crashlytics.setInt("BMP Density", bitmap.getDensity());
                    Crashlytics.setInt("BMP Width (px)", bitmap.getWidth());
                    Crashlytics.setInt("BMP Height (px)", bitmap.getHeight());
                } else {
                    Crashlytics.setString("BMP State", "null");
                }
                Crashlytics.logException(ex);
            }
        }
    }
}
