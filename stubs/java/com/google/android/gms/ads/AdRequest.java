package com.google.android.gms.ads;

import android.util.Log;

/**
 * Stand-in for an AdMob ad request (ads are not served here): building one only logs it.
 */
public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            Log.d("AdRequest", "ad request built");
            return new AdRequest();
        }
    }
}
