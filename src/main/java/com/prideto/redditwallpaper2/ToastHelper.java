package com.prideto.redditwallpaper2;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a short message at the bottom of an activity's content.
 */
final class ToastHelper {

    static void showSnackbar(Activity activity, String message, int duration) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, duration).show();
    }
}
