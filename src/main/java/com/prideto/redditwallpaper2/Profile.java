/*
 * Holds a named wallpaper profile: an icon resource, a numeric ID, a main subreddit list and an
 * optional alternate list, with subreddit names joined by '+'. createPresets builds the four
 * built-in profiles, which SharedPrefs uses as the starting list when none is stored. Gson writes
 * these objects to JSON and reads them back through their fields.
 */
package com.prideto.redditwallpaper2;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import java.util.ArrayList;

public class Profile {

    /**
     * Kept when the constructor receives an icon of 0.
     */
    private int profileIcon = R.drawable.ic_reddit;
    /**
     * The presets use -1 to -4.
     */
    private int profileId;
    private String profileName;
    private String subredditsMain;
    /**
     * Null for every preset.
     */
    private String subredditsAlt;

    /**
     * Constructor with an icon; an icon of 0 keeps the default icon.
     * @param icon resource id of icon to use in the profile selector
     * @param name name of profile to show to the user
     * @param id numerical ID
     * @param subsMain main subreddit list
     * @param subsAlt alternate subreddit list
     */
    Profile(@DrawableRes int icon, String name, int id, String subsMain, @Nullable String
            subsAlt) {
        if (icon != 0) {
            profileIcon = icon;
        }
        profileName = name;
        profileId = id;
        subredditsMain = subsMain;
        subredditsAlt = subsAlt;
    }

    static ArrayList<Profile> createPresets() {
        // Built fresh on each call and ordered -4, -3, -2, -1, so callers may add to the list
        // without affecting later calls.
        ArrayList<Profile> list = new ArrayList<>();
        Profile preset4 = new Profile(R.drawable.ic_preset_tooltip_text, "Quotes", -4,
                "picquotes+getmotivated+quotesporn+motivationalpics", null);
        Profile preset3 = new Profile(R.drawable.ic_preset_pine_tree, "Nature", -3,
                "landscapephotography+earthporn+skyporn+agricultureporn+aerialporn+" +
                        "autumnporn+lakeporn+seaporn+summerporn", null);
        Profile preset2 = new Profile(R.drawable.ic_preset_chip, "Futuristic", -2,
                "cyberpunk+imaginarycityscapes+futureporn+chinafuturism+imaginarycyberpunk",
                null);
        Profile preset1 = new Profile(R.drawable.ic_preset_material_design, "Minimal", -1,
                "amoledbackgrounds+minimalwallpaper", null);

        list.add(preset4);
        list.add(preset3);
        list.add(preset2);
        list.add(preset1);
        return list;
    }

    public int getProfileIcon() {
        return profileIcon;
    }

    public int getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getSubredditsAlt() {
        return subredditsAlt;
    }

    public String getSubredditsMain() {
        return subredditsMain;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public String toString() {
        // The icon is left out of this text.
        return "Profile{" +
                "profileId=" + profileId +
                ", profileName='" + profileName + '\'' +
                ", subredditsMain='" + subredditsMain + '\'' +
                ", subredditsAlt='" + subredditsAlt + '\'' +
                '}';
    }
}
