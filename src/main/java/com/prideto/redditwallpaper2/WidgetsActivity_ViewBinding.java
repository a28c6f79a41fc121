/*
 * Connects the @BindView fields of WidgetsActivity to the views of its layout, in the form that
 * the ButterKnife Unbinder interface expects. The constructor looks up each of the ten views by id
 * in the given source view and casts it to the field's type. unbind clears the same ten fields and
 * the stored target, after which a second unbind throws IllegalStateException.
 */
package com.prideto.redditwallpaper2;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class WidgetsActivity_ViewBinding implements Unbinder {
  private WidgetsActivity target;

  public WidgetsActivity_ViewBinding(WidgetsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or the view has another
    // type; the quoted field name appears in that error.
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.shortcutTv = Utils.findRequiredViewAsType(source, R.id.appShortcutTv, "field 'shortcutTv'", TextView.class);
    target.qsTileTv = Utils.findRequiredViewAsType(source, R.id.qsTileTv, "field 'qsTileTv'", TextView.class);
    target.stickyNotifCard = Utils.findRequiredViewAsType(source, R.id.sticky_notif_card, "field 'stickyNotifCard'", MaterialCardView.class);
    target.bAddShortcut = Utils.findRequiredViewAsType(source, R.id.b_add_shortcut, "field 'bAddShortcut'", MaterialButton.class);
    target.bAddTile = Utils.findRequiredViewAsType(source, R.id.b_add_tile, "field 'bAddTile'", MaterialButton.class);
    target.bRemoveNotif = Utils.findRequiredViewAsType(source, R.id.b_remove_notif, "field 'bRemoveNotif'", MaterialButton.class);
    target.bPersistNotif = Utils.findRequiredViewAsType(source, R.id.b_persist_notif, "field 'bPersistNotif'", MaterialButton.class);
    target.bNovaInstructions = Utils.findRequiredViewAsType(source, R.id.b_nova_instructions, "field 'bNovaInstructions'", MaterialButton.class);
    target.bAddTasker = Utils.findRequiredViewAsType(source, R.id.b_add_tasker, "field 'bAddTasker'", MaterialButton.class);
  }

  @Override
  public void unbind() {
    WidgetsActivity target = this.target;
    // Clearing target first makes a second call fail here instead of touching the activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references lets the views be collected even while the activity object is
    // still alive.
    target.mAdView = null;
    target.shortcutTv = null;
    target.qsTileTv = null;
    target.stickyNotifCard = null;
    target.bAddShortcut = null;
    target.bAddTile = null;
    target.bRemoveNotif = null;
    target.bPersistNotif = null;
    target.bNovaInstructions = null;
    target.bAddTasker = null;
  }
}
