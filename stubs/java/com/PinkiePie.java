package com;

import android.util.Log;

/**
 * Stand-in for the ad loading call (ads are not served here): it only logs that an ad was asked
 * for.
 */
public final class PinkiePie {

    public static void DianePie() {
        Log.d("PinkiePie", "ad load requested");
    }
}
