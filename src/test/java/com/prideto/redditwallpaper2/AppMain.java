/*
 * Runs the app headless in Robolectric. It optionally starts an external process, then opens the
 * launcher activity. For each tap it searches the activity's views and then any showing dialog,
 * walks up to a clickable ancestor, clicks it, and follows any activity the click started. At the
 * end it prints what is on screen and draws the window into a PNG. The process is destroyed in a
 * finally block whatever happens.
 */
package com.prideto.redditwallpaper2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric from the manifest's launcher activity (README: "Start the app"),
 * taps the texts named in -Dapp.taps (comma-separated) one after another, then writes a PNG of the
 * screen to -Dapp.png and prints the texts on it. With -Dstandin.images=FOLDER the Reddit stand-in
 * serves that folder meanwhile. The latest toast is printed too. The screen is tall enough to show the whole launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AppMain {

    @Test
    public void start() throws Exception {
        String images = System.getProperty("standin.images", "");
        // null when no folder is given, so the finally block has nothing to destroy.
        Process standin = images.isEmpty() ? null : TestSupport.start(new File(images));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = open(launch);
            // An empty property splits into one "" and "a,,b" gives "a", "", "b"; the empty check
            // skips these gaps. Trailing empty pieces are already dropped by split.
            for (String tap : System.getProperty("app.taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                View target = find(screen.getWindow().getDecorView(), tap.trim());
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog is searched only when the activity has no match and the dialog is
                // still showing.
                if (target == null && dialog != null && dialog.isShowing()) {
                    target = find(dialog.getWindow().getDecorView(), tap.trim());
                }
                if (target == null) {
                    throw new AssertionError("nothing reads \"" + tap + "\" on " + screen.getClass().getSimpleName());
                }
                // A matched text is often a label inside a clickable row, so this climbs to the
                // nearest clickable ancestor. It stops at the decor view, whose parent is not a
                // View.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                idle();
                // Robolectric records started activities instead of launching them, so this reads
                // the recorded intent and builds the activity itself. Only intents with an
                // explicit component are followed; implicit ones are ignored.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    screen = open(next);
                }
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(screen.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            View root = screen.getWindow().getDecorView();
            // The decor view's laid-out size comes from the w360dp-h1400dp qualifiers;
            // createBitmap throws if either side is zero.
            Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(png));
            File out = new File(System.getProperty("app.png", "target/screen.png"));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 has no effect.
                png.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("PNG: " + out.getAbsolutePath());
        } finally {
            // Runs even when a tap fails with an AssertionError, so the external process never
            // outlives the run.
            if (standin != null) {
                standin.destroy();
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible before the looper
        // is drained.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of draining the main looper with 25 ms pauses, about half a second, let
        // work posted from background threads reach the main thread.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static View find(View view, String text) {
        // A hidden view's whole subtree is skipped, so text under a hidden parent can't be tapped
        // or printed.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact, case-sensitive match; the search is depth-first, so the first match in child
        // order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
