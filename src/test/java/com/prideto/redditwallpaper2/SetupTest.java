/*
 * Exercises the subreddit setup screen, its preset dialogs, the preset list and the upgrade path,
 * all through Robolectric. Tests seed SharedPrefs, open the setup screen from its launcher row,
 * edit its fields and chips, and save or leave through menu items and dialogs; results are read
 * back from SharedPrefs, activity results, started intents and snackbars. Preset tests pass
 * started intents into newly built ProfileActivity or AboutActivity instances and hand results
 * back to setup. After each test the paid flag is cleared and snackbars are forgotten, since some
 * tests turn Pro on.
 */
package com.prideto.redditwallpaper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import billing.ProBilling;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @After
    public void unpaid() {
        // Tests that turn Pro on would otherwise leave it on for later tests.
        ProBilling.setPaidForTest(false);
        TestSupport.forgetSnackbars();
    }

    private static PrefActivitySetup openSetup() {
        return TestSupport.openFromLauncher("subreddits", PrefActivitySetup.class);
    }

    private static String text(TextInputEditText field) {
        return field.getText().toString();
    }

    @Test
    public void loadsAndSavesSubredditsSortAndTypeAndTheLauncherShowsThem() {
        SharedPrefs.setString("mainSub", "art");
        SharedPrefs.setString("altSub", "spaceporn");
        SharedPrefs.setString("sortSub", "top");
        SharedPrefs.setInt("wp_type", 2);
        SharedPrefs.setBoolean("useAlt", true);
        PrefActivitySetup setup = openSetup();
        assertEquals("art", text(setup.mainSub));
        assertEquals("spaceporn", text(setup.altSub));
        // The stored sort "top" and screen type 2 select the matching chips, and useAlt true makes
        // the lock-screen field visible.
        assertEquals(R.id.sort_top, setup.sortGroup.getCheckedChipId());
        assertEquals(R.id.type2, setup.screenGroup.getCheckedChipId());
        assertEquals(View.VISIBLE, setup.altSubLayout.getVisibility());

        setup.mainSub.setText("earthporn");
        setup.findViewById(R.id.sort_new).performClick();
        // Saving stores the edited main subreddit and the newly clicked sort while keeping type 2,
        // finishes the screen and returns RESULT_OK.
        shadowOf(setup).clickMenuItem(R.id.menu_sub_save);

        assertEquals("earthporn", SharedPrefs.getString("mainSub"));
        assertEquals("new", SharedPrefs.getString("sortSub"));
        assertEquals(2, SharedPrefs.getInt("wp_type"));
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Handing the result to the launcher rows refreshes the summary, with the lock line
        // showing the alt subreddit stored before the test.
        TestSupport.launcherRows().onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals("Home: /r/earthporn\nLock: /r/spaceporn",
                TestSupport.launcherRows().findPreference("subreddits").getSummary().toString());
    }

    @Test
    public void lockScreenSubredditsAreStoredOnlyWithUseAlt() {
        SharedPrefs.setString("altSub", "kept");
        SharedPrefs.setInt("wp_type", 2);
        PrefActivitySetup setup = openSetup();
        setup.altSub.setText("typed");
        // With useAlt not set the typed lock-screen text is ignored on save and the stored "kept"
        // stays.
        shadowOf(setup).clickMenuItem(R.id.menu_sub_save);
        assertEquals("kept", SharedPrefs.getString("altSub"));

        setup = openSetup();
        setup.useAlt.setChecked(true);
        assertEquals(View.VISIBLE, setup.altSubLayout.getVisibility());
        setup.altSub.setText("typed");
        shadowOf(setup).clickMenuItem(R.id.menu_sub_save);
        assertEquals("typed", SharedPrefs.getString("altSub"));
        assertTrue(SharedPrefs.getBoolean("useAlt"));
    }

    @Test
    public void upDownAndSwapMoveTheTexts() {
        SharedPrefs.setInt("wp_type", 2);
        SharedPrefs.setBoolean("useAlt", true);
        PrefActivitySetup setup = openSetup();
        setup.mainSub.setText("home");
        setup.altSub.setText("lock");
        // Swap exchanges the fields; down then copies main into alt and up copies alt into main,
        // so after swap both end as "lock" even once main is retyped as "new".
        setup.swap.performClick();
        assertEquals("lock", text(setup.mainSub));
        assertEquals("home", text(setup.altSub));
        setup.down.performClick();
        assertEquals("lock", text(setup.altSub));
        setup.mainSub.setText("new");
        setup.up.performClick();
        assertEquals("lock", text(setup.mainSub));
    }

    @Test
    public void anEmptyFieldSavesTheDefaultSubredditsWithAMessage() {
        PrefActivitySetup setup = openSetup();
        setup.mainSub.setText("");
        // An empty main field is not stored as empty: save writes the default pair and tells the
        // user.
        shadowOf(setup).clickMenuItem(R.id.menu_sub_save);
        assertEquals("wallpapers+verticalwallpapers", SharedPrefs.getString("mainSub"));
        assertEquals(App.getStr(R.string.emptyInput_msg), TestSupport.snackbar(setup));
    }

    @Test
    public void upWithUnsavedChangesAsksToDiscardSaveOrContinue() {
        SharedPrefs.setString("mainSub", "art");
        PrefActivitySetup setup = openSetup();
        // Up with nothing changed finishes straight away without a dialog.
        shadowOf(setup).clickMenuItem(android.R.id.home);
        assertTrue("no changes: Up just closes", setup.isFinishing());

        setup = openSetup();
        setup.mainSub.setText("changed");
        shadowOf(setup).clickMenuItem(android.R.id.home);
        // Neutral keeps editing; negative then discards, finishing with RESULT_CANCELED and
        // leaving "art" stored; positive in the third round saves and returns RESULT_OK.
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(setup.isFinishing());
        shadowOf(setup).clickMenuItem(android.R.id.home);
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertEquals("art", SharedPrefs.getString("mainSub"));

        setup = openSetup();
        setup.mainSub.setText("changed");
        shadowOf(setup).clickMenuItem(android.R.id.home);
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("changed", SharedPrefs.getString("mainSub"));
    }

    /**
     * Opens the presets dialog, then the suggested list, and clicks each given position, leaving
     * the list dialog open for the caller to confirm.
     */
    private static AlertDialog suggested(PrefActivitySetup setup, int... picks) {
        setup.b_presets.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_suggested).performClick();
        AlertDialog list = TestSupport.dialog();
        ListView items = list.getListView();
        for (int pick : picks) {
            // The position is passed as both position and id, matching what the list's click
            // handler is given.
            items.performItemClick(null, pick, pick);
        }
        return list;
    }

    @Test
    public void suggestedSubredditsOverwriteOrAddToTheField() {
        PrefActivitySetup setup = openSetup();
        setup.mainSub.setText("art");
        // Confirming with no picks leaves the field untouched.
        TestSupport.press(suggested(setup), DialogInterface.BUTTON_POSITIVE);
        assertEquals("an empty choice leaves the field", "art", text(setup.mainSub));

        // Negative adds the picks after the existing text with "+": positions 0 and 6 turn "art"
        // into "art+wallpapers+SkyPorn".
        TestSupport.press(suggested(setup, 0, 6), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("art+wallpapers+SkyPorn", text(setup.mainSub));

        // Positive replaces the text: position 5 alone gives "EarthPorn".
        TestSupport.press(suggested(setup, 5), DialogInterface.BUTTON_POSITIVE);
        assertEquals("EarthPorn", text(setup.mainSub));
    }

    @Test
    public void loadingAPresetReturnsToSetupWithItsSubreddits() {
        PrefActivitySetup setup = openSetup();
        setup.b_presets.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.load_profile).performClick();
        // Loading opens the preset list for a result; the same intent builds the list so the list
        // knows it was asked to pick.
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class, request).setup().get();
        RecyclerView list = profiles.findViewById(R.id.profile_list);
        // Four presets exist before any is added.
        assertEquals(4, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(profiles).getResultCode());
        // The list's result is delivered back to setup by hand, which then fills the main field
        // from preset 1.
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(Profile.createPresets().get(1).getSubredditsMain(), text(setup.mainSub));
        assertEquals("Preset applied", TestSupport.snackbar(setup));
    }

    @Test
    public void deletingAPresetRemovesItFromTheListAndStorage() {
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Context item 2 is selected with no row long-pressed, and afterwards the preset named
        // Futuristic is gone from storage and the adapter, leaving 3 of 4.
        profiles.onContextItemSelected(new RoboMenuItem(2));
        ArrayList<Profile> stored = SharedPrefs.getProfiles();
        assertEquals(3, stored.size());
        assertEquals(3, profiles.adapter.getItemCount());
        for (Profile p : stored) {
            assertFalse(p.getProfileName().equals("Futuristic"));
        }
    }

    @Test
    public void aRecycledPresetRowShowsTheLockScreenSubredditsOfItsNewPreset() {
        // A fifth preset with both main and lock-screen subreddits, landing at position 4 after
        // the four presets.
        SharedPrefs.addProfile(new Profile(R.drawable.ic_preset_camera, "Two", 1, "art", "sky"));
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        RecyclerView list = profiles.findViewById(R.id.profile_list);
        ProfileAdapter.ViewHolder row = (ProfileAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(0));
        // The same holder is bound first to position 0, whose preset shows no lock-screen line,
        // then to position 4, so the second check proves binding turns that line back on and fills
        // it.
        profiles.adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.subsAlt.getVisibility());
        profiles.adapter.onBindViewHolder(row, 4);
        assertEquals(View.VISIBLE, row.subsAlt.getVisibility());
        assertTrue(row.subsAlt.getText().toString().endsWith("sky"));
    }

    @Test
    public void savingAPresetUnpaidLeadsToAnUpgradeThatIsRefused() {
        PrefActivitySetup setup = openSetup();
        setup.b_presets.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save_profile).performClick();
        // Confirming the save prompt while unpaid leads to the about screen instead of storing a
        // preset.
        TestSupport.press(TestSupport.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent about = shadowOf(setup).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        screen.findViewById(R.id.b_upgrade).performClick();
        // The upgrade attempt fails in the test, so the app stays with ads and no fifth preset is
        // stored.
        assertEquals(App.getStr(R.string.about_purchase_failed), TestSupport.snackbar(screen));
        assertFalse(App.isAdFree());
        assertEquals(4, SharedPrefs.getProfiles().size());
    }

    @Test
    public void aProUserSavesANamedPresetWithItsIcon() {
        ProBilling.setPaidForTest(true);
        SharedPrefs.setString("mainSub", "art");
        PrefActivitySetup setup = openSetup();
        // With Pro on, setup hides its ad view.
        assertEquals("no ad for Pro", View.GONE, setup.mAdView.getVisibility());
        setup.b_presets.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save_profile).performClick();
        AlertDialog create = TestSupport.dialog();
        ((TextInputEditText) create.findViewById(R.id.edittext)).setText("Mine");
        ((android.widget.RadioGroup) create.findViewById(R.id.preset_icon)).getChildAt(4).performClick();
        TestSupport.press(create, DialogInterface.BUTTON_POSITIVE);

        ArrayList<Profile> stored = SharedPrefs.getProfiles();
        assertEquals(5, stored.size());
        Profile mine = stored.get(4);
        assertEquals("Mine", mine.getProfileName());
        assertEquals(R.drawable.ic_preset_camera, mine.getProfileIcon());
        assertEquals("art", mine.getSubredditsMain());
        // useAlt was never set, so the preset stores no lock-screen subreddits.
        assertNull(mine.getSubredditsAlt());
        // After saving, setup opens the preset list, which shows five rows and the created
        // message.
        Intent listed = shadowOf(setup).getNextStartedActivity();
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class, listed).setup().get();
        assertEquals(5, profiles.adapter.getItemCount());
        assertEquals("Preset \"Mine\" created", TestSupport.snackbar(profiles));
    }
}
