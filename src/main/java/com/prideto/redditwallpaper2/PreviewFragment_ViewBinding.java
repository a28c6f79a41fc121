package com.prideto.redditwallpaper2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.b.a;

/**
 * Assigns each field through a.c with its view id, a field description and the expected type; the
 * ids must exist in activity_preview.
 */
public class PreviewFragment_ViewBinding implements Unbinder {

    public PreviewFragment_ViewBinding(PreviewFragment target, View source) {
        target.originSub = a.c(source, R.id.origin_sub, "field 'originSub'", TextView.class);
        target.screensWhich = a.c(source, R.id.screens_which, "field 'screensWhich'", TextView.class);
        target.previewHome = a.c(source, R.id.preview_home, "field 'previewHome'", ImageView.class);
        target.previewLock = a.c(source, R.id.preview_lock, "field 'previewLock'", ImageView.class);
    }
}
