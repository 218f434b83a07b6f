package com.valdario;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.valdario.activity.HomeActivity;
import com.valdario.helpers.AppOpenManager;

public class LiveWallpaperApplication extends Application {
    /** Number of backgrounds; background i shows the raw image "s" + i. */
    public static final int BACKGROUNDS_COUNT = 3;

    public static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }

    /** The lowest index whose "backgrounds_" preference is still true (locked), or -1 when all are unlocked. */
    public static int nextBackgroundToUnlock(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(HomeActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        for (int i = 0; i < BACKGROUNDS_COUNT; i++) {
            if (preferences.getBoolean("backgrounds_" + i, true)) {
                return i;
            }
        }
        return -1;
    }
}
