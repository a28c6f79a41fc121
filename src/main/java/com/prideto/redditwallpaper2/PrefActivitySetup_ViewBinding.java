/*
 * Connects the setup activity's view fields to the views of a given root view, and later clears
 * them. The constructor looks up thirteen views by id and stores each one in the matching activity
 * field. unbind drops the activity reference and sets the same thirteen fields back to null. The
 * target field is shared by both methods and marks whether the binding is still live.
 */
package com.prideto.redditwallpaper2;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class PrefActivitySetup_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind, and is null afterwards.
   */
  private PrefActivitySetup target;

  public PrefActivitySetup_ViewBinding(PrefActivitySetup target, View source) {
    this.target = target;

    // Each lookup throws if source lacks the id or the view has another type, and the message
    // names the field, so a layout mismatch fails here instead of as a later null dereference.
    target.mainSubLayout = Utils.findRequiredViewAsType(source, R.id.main_sub, "field 'mainSubLayout'", TextInputLayout.class);
    target.altSubLayout = Utils.findRequiredViewAsType(source, R.id.alt_sub, "field 'altSubLayout'", TextInputLayout.class);
    target.mainSub = Utils.findRequiredViewAsType(source, R.id.homeInput, "field 'mainSub'", TextInputEditText.class);
    target.altSub = Utils.findRequiredViewAsType(source, R.id.lockInput, "field 'altSub'", TextInputEditText.class);
    target.down = Utils.findRequiredViewAsType(source, R.id.b_down, "field 'down'", AppCompatImageButton.class);
    target.up = Utils.findRequiredViewAsType(source, R.id.b_up, "field 'up'", AppCompatImageButton.class);
    target.swap = Utils.findRequiredViewAsType(source, R.id.b_swap, "field 'swap'", AppCompatImageButton.class);
    target.screenGroup = Utils.findRequiredViewAsType(source, R.id.screenGroup, "field 'screenGroup'", ChipGroup.class);
    target.useAlt = Utils.findRequiredViewAsType(source, R.id.use_alt, "field 'useAlt'", AppCompatCheckBox.class);
    target.lowSdk = Utils.findRequiredViewAsType(source, R.id.low_sdk, "field 'lowSdk'", AppCompatTextView.class);
    target.sortGroup = Utils.findRequiredViewAsType(source, R.id.sorting, "field 'sortGroup'", ChipGroup.class);
    target.b_presets = Utils.findRequiredViewAsType(source, R.id.b_presets, "field 'b_presets'", MaterialButton.class);
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
  }

  @Override
  public void unbind() {
    PrefActivitySetup target = this.target;
    // A second unbind ends here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the activity from keeping references to views of a layout it no
    // longer uses.
    target.mainSubLayout = null;
    target.altSubLayout = null;
    target.mainSub = null;
    target.altSub = null;
    target.down = null;
    target.up = null;
    target.swap = null;
    target.screenGroup = null;
    target.useAlt = null;
    target.lowSdk = null;
    target.sortGroup = null;
    target.b_presets = null;
    target.mAdView = null;
  }
}
