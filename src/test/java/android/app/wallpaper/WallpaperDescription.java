package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in its method signatures;
 * the Android 15 runtime used here lacks it, so WallpaperManager could not load without this empty
 * stand-in. Nothing creates or reads one.
 */
public final class WallpaperDescription {
}
