/*
 * Runs the launch screen and starts the unlock alarm. It adds itself as the LoadingManager's
 * listener before calling initStartInterstitial, and passes its pause, resume and stop on to that
 * manager. When the manager calls loadingFinished, it sets the unlock alarm only while some
 * background is still locked.
 */
package com.valdario.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valdario.LiveWallpaperApplication;
import com.valdario.helpers.LoadingManager;
import com.valdario.notification.AlarmService;

public class HomeActivity extends Activity implements LoadingManager.LoadingScreenListener {
    public static final String SHARED_PREFS_NAME = "live_wallpaper_prefs";

    private final LoadingManager loadingManager = new LoadingManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is added as a listener before initStartInterstitial, so it is already
        // registered when the manager starts its work.
        loadingManager.addLoadingScreenListener(this);
        loadingManager.initStartInterstitial(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loadingManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadingManager.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        loadingManager.onStop();
    }

    /** Schedules the first unlock alarm while a background is still locked. */
    @Override
    public void loadingFinished() {
        // A result of -1 means all BACKGROUNDS_COUNT backgrounds are unlocked, so no alarm is set.
        // If loading finishes again, startAlarm keeps a pending alarm rather than moving it later.
        if (LiveWallpaperApplication.nextBackgroundToUnlock(this) > -1) {
            new AlarmService(this).startAlarm();
        }
    }
}
