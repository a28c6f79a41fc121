/*
 * Connects PreviewFragment's four view fields to views in an inflated layout and clears them again
 * on unbind.
 */
package com.prideto.redditwallpaper2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PreviewFragment_ViewBinding implements Unbinder {

    private PreviewFragment target;

    /**
     * Each lookup uses findRequiredViewAsType, which throws if the id is absent or the view is of
     * another class; the quoted string names the field in that error.
     */
    public PreviewFragment_ViewBinding(PreviewFragment target, View source) {
        this.target = target;

        target.originSub = Utils.findRequiredViewAsType(source, R.id.origin_sub, "field 'originSub'", TextView.class);
        target.screensWhich = Utils.findRequiredViewAsType(source, R.id.screens_which, "field 'screensWhich'", TextView.class);
        target.previewHome = Utils.findRequiredViewAsType(source, R.id.preview_home, "field 'previewHome'", ImageView.class);
        target.previewLock = Utils.findRequiredViewAsType(source, R.id.preview_lock, "field 'previewLock'", ImageView.class);
    }

    @Override
    public void unbind() {
        PreviewFragment target = this.target;
        // A second unbind throws, because target is nulled on the first call before the fields are
        // cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.originSub = null;
        target.screensWhich = null;
        target.previewHome = null;
        target.previewLock = null;
    }
}
