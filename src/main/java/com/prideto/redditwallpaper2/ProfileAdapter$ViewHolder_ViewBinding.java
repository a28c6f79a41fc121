/*
 * Fills ProfileAdapter.ViewHolder's name, subreddit and icon view fields from a profile_section
 * row, and clears them on unbind.
 */
package com.prideto.redditwallpaper2;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ProfileAdapter$ViewHolder_ViewBinding implements Unbinder {

    private ProfileAdapter.ViewHolder target;

    /**
     * Called through ButterKnife.bind in the holder's constructor; each lookup throws if its id is
     * missing or the view is of another class.
     */
    public ProfileAdapter$ViewHolder_ViewBinding(ProfileAdapter.ViewHolder target, View source) {
        this.target = target;

        target.profileName = Utils.findRequiredViewAsType(source, R.id.profile_name, "field 'profileName'", AppCompatTextView.class);
        target.subsMain = Utils.findRequiredViewAsType(source, R.id.subs_main, "field 'subsMain'", AppCompatTextView.class);
        target.subsAlt = Utils.findRequiredViewAsType(source, R.id.subs_alt, "field 'subsAlt'", AppCompatTextView.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.preset_icon, "field 'icon'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        ProfileAdapter.ViewHolder target = this.target;
        // Unbinding twice throws, because target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields lets the holder drop its references to the row's views.
        target.profileName = null;
        target.subsMain = null;
        target.subsAlt = null;
        target.icon = null;
    }
}
