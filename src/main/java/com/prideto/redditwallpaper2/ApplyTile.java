/*
 * A Quick Settings tile that starts a manual wallpaper update and shows a toast when tapped. Each
 * time the tile starts or stops listening it is set to active again. Adding or removing the tile
 * stores the choice in the is_qs_added preference and in the using_qs_tile analytics property.
 */
package com.prideto.redditwallpaper2;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

public class ApplyTile extends TileService {

    @Override
    public void onClick() {
        super.onClick();
        UpdateScheduler.startManualUpdate("shortcut", this);
        Toast.makeText(this, "Getting new wallpaper...", Toast.LENGTH_LONG).show();
    }

    /**
     * The tile is forced to the active state each time, whatever the settings hold. The new state
     * is only shown after updateTile is called.
     */
    private void refreshTile() {
        Tile tile = this.getQsTile();

        tile.setState(Tile.STATE_ACTIVE);

        tile.updateTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        refreshTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        SharedPrefs.setBoolean("is_qs_added", true);
        App.analytics.setUserProperty("using_qs_tile", "true");
        refreshTile();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        SharedPrefs.setBoolean("is_qs_added", false);
        App.analytics.setUserProperty("using_qs_tile", "false");
    }
}
