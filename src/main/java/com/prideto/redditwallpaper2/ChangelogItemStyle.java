/*
 * Extends the base class b: its V and k overrides first run the superclass code and then restyle
 * the view returned by holder.P(), giving bold italic text in V and 16 sp text in k. CREATOR lets
 * the style be recreated from a Parcel.
 */
package com.prideto.redditwallpaper2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;

import com.michaelflisar.changelog.internal.f_2;

import e.d.a.k.b;

class ChangelogItemStyle extends b {

    @Override
    public void V(f_2 parent, Context context, b_2 holder, e.d.a.m.b item, e.d.a.b config) {
        // The superclass runs first, so the typeface set on the next line replaces any typeface
        // the superclass applied.
        super.V(parent, context, holder, item, config);
        holder.P().setTypeface(null, Typeface.BOLD_ITALIC);
    }

    @Override
    public void k(f_2 parent, Context context, d_2 holder, e.d.a.m.c_2 item, e.d.a.b config) {
        super.k(parent, context, holder, item, config);
        holder.P().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Reads nothing from the parcel and returns a fresh instance, so any state held in the
        // base class b is not restored.
        public ChangelogItemStyle createFromParcel(Parcel in) {
            return new ChangelogItemStyle();
        }

        public ChangelogItemStyle[] newArray(int size) {
            return new ChangelogItemStyle[size];
        }
    };
}
