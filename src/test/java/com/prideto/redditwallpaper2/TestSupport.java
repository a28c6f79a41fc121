package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers for the tests: image folders for the Reddit stand-in, and waiting on the app's
 * background work while the main looper runs.
 */
final class TestSupport {

    /** Writes a solid-coloured image into root/sub, creating the folder. */
    static void image(File root, String sub, String name, int width, int height, int rgb) throws IOException {
        File dir = new File(root, sub);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), new File(dir, name));
    }

    /** Appends lines to root/sub/posts.properties. */
    static void side(File root, String sub, String... lines) throws IOException {
        try (FileWriter out = new FileWriter(new File(root, sub + "/posts.properties"), true)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
    }

    interface Images {
        void writeInto(File root) throws Exception;
    }

    /**
     * A folder of images that the Reddit stand-in serves on port 443 for one test class. The
     * stand-in runs in a JVM of its own, as the README starts it: under Robolectric the JDK's TLS
     * server does not work in the app's JVM.
     */
    static final class Standin extends ExternalResource {
        private final TemporaryFolder folder = new TemporaryFolder();
        private final Images images;
        private Process server;

        Standin(Images images) {
            this.images = images;
        }

        @Override
        protected void before() throws Throwable {
            folder.create();
            images.writeInto(folder.getRoot());
            server = start(folder.getRoot());
        }

        @Override
        protected void after() {
            server.destroy();
            folder.delete();
        }
    }

    static Process start(File root) throws IOException {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstandin.keystore=" + System.getProperty("standin.keystore"),
                "-cp", System.getProperty("standin.classes"), "standin.RedditStandIn", root.getPath())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // It prints one line once it listens.
        String line = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
        assertTrue("the stand-in did not start: " + line, line != null && line.startsWith("Reddit stand-in serving"));
        return server;
    }

    /**
     * WorkManager and Glide keep the first test's Application in statics; each test starts them
     * afresh with its own.
     */
    static void resetLibraries() throws ReflectiveOperationException {
        java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManagerImpl.setDelegate(null);
        Glide.tearDown();
        forgetSnackbars();
    }

    /**
     * Material holds a snackbar that waits behind the showing one only weakly, and Robolectric
     * drops the showing one's timeout when a test ends; a garbage collection could then lose the
     * next snackbar. A fresh manager has none showing.
     */
    static void forgetSnackbars() {
        try {
            java.lang.reflect.Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SettingsActivity launcher;

    /** Starts the launcher screen, taps the row with the given key and opens the screen it starts. */
    static <T extends Activity> T openFromLauncher(String rowKey, Class<T> type) {
        launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        launcherRows().findPreference(rowKey).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Starts the launcher screen and taps the switch row with the given key. */
    static void switchInLauncher(String key) {
        launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        launcherRows().findPreference(key).performClick();
    }

    static PreferenceFragmentCompat launcherRows() {
        return (PreferenceFragmentCompat) launcher.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The text of the snackbar showing on the activity, or null. */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for work whose end shows nowhere. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, failing after 60 s. */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
