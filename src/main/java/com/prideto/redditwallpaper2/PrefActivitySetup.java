package com.prideto.redditwallpaper2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class PrefActivitySetup extends AppCompatActivity {

    /**
     * Mirrors of the last stored subreddits; the up, down and swap buttons keep them in step with
     * the fields.
     */
    private String savedMainSub, savedAltSub;            // Last saved values for mainSub and altSub
    // Variable to define whether or not to show multi-screen options (true if android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    static final boolean isNougatOrLater = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    @BindView(R.id.homeInput)
    TextInputEditText mainSub;                      // EditTexts for inputting subreddits
    @BindView(R.id.lockInput)
    TextInputEditText altSub;
    @BindView(R.id.b_up)
    AppCompatImageButton up;                        // EditText Main/Alt navigation ImageButtons
    @BindView(R.id.b_down)
    AppCompatImageButton down;
    @BindView(R.id.b_swap)
    AppCompatImageButton swap;
    @BindView(R.id.main_sub)
    TextInputLayout mainSubLayout;                  // TextInputLayouts for subreddits
    @BindView(R.id.alt_sub)
    TextInputLayout altSubLayout;
    @BindView(R.id.sorting)
    ChipGroup sortGroup;                            // Chip group for the post sort
    @BindView(R.id.screenGroup)
    ChipGroup screenGroup;                          // Chip group for the wallpaper type (disabled on android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
    @BindView(R.id.low_sdk)
    AppCompatTextView lowSdk;                       // Disclaimer for android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N
    @BindView(R.id.use_alt)
    AppCompatCheckBox useAlt;                       // CheckBox toggle to enable or disable using alternate subreddits for lockscreen if android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    @BindView(R.id.b_presets)
    MaterialButton b_presets;                       // Presets button
    @BindView(R.id.adView)
    AdView mAdView;                                 // Banner ad

    /**
     * Creates a preset from the current subreddit fields
     * @param iconRes The integer resource for the icon picked
     * @param profileName The name for the profile
     */
    private void createProfile(final int iconRes, final String profileName) {
        // Assign it a unique profileId that didn't exist before
        if (!SharedPrefs.hasKey("last_profile_id")) SharedPrefs.setInt("last_profile_id", 0);
        // Seeded at 0 and incremented before reading, so the first profile gets id 1 and each
        // later one a larger id.
        SharedPrefs.setInt("last_profile_id", SharedPrefs.getInt("last_profile_id") + 1);
        // Without the alt checkbox the profile gets null for the alt subreddits, whatever the alt
        // field holds.
        final int profileId = SharedPrefs.getInt("last_profile_id");

        // Create the profile
        Profile newProfile = useAlt.isChecked()
                ? new Profile(iconRes, profileName, profileId, defaultIfEmpty(mainSub.getText().toString()), defaultIfEmpty(altSub.getText().toString()))
                : new Profile(iconRes, profileName, profileId, defaultIfEmpty(mainSub.getText().toString()), null);

        // Add the profile to the list of profiles and commit the change
        SharedPrefs.addProfile(newProfile);

        // For debugging: log all of the profiles to console
        for (Profile p : SharedPrefs.getProfiles()) Log.d("RWC-SetupActivity", p.getProfileId() + ": " + p.toString());

        // Launch the ProfileActivity with the name of the created preset as an extra
        final Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("created", profileName);
        startActivity(intent);
    }

    /**
     * Loads the saved main and alternate subreddits into the text fields.
     */
    private void loadSavedSubs() {
        // Load these subreddit fields into savedMainSub and savedAltSub
        savedMainSub = SharedPrefs.getString("mainSub");
        savedAltSub = SharedPrefs.getString("altSub");

        // Update the EditText fields with the loaded values
        mainSub.setText(savedMainSub);
        altSub.setText(savedAltSub);
    }

    /**
     * Returns the input, or the default subreddits (with a message) if the input is empty.
     * @return parsedTextInput Text input or default
     */
    private String defaultIfEmpty(String inputText) {
        if (inputText.isEmpty()) {
            // Shown for each empty field, so saving with both fields empty shows it twice.
            ToastHelper.showSnackbar(this, App.getStr(R.string.emptyInput_msg), 1500);
            // Subreddits are joined with "+", the same multi-subreddit form used elsewhere on this
            // screen.
            inputText = "wallpapers+verticalwallpapers";
        }
        return inputText;
    }

    /**
     * Updates the views based on what screen type is chosen.
     * @param wpType Wallpaper type (0=Homescreen, 1=Lockscreen, 2=Both w/same subreddits, 3=Both w/different subreddits)
     */
    void applyScreenType(int wpType) {
        // Apply different settings depending on the screen type selected
        switch (wpType) {
            // Types 0–2 match the chip order in screenGroup; 3 has no chip and is saved as type 2
            // with useAlt set.
            case 2: // Using both (simultaneous set)
                mainSubLayout.setHint(App.getStr(R.string.subreddits_textField));
                useAlt.setEnabled(true);
                useAlt.setText(App.getStr(R.string.useAltEnabled));
                break;
            // Leaves useAlt untouched; callers set the checkbox themselves.
            case 3: // Using both (dual set) -- show the alt views
                altSubLayout.setVisibility(View.VISIBLE);
                up.setVisibility(View.VISIBLE);
                down.setVisibility(View.VISIBLE);
                swap.setVisibility(View.VISIBLE);
                mainSubLayout.setHint(App.getStr(R.string.subreddits_homescreen));
                altSubLayout.setHint(App.getStr(R.string.subreddits_lockscreen));
                break;
            // Single-screen types uncheck useAlt, so a later save stores useAlt as false.
            case 1: // Using lockscreen only (single screen)
                mainSubLayout.setHint(App.getStr(R.string.subreddits_lockscreen));
                useAlt.setEnabled(false);
                useAlt.setChecked(false);
                useAlt.setText(App.getStr(R.string.useAltDisabled));
                break;
            case 0: // Using homescreen only (single screen)
                mainSubLayout.setHint(App.getStr(R.string.subreddits_homescreen));
                useAlt.setEnabled(false);
                useAlt.setChecked(false);
                useAlt.setText(App.getStr(R.string.useAltDisabled));
        }

        // Hide alt subreddit views and up-down-swap buttons if not using different subreddits for both screens.
        if (wpType != 3) {
            altSubLayout.setVisibility(View.GONE);
            up.setVisibility(View.GONE);
            down.setVisibility(View.GONE);
            swap.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the listeners for the chip groups, the alt checkbox, the up/down/swap buttons and the presets button.
     */
    private void setupListeners() {
        // Only one chip of a group stays unclickable: the checked one
        sortGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // -1 when no chip is checked; getChildAt(-1) returns null, hence the check below.
            final int index = group.indexOfChild(findViewById(checkedId));
            // Assumes exactly three chips. The checked chip is made unclickable so tapping it
            // again cannot clear the selection.
            group.getChildAt(0).setClickable(true);
            group.getChildAt(1).setClickable(true);
            group.getChildAt(2).setClickable(true);
            if (group.getChildAt(index) != null) group.getChildAt(index).setClickable(false);
        });
        if (isNougatOrLater) {
            // Action on wallpaper type group change: update the views for the selected type.
            screenGroup.setOnCheckedChangeListener((group, checkedId) -> {
                final int index = group.indexOfChild(findViewById(checkedId));
                group.getChildAt(0).setClickable(true);
                group.getChildAt(1).setClickable(true);
                group.getChildAt(2).setClickable(true);
                if (group.getChildAt(index) != null) group.getChildAt(index).setClickable(false);
                // The chip position is used directly as the wallpaper type, so chip order must
                // stay homescreen, lockscreen, both.
                applyScreenType(index);

                // Update the useAlt value based on which wallpaper type is selected
                if (checkedId == R.id.type2) {
                    useAlt.setEnabled(true);
                } else useAlt.setEnabled(false);
            });

            // Action on useAlt check change. Shows or hides the alt views when both screens are selected.
            useAlt.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Exit if the "both screens" type isn't selected
                if (screenGroup.getCheckedChipId() != R.id.type2) return;
                // Checked shows the separate alt field (type 3); unchecked returns to one list for
                // both screens (type 2).
                if (isChecked) applyScreenType(3);
                else applyScreenType(2);
            });

            // Copy the main subreddits into the alt field
            down.setOnClickListener(view -> {
                altSub.setText(mainSub.getText().toString());
                // The saved mirrors are copied along with the text so they keep matching the
                // fields.
                savedAltSub = savedMainSub;
            });

            // Copy the alt subreddits into the main field
            up.setOnClickListener(view -> {
                mainSub.setText(altSub.getText().toString());
                savedMainSub = savedAltSub;
            });

            // Swap the main and alt subreddits
            swap.setOnClickListener(view -> {
                // The main text is read before it is overwritten; otherwise both fields would end
                // up with the alt text.
                String mainText = mainSub.getText().toString();
                mainSub.setText(altSub.getText().toString());
                altSub.setText(mainText);
                savedMainSub = savedAltSub;
                savedAltSub = mainText;
            });
        }

        // Action on presets button push. Show upgrade dialog if not yet upgraded.
        b_presets.setOnClickListener(view -> {
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(PrefActivitySetup.this);
            View sheetView = LayoutInflater.from(PrefActivitySetup.this).inflate(R.layout.presets_bottom_sheet, null);
            MaterialButton b_savePreset = sheetView.findViewById(R.id.save_profile);
            MaterialButton b_loadPreset = sheetView.findViewById(R.id.load_profile);
            MaterialButton b_suggested = sheetView.findViewById(R.id.b_suggested);
            b_savePreset.setOnClickListener(buttonView -> {
                mBottomSheetDialog.cancel();
                if (App.isAdFree()) showCreatePresetDialog();
                else showUpgradeDialog();
            });
            b_loadPreset.setOnClickListener(buttonView -> {
                mBottomSheetDialog.cancel();
                // Current fields are saved first so ProfileActivity starts from the stored
                // settings.
                saveSettings();
                Intent intent = new Intent(PrefActivitySetup.this, ProfileActivity.class);
                // Request code 84 must match the case in onActivityResult.
                startActivityForResult(intent, 84);
            });
            mBottomSheetDialog.setContentView(sheetView);
            mBottomSheetDialog.show();

            // Action on suggested subreddits button click
            b_suggested.setOnClickListener(buttonView -> {
                final String[] subreddits =      // List of subreddits (MAKE SURE TO UPDATE ARRAY SIZE BELOW)
                        {
                                "wallpapers",
                                "wallpaperdump",
                                "Verticalwallpapers",
                                "nocontext_wallpapers",
                                "CityPorn",
                                "EarthPorn",
                                "SkyPorn",
                                "SpacePorn",
                                "TechnologyPorn",
                                "cyberpunk",
                                "ImaginaryLandscapes",
                                "ImaginaryStarscapes",
                                "astrophotography",
                                "lightpainting",
                                "itookapicture",
                                "NoTitle",
                                "CineShots",
                                "ComicWall",
                                "ShittyWallpapers"
                        };
                // Must equal the number of entries above; joinSelectedSubs indexes subreddits
                // by position in this array.
                final boolean[] checkedSubs = new boolean[19];

                // Records each tick as it happens; the button listeners read this array when
                // the dialog closes.
                DialogInterface.OnMultiChoiceClickListener dialogListener = (dialog, which, isChecked) -> checkedSubs[which] = isChecked;

                final AlertDialog.Builder subListDialog = new AlertDialog.Builder(PrefActivitySetup.this);
                subListDialog.setTitle(App.getStr(R.string.subSuggestListTitle));

                // Cancel button just dismisses the dialog
                subListDialog.setNeutralButton(App.getStr(R.string.cancel), null);

                // Set ok listener to overwrite the main Subreddit field
                subListDialog.setPositiveButton("Overwrite", (dialog, id) -> {
                    mBottomSheetDialog.cancel();

                    String selectedItems = joinSelectedSubs(checkedSubs, subreddits);
                    // An empty selection leaves the field as it was.
                    if (!selectedItems.isEmpty()) {
                        mainSub.setText(selectedItems);
                        ToastHelper.showSnackbar(PrefActivitySetup.this, "Subreddits overwritten", 1500);
                    }
                    dialog.dismiss();
                });

                // Append the selection to the main Subreddit field
                subListDialog.setNegativeButton("Add", (dialog, id) -> {
                    mBottomSheetDialog.cancel();

                    String selectedItems = joinSelectedSubs(checkedSubs, subreddits);
                    if (selectedItems.isEmpty()) {
                        dialog.dismiss();
                        return;
                    }
                    // Adds a "+" only when the field already has text, e.g. "art" plus
                    // EarthPorn and SkyPorn gives "art+EarthPorn+SkyPorn".
                    String newSubs = !mainSub.getText().toString().isEmpty() ? mainSub.getText().toString() + "+" + selectedItems : selectedItems;
                    ToastHelper.showSnackbar(PrefActivitySetup.this, "Subreddits added", 1500);
                    mainSub.setText(newSubs);
                    dialog.dismiss();
                });

                subListDialog.setMultiChoiceItems(subreddits, checkedSubs, dialogListener);
                subListDialog.create().show();
            });
        });
    }

    /**
     * Join all selected subreddits by a plus sign to format for Reddit
     */
    private String joinSelectedSubs(boolean[] checkedSubs, String[] subreddits) {
        StringBuilder selectedItemBuffer = new StringBuilder();
        // Loops over checkedSubs, so subreddits must be at least as long.
        for (int i = 0; i < checkedSubs.length; i++) {
            if (checkedSubs[i]) {
                selectedItemBuffer.append(subreddits[i]).append("+");
            }
        }

        // Remove the trailing plus sign
        String selectedItems = selectedItemBuffer.toString();

        if (!selectedItemBuffer.toString().equals("")) {
            // Example: entries 0 and 6 checked give "wallpapers+SkyPorn+", trimmed to
            // "wallpapers+SkyPorn". With nothing checked, "" is returned and no event is logged.
            selectedItems = selectedItems.substring(0, (selectedItems.length() - 1));
            Bundle bundle = new Bundle();
            bundle.putString("selected_items", selectedItems);
            App.analytics.logEvent("saved_suggest_sub", bundle);
        }
        return selectedItems;
    }

    /**
     * Saves the subreddits, the sort and the wallpaper type to SharedPrefs.
     */
    void saveSettings() {
        // Validate subreddits, set the fields again and save to SharedPrefs.
        savedMainSub = defaultIfEmpty(mainSub.getText().toString());
        SharedPrefs.setString("mainSub", savedMainSub);
        // The alt subreddits are only overwritten when useAlt is checked; otherwise the stored
        // value stays.
        if (useAlt.isChecked()) {
            savedAltSub = defaultIfEmpty(altSub.getText().toString());
            SharedPrefs.setString("altSub", savedAltSub);
        }
        SharedPrefs.setBoolean("useAlt", useAlt.isChecked());

        // Save sort type
        final String mySort;
        final int checkedSort = sortGroup.getCheckedChipId();
        // Any other chip, or none, saves "top".
        if (checkedSort == R.id.sort_hot) mySort = "hot";
        else if (checkedSort == R.id.sort_new) mySort = "new";
        else mySort = "top";
        SharedPrefs.setString("sortSub", mySort);

        // Determine what wallpaper type to save
        final int checkedId = screenGroup.getCheckedChipId();
        // Only 0, 1 or 2 are stored; the separate-subreddit mode is rebuilt from useAlt on load.
        int myType = 0;
        if (checkedId == R.id.type2) myType = 2;
        else if (checkedId == R.id.type1) myType = 1;

        // Save the wallpaper type in SharedPrefs
        SharedPrefs.setInt("wp_type", myType);
        // Set analytics user properties for wpType, useAlt and sort
        App.analytics.setUserProperty("wp_type", "" + myType);
        App.analytics.setUserProperty("use_alt", "" + useAlt.isChecked());
        App.analytics.setUserProperty("post_sort", mySort);
    }

    /** Bonus feature, only available if the user has upgraded
     * Create and show the save preset dialog. It has a custom layout inflated into the dialog along with a simple EditText for eventual input.
     */
    private void showCreatePresetDialog() {
        AlertDialog.Builder presetDialog = new AlertDialog.Builder(PrefActivitySetup.this);
        presetDialog.setTitle(App.getStr(R.string.dialog_title_create_preset));
        presetDialog.setMessage(App.getStr(R.string.dialog_msg_preset));

        // Inflate the custom EditText layout into the dialog.
        View saveDialogV = getLayoutInflater().inflate(R.layout.dialog_input_preset, null);
        TextInputEditText presetNameInput = saveDialogV.getRootView().findViewById(R.id.edittext);
        RadioGroup iconPicker = saveDialogV.getRootView().findViewById(R.id.preset_icon);

        // Show the custom EditText in the dialog
        presetDialog.setView(saveDialogV);
        String DIALOG_PRESET_CREATE_MSG = App.getStr(R.string.dialog_button_create);
        // Order must match the radio buttons in the icon picker, since the checked button's
        // position indexes this array.
        final int[] icons = {
                R.drawable.ic_reddit,
                R.drawable.ic_preset_baseline_landscape,
                R.drawable.ic_preset_android_studio,
                R.drawable.ic_preset_cellphone_link,
                R.drawable.ic_preset_camera
        };
        presetDialog.setPositiveButton(DIALOG_PRESET_CREATE_MSG, ((dialog, which) -> {
            // Determine which button in the RadioGroup was checked and retrieve its index in the group
            final RadioButton checkIcon = iconPicker.findViewById(iconPicker.getCheckedRadioButtonId());
            final int index = iconPicker.indexOfChild(checkIcon);
            final String nameString = presetNameInput.getText().toString();
            // An empty name is stored as "Unnamed".
            final String name = nameString.isEmpty() ? "Unnamed" : nameString;
            createProfile(icons[index], name);
        }));
        presetDialog.setNegativeButton(App.getStr(android.R.string.cancel), (d, which) -> d.cancel());

        // Show the keyboard when the dialog opens
        Dialog preset = presetDialog.create();
        // Set on the window before showing so the keyboard opens with the dialog.
        preset.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        preset.show();
    }

    /* Shown when saving a preset without having upgraded.
     * Create and show a dialog offering the upgrade.
     */
    private void showUpgradeDialog() {
        AlertDialog.Builder presetDialog = new AlertDialog.Builder(PrefActivitySetup.this);
        presetDialog.setTitle("Support development?");
        presetDialog.setMessage("Saving custom presets is a Pro feature, but you can still load the default ones.\n\nPro upgrades help keep the app updated with new features and fixes. ");
        presetDialog.setPositiveButton("Upgrade", (dialog, which) -> {
            Bundle bundle = new Bundle();
            bundle.putString("which", "preset_upgrade");
            App.analytics.logEvent("click_upgrade_preset", bundle);
            Intent intent = new Intent(this, AboutActivity.class);
            intent.putExtra("from_pref", true);
            startActivity(intent);
        });
        presetDialog.setNegativeButton("Later", (dialog, which) -> dialog.cancel());
        presetDialog.show();
    }

    /**
     * Binds the views, sets up the ad and applies the saved settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subreddit_setup);
        // Must follow setContentView, because the fields are looked up in that layout.
        ButterKnife.bind(this);

        // Hide the ad for ad-free users, otherwise request and show it.
        if (App.isAdFree()) {
            mAdView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }

        // Retrieve subreddit and wallpaper type settings from SharedPrefs
        boolean useAltEnabled;
        // wp_type indexes screenGroup's children below, so it must be 0, 1 or 2.
        int wpType = SharedPrefs.getInt("wp_type");
        String newSort = SharedPrefs.getString("sortSub");
        useAltEnabled = SharedPrefs.getBoolean("useAlt");

        // For Nougat and above, allow the multi screen options.
        if (isNougatOrLater) {
            // If useAlt, show the alt subreddit views.
            if (useAltEnabled) {
                // A saved useAlt takes precedence over wp_type for the views and shows the alt
                // field.
                applyScreenType(3);
                useAlt.setChecked(true);
            } else {
                applyScreenType(wpType);
                useAlt.setChecked(false);
            }

            // Apply the loaded wallpaper type to the views
            screenGroup.check(screenGroup.getChildAt(wpType).getId()); // Check the chip of the loaded wallpaper type
            // Matches the listener rule that the checked chip is not clickable.
            screenGroup.getChildAt(wpType).setClickable(false);              // and set clickable False
        } else { // Otherwise (below API Level 24), update the view to show this feature is not enabled
            // Type 0 also unchecks useAlt, which is then hidden.
            applyScreenType(0); // 0=Homescreen, then disable the wallpaper type options and the alt subreddit.
            useAlt.setVisibility(View.GONE);
            screenGroup.getChildAt(0).setEnabled(false);
            screenGroup.getChildAt(1).setEnabled(false);
            screenGroup.getChildAt(2).setEnabled(false);
            screenGroup.setClickable(false);
            lowSdk.setVisibility(View.VISIBLE);
        }

        // Check the saved sort chip, falling back to hot for unknown values
        switch (newSort) {
            // Child indices assume chip order hot, new, top.
            case "hot":
                sortGroup.check(R.id.sort_hot);
                sortGroup.getChildAt(0).setClickable(false);
                break;
            case "top":
                sortGroup.check(R.id.sort_top);
                sortGroup.getChildAt(2).setClickable(false);
                break;
            case "new":
                sortGroup.check(R.id.sort_new);
                sortGroup.getChildAt(1).setClickable(false);
                break;
            default:
                sortGroup.check(R.id.sort_hot);
                sortGroup.getChildAt(0).setClickable(false);
                // Unknown or missing sort values are written back as "hot" so the stored value
                // matches the screen.
                SharedPrefs.setString("sortSub", "hot");
        }

        // Set up the listeners after the saved state has been applied
        setupListeners();
        // Load saved subreddits into EditText views
        loadSavedSubs();
    }

    // Inflate the setup menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sub_setup, menu);
        return true;
    }

    /**
     * Handles the Up button, asking what to do with unsaved changes, and the save menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Comparison ignores case and leaves out the sort, so changing only letter case or the
        // sort finishes without asking.
        if (id == android.R.id.home) {
            // If there are unsaved changes, display the alert dialog
            if (!mainSub.getText().toString().equalsIgnoreCase(SharedPrefs.getString("mainSub"))
                    || !altSub.getText().toString().equalsIgnoreCase(SharedPrefs.getString("altSub"))
                    || screenGroup.getCheckedChipId() != screenGroup.getChildAt(SharedPrefs.getInt("wp_type")).getId()) {
                final AlertDialog.Builder unsavedDialog = new AlertDialog.Builder(this);
                unsavedDialog.setMessage(App.getStr(R.string.dialog_unsavedChg));
                unsavedDialog.setNegativeButton(App.getStr(R.string.dialog_unsavedDiscard), (dialog, which) -> {
                    // The caller gets RESULT_CANCELED on discard and RESULT_OK when saved.
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                    dialog.dismiss();
                });
                unsavedDialog.setPositiveButton(App.getStr(R.string.save), ((dialog, which) -> {
                    saveSettings();
                    setResult(RESULT_OK, new Intent());
                    finish();
                    dialog.dismiss();
                }));
                unsavedDialog.setNeutralButton(App.getStr(R.string.dialog_unsavedContinue), (dialog, which) -> dialog.dismiss());
                unsavedDialog.show();
            } else finish(); // If no unsaved changes, just finish the Activity
            return true;
        } else if (id == R.id.menu_sub_save) {
            saveSettings();
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the subreddits when a preset was applied in the ProfileActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only RESULT_OK reloads; other results fall through to the empty default.
            case 84:
                // If a profile was chosen
                if (resultCode == RESULT_OK) {
                    // Update the loaded subs to show the result
                    loadSavedSubs();
                    // Passes RESULT_OK on so the caller learns the stored subreddits changed.
                    setResult(RESULT_OK, new Intent());
                    ToastHelper.showSnackbar(this, "Preset applied", 1500);
                    break;
                }
            default:
        }
    }
}
