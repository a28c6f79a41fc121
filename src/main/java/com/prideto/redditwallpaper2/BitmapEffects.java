package com.prideto.redditwallpaper2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Wallpaper effects worked out on the pixels; levels run from 0 to 100.
 */
final class BitmapEffects {

    private static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap bitmapOf(int[] pixels, Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return result;
    }

    /**
     * Scales every pixel's alpha to the level: 100 keeps the image, 0 makes it transparent.
     */
    static Bitmap applyAlpha(Bitmap bitmap, int level) {
        int[] pixels = pixelsOf(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]) * level / 100;
            pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
        }
        return bitmapOf(pixels, bitmap);
    }

    /**
     * A box blur whose radius grows with the level, up to 25 pixels at 100.
     */
    static Bitmap applyBlur(Bitmap bitmap, int level, Context context) {
        int radius = level * 25 / 100;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = pixelsOf(bitmap);
        if (radius > 0) {
            int[] rows = new int[pixels.length];
            blurLines(pixels, rows, width, height, 1, width, radius);
            blurLines(rows, pixels, height, width, width, 1, radius);
        }
        return bitmapOf(pixels, bitmap);
    }

    /**
     * Averages each line of the image over a window of 2 * radius + 1 pixels, clamped at the edges.
     * A line holds length pixels, step apart; lines start lineStep apart.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep,
                                  int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + Math.min(Math.max(i, 0), length - 1) * step];
                a += Color.alpha(p); r += Color.red(p); g += Color.green(p); b += Color.blue(p);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = Color.argb(a / window, r / window, g / window, b / window);
                int leaving = in[start + Math.max(i - radius, 0) * step];
                int entering = in[start + Math.min(i + radius + 1, length - 1) * step];
                a += Color.alpha(entering) - Color.alpha(leaving);
                r += Color.red(entering) - Color.red(leaving);
                g += Color.green(entering) - Color.green(leaving);
                b += Color.blue(entering) - Color.blue(leaving);
            }
        }
    }

    /**
     * Replaces each pixel's colour by its luminance, keeping its alpha.
     */
    static Bitmap applyGrayscale(Bitmap bitmap) {
        int[] pixels = pixelsOf(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(p), gray, gray, gray);
        }
        return bitmapOf(pixels, bitmap);
    }
}
