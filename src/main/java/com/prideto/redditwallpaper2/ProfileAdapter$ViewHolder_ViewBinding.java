package com.prideto.redditwallpaper2;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.b.a;

/**
 * Fills the four ViewHolder fields from the row views; the icon field is bound from
 * R.id.preset_icon, so the id and the field name differ.
 */
public class ProfileAdapter$ViewHolder_ViewBinding implements Unbinder {

    public ProfileAdapter$ViewHolder_ViewBinding(ProfileAdapter.ViewHolder target, View source) {
        target.profileName = a.c(source, R.id.profile_name, "field 'profileName'", AppCompatTextView.class);
        target.subsMain = a.c(source, R.id.subs_main, "field 'subsMain'", AppCompatTextView.class);
        target.subsAlt = a.c(source, R.id.subs_alt, "field 'subsAlt'", AppCompatTextView.class);
        target.icon = a.c(source, R.id.preset_icon, "field 'icon'", AppCompatImageView.class);
    }
}
