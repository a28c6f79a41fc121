package com.prideto.redditwallpaper2;

import android.content.Context;

import androidx.fragment.app.d_2;

import com.bumptech.glide.Glide;

/**
 * Static access to Glide; the casts only hold while Glide returns AppRequestManager instances.
 */
public final class GlideUtils {

    public static Glide getGlide(Context context) {
        return Glide.d(context);
    }

    public static AppRequestManager getRequestManager(Context context) {
        return (AppRequestManager) Glide.u(context);
    }

    public static AppRequestManager getRequestManagerForFragment(d_2 fragment) {
        return (AppRequestManager) Glide.v(fragment);
    }
}
