/*
 * Shows app-open ads when the app starts and when the process returns to the foreground, and loads
 * the next ad after each one closes. The constructor registers for activity callbacks and for
 * process lifecycle events, then starts loading the start placement. The activity callbacks keep
 * currentActivity pointing at the latest started or resumed activity. A foreground event shows the
 * held ad only when the last requested placement is the resume one, and that switch happens only
 * after an ad closes or fails to show. The load and show callbacks share appOpenAd, the loading
 * and showing flags and currentPlacementID, and one ad is held at a time.
 */
package com.valdario.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.valdario.LiveWallpaperApplication;
import com.valdario.R;
import com.valdario.activity.HomeActivity;

/** Intercept resume event flow. Be informed when app processes are started and on resume */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private final LiveWallpaperApplication myApplication;
    /**
     * Loaded ad waiting to be shown, or null when none is held; it is cleared only after a shown
     * ad closes or fails to show.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private Activity currentActivity;
    /**
     * Set only once the ad has appeared on screen, not when show is called; reset after it closes
     * or fails to show, and when a load fails.
     */
    private boolean isShowingAd = false;
    private boolean isLoadingAd = false;
    /**
     * Placement of the latest load request, kept even if that load fails; while it is empty,
     * onMoveToForeground does nothing.
     */
    private String currentPlacementID = "";
    /**
     * Selects the START toast text over RESUME. Set by the constructor, by any show call with a
     * listener, and when a HomeActivity is destroyed. Cleared on dismissal, on a failed show or on
     * a failed load.
     */
    private boolean appOpenForStartingApp = false;

    /**
     * Lets a caller of showAdIfAvailable continue once the ad closes or fails to show; it is not
     * called when no ad was held.
     */
    public interface AppOpenInterface { void appOpenDismissed(); }

    public AppOpenManager(@NonNull LiveWallpaperApplication myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Marks the first ad as the start ad before its load begins.
        appOpenForStartingApp = true;
        loadAppOpen(myApplication.getString(R.string.app_open)); // on start
    }

    private void askForNotificationPermission() {
        // On Android 13 and later, asks only when the permission is not granted and no rationale
        // is due; it uses whichever activity is current when the ad closes, with request code 500.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                currentActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !currentActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 500);
        }
    }

    // ad will be hidden, callback called, prepare for next ad request
    private void handleAfterAppOpenCallBack(Activity activity, AppOpenInterface listener){
        // The listener runs first, so the caller can continue before the next load starts.
        if(listener!=null) {
            listener.appOpenDismissed();
        }
        // Clearing the ad before loading is required, because loadAppOpen returns early while an
        // ad is held.
        appOpenAd = null;
        isShowingAd = false;
        // Each later load uses the resume placement, which is the value onMoveToForeground checks
        // for.
        loadAppOpen(activity.getString(R.string.app_open_on_resume)); // load ad on resume
        askForNotificationPermission();
    }

    /** Method to show ad if available. */
    public void showAdIfAvailable(
            @NonNull final Activity activity, String placementId, AppOpenInterface mAppOpenInterface) {
        // A listener marks this as the start ad, which only changes the toast text.
        if(mAppOpenInterface!=null) appOpenForStartingApp=true;
        // When nothing is held, or an ad is on screen, the call only asks for a load, and
        // loadAppOpen ignores that while an ad is held or loading.
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            appOpenForStartingApp = false;
                            handleAfterAppOpenCallBack(activity, mAppOpenInterface);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenForStartingApp = false;
                            handleAfterAppOpenCallBack(activity, mAppOpenInterface);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                            Toast.makeText(activity, appOpenForStartingApp ? "AppOpen on START" : "AppOpen on RESUME",
                                    Toast.LENGTH_SHORT).show();
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
        } else {
            loadAppOpen(placementId);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if(currentActivity!=null) {
            if(!currentPlacementID.isEmpty()) {
                // Example: after the start ad closes, currentPlacementID is the app_open_on_resume
                // string, so coming back from the background shows the loaded ad or starts a new
                // load. While it still holds the app_open placement, nothing happens; the
                // comparison ignores case.
                if(currentPlacementID.equalsIgnoreCase(currentActivity.getString(R.string.app_open_on_resume))) {
                    showAdIfAvailable(currentActivity, currentActivity.getString(R.string.app_open_on_resume), null);
                }
            }
        }
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /** Request an ad. */
    public void loadAppOpen(String placementId) {
        // Returns early while a request is pending or an ad is held, so at most one ad is loading
        // or waiting at a time.
        if (isLoadingAd || isAdAvailable()) { return; }
        isLoadingAd = true;
        currentPlacementID = placementId;
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) { appOpenAd = ad; isLoadingAd = false; }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves appOpenAd null, so the next show call starts a
                        // fresh load with its own placement.
                        isShowingAd = false; isLoadingAd = false; appOpenForStartingApp = false;
                    }
                };
        AppOpenAd.load(myApplication, currentPlacementID, getAdRequest(), loadCallback);
    }

    /** ActivityLifecycleCallback methods. */
    @Override
    public void onActivityStarted(@NonNull Activity activity) { currentActivity = activity; }
    @Override
    public void onActivityResumed(@NonNull Activity activity) { currentActivity = activity; }
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) { if(currentActivity==activity) currentActivity=null;
        if(activity instanceof HomeActivity) { appOpenForStartingApp = true; } }

    /** Unused methods. */
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) { }
    @Override
    public void onActivityPaused(@NonNull Activity activity) { }
    @Override
    public void onActivityStopped(@NonNull Activity activity) { }
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) { }
}
