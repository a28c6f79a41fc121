package com.prideto.redditwallpaper2;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import billing.ProBilling;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Application: gives static access to strings, analytics and the Pro state, initialises the
 * preferences helper and configures WorkManager, which starts on demand.
 */
public class App extends Application implements Configuration.Provider {

    static final int sdkVersion = Build.VERSION.SDK_INT;
    static FirebaseAnalytics analytics;
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPrefs.init(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Named getStr: a static getString(int) cannot hide Context's final instance method.
     */
    static String getStr(int resId, Object... formatArgs) {
        return instance.getResources().getString(resId, formatArgs);
    }

    static String getFormattedString(int resId, Object... formatArgs) {
        return getStr(resId, formatArgs);
    }

    /**
     * Pro ("ad-free") is whatever the store's billing answers.
     */
    static boolean isAdFree() {
        return ProBilling.isPurchased();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
