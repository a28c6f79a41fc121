/*
 * Screen that offers the app's shortcuts and helpers: a sticky notification toggle, a pinned
 * launcher shortcut, instruction dialogs for a quick settings tile and a launcher gesture, and a
 * shared task link, with a banner ad unless the app is ad free. onCreate binds the views with
 * ButterKnife, sends every button to the single onClick and hides options the device's SDK level
 * cannot use. The sticky notification state lives in the "sticky_on" preference, which decides
 * which of the two notification buttons is shown and is updated on each toggle.
 */
package com.prideto.redditwallpaper2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class WidgetsActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.adView) AdView mAdView;

    @BindView(R.id.b_remove_notif) MaterialButton bRemoveNotif;
    @BindView(R.id.b_persist_notif) MaterialButton bPersistNotif;
    @BindView(R.id.b_add_shortcut) MaterialButton bAddShortcut;
    @BindView(R.id.b_add_tile) MaterialButton bAddTile;
    @BindView(R.id.b_add_tasker) MaterialButton bAddTasker;
    @BindView(R.id.b_nova_instructions) MaterialButton bNovaInstructions;

    @BindView(R.id.sticky_notif_card) MaterialCardView stickyNotifCard;

    @BindView(R.id.appShortcutTv) TextView shortcutTv;
    @BindView(R.id.qsTileTv) TextView qsTileTv;

    //enable pinned shortcuts on supported launchers
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public static void addPinnedShortcut(Context context) {
        // ShortcutManager needs API 25, but pinning needs API 26 and launcher support, so on API
        // 25 or a launcher without support this does nothing.
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (App.sdkVersion >= Build.VERSION_CODES.O && shortcutManager.isRequestPinShortcutSupported()) {
            //build the pinned shortcut
            ShortcutInfo pinShortcutInfo =
                    new ShortcutInfo.Builder(context, "apply").build();
            // The callback intent is broadcast to the app once the user confirms the pin; it uses
            // request code 0 and no flags.
            PendingIntent mShortcutCallbackIntent =
                    PendingIntent.getBroadcast(context, 0, shortcutManager.createShortcutResultIntent(pinShortcutInfo), 0);
            shortcutManager.requestPinShortcut(pinShortcutInfo, mShortcutCallbackIntent.getIntentSender());
        }
    }

    private void sendPersistentNotifIntent(String state) {
        final int serviceId = 19985;
        Intent persistentNotif = new Intent(WidgetsActivity.this, PersistentNotificationService.class);
        persistentNotif.setAction("com.example.redditwallpaper2.PERSIST_NOTIF");
        persistentNotif.putExtra("state", state);

        final PendingIntent pIntent = PendingIntent.getBroadcast(this, serviceId, persistentNotif, PendingIntent.FLAG_UPDATE_CURRENT);

        // The broadcast is addressed to PersistentNotificationService by explicit class, carrying
        // the action and a "state" of "on" or "off".
        sendBroadcast(persistentNotif);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the window is created with it.
        setTheme(R.style.AppTheme_Fragment);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widgets);
        // Binding has to follow setContentView, since it looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);

        bAddShortcut.setOnClickListener(this);
        bAddTile.setOnClickListener(this);
        bPersistNotif.setOnClickListener(this);
        bRemoveNotif.setOnClickListener(this);
        bAddTasker.setOnClickListener(this);
        bNovaInstructions.setOnClickListener(this);

        // Ad-free users get the view hidden and no ad request is made.
        if (App.isAdFree()) {
            mAdView.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder().build(); //request for new ad
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }

        //enable pinned shortcut creation for supported launchers (sdk 25+)
        if (App.sdkVersion < Build.VERSION_CODES.N_MR1) {
            // Below API 25 the explanation text replaces the label, and the shortcut button is
            // disabled and hidden.
            shortcutTv.setText(App.getStr(R.string.appShortcut_lowSdk));
            bAddShortcut.setEnabled(false);
            bAddShortcut.setVisibility(View.GONE);
        }

        // Quick settings tiles need API 24, so on older devices the tile button is removed the
        // same way.
        if (App.sdkVersion < Build.VERSION_CODES.N) {
            qsTileTv.setText(App.getStr(R.string.qsTile_lowSdk));
            bAddTile.setEnabled(false);
            bAddTile.setVisibility(View.GONE);
        }

        // From API 23 the card stays, and if "sticky_on" is true, Persist is hidden and Remove is
        // shown; older devices hide the whole card.
        if (App.sdkVersion >= Build.VERSION_CODES.M) {
            if (SharedPrefs.getBoolean("sticky_on")) {
                bPersistNotif.setVisibility(View.GONE);
                bRemoveNotif.setVisibility(View.VISIBLE);
            }
        } else stickyNotifCard.setVisibility(View.GONE);

        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each toggle sends the broadcast, swaps the two buttons and saves the new state, so
            // onCreate shows the matching button next time.
            case R.id.b_remove_notif:
                sendPersistentNotifIntent("off");
                bPersistNotif.setVisibility(View.VISIBLE);
                bRemoveNotif.setVisibility(View.GONE);
                ToastHelper.showSnackbar(WidgetsActivity.this, "Removed sticky notification", 1500);
                SharedPrefs.setBoolean("sticky_on", false);

                break;
            case R.id.b_persist_notif:
                sendPersistentNotifIntent("on");
                bRemoveNotif.setVisibility(View.VISIBLE);
                bPersistNotif.setVisibility(View.GONE);
                ToastHelper.showSnackbar(WidgetsActivity.this, "Created sticky notification", 1500);
                SharedPrefs.setBoolean("sticky_on", true);

                break;
            case R.id.b_add_shortcut:
                // Matches the API 25 requirement of addPinnedShortcut; the button is already
                // hidden below that level.
                if (App.sdkVersion >= Build.VERSION_CODES.N_MR1) {
                    addPinnedShortcut(WidgetsActivity.this);
                }
                break;
            case R.id.b_add_tile:
                // Only shows instructions; the confirm button just dismisses the dialog.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WidgetsActivity.this);
                dialogBuilder.setTitle(App.getStr(R.string.dlgTitle_qsTilePrefix));
                dialogBuilder.setMessage(App.getStr(R.string.dlgMsg_qsTileInstructions));
                dialogBuilder.setNegativeButton(App.getStr(R.string.dialogBtn_confirm), (dialog, which) -> {
                    dialog.dismiss();
                });
                dialogBuilder.show();
                break;
            case R.id.b_nova_instructions:
                AlertDialog.Builder novaGestureBuilder = new AlertDialog.Builder(WidgetsActivity.this);
                novaGestureBuilder.setTitle(App.getStr(R.string.dlgTitle_novaGestureInstructions));
                novaGestureBuilder.setMessage(App.getStr(R.string.dlgMsg_novaGestureInstructions));
                novaGestureBuilder.setNegativeButton(App.getStr(R.string.dialogBtn_confirm), (dialog, which) -> {
                    dialog.dismiss();
                });
                novaGestureBuilder.show();
                break;
            case R.id.b_add_tasker:
                // Opens the shared task page in whatever app handles ACTION_VIEW for web links;
                // startActivity throws ActivityNotFoundException if no app does.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://taskernet.com/shares/?user=TASKERNET_USER_ID&id=Task%3AUpdate+Wallpaper%3A+RWC"));
                startActivity(intent);
        }

    }
}
