package com.prideto.redditwallpaper2;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Static access to Glide; the casts only hold while Glide returns GlideRequests instances.
 */
public final class GlideUtils {

    public static Glide getGlide(Context context) {
        return Glide.get(context);
    }

    public static GlideRequests getRequestManager(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests getRequestManagerForFragment(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }
}
