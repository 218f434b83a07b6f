/*
 * Robolectric tests of HomeActivity from launch onward. Each test resets androidx.startup, opens
 * the activity, then advances the main looper by set times to check the loading text, the app-open
 * toasts, the permission request and the unlock alarm. The times add up as follows: an ad load
 * answers after 1 s, the countdown goes 1% per 100 ms to reach 100% at 10 s, and a shown ad is
 * dismissed 3 s later. So by about 13 s the overlay is gone and the alarm is set.
 */
package com.valdario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.valdario.activity.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The loading screen and the app-open ads, through HomeActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ActivityController<HomeActivity> home;
    private TextView progress;

    @Before
    public void launch() throws Exception {
        // Each launch is a new process on a device: androidx.startup has run no initializer yet
        Field initializer = AppInitializer.class.getDeclaredField("sInstance");
        initializer.setAccessible(true);
        initializer.set(null, null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valdario.androidx-startup");
        // setup() runs create, start and resume, which starts the loading countdown.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        progress = home.get().findViewById(R.id.progres);
    }

    @After
    public void close() {
        // Stops and destroys the activity, then idles a second so callbacks posted by the teardown
        // run within this test.
        home.pause().stop().destroy();
        idle(1000);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private boolean alarmSet() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null;
    }

    /**
     * Stays in the background for one second, then idles 100 ms after resume so the work posted on
     * resume can run.
     */
    private void leaveAndComeBack() {
        home.pause().stop();
        idle(1000);
        home.restart().resume();
        idle(100);
    }

    @Test
    public void startAdLoadsWhenAppStarts() {
        // No ad is ready right after launch; the load callback arrives one second later.
        assertFalse(LiveWallpaperApplication.appOpenManager.isAdAvailable());
        idle(1000);
        assertTrue(LiveWallpaperApplication.appOpenManager.isAdAvailable());
    }

    @Test
    public void loadingScreenShowsProgress() {
        idle(2500);
        assertTrue(progress.isAttachedToWindow());
        // At 2.5 s the text reads 25/100%, one percent per 100 ms.
        assertEquals("25/100%", progress.getText().toString());
    }

    @Test
    public void loadingEndsWithStartAdThenOverlayGoesAndAlarmIsSet() {
        idle(10000);
        // At 10 s the start ad shows. The overlay stays while the ad is on screen, and the alarm
        // is not set yet.
        assertEquals("AppOpen on START", ShadowToast.getTextOfLatestToast());
        assertTrue(progress.isAttachedToWindow());
        assertFalse(alarmSet());

        // The ad is dismissed 3 s after it shows, so by 13 s loading has finished, the overlay is
        // gone and the alarm is set.
        idle(3000);
        assertFalse(progress.isAttachedToWindow());
        assertTrue(alarmSet());
        ShadowActivity.PermissionsRequest request = shadowOf(home.get()).getLastRequestedPermission();
        // By then a permission request with request code 500 has been made.
        assertEquals(500, request.requestCode);
    }

    @Test
    public void resumeAdShowsWhenAppComesBackAfterStartAd() {
        idle(13000);
        // The start ad was already dismissed, so coming back shows a second ad, the RESUME one.
        leaveAndComeBack();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("AppOpen on RESUME", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAdIsNotShownWhenAppComesBackDuringLoading() {
        idle(2000);
        // Leaving at 2 s, during loading, means that within 20 s more no ad toast appears at all.
        leaveAndComeBack();
        idle(20000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseHoldsTheCountdownUntilResume() {
        idle(2000);
        home.pause();
        // While paused the count does not move: 20 s later it still reads 20/100% and no ad has
        // shown.
        idle(20000);
        assertTrue(progress.isAttachedToWindow());
        assertEquals("20/100%", progress.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        home.resume();
        // The remaining 8 s of countdown plus 3 s of ad fit within these 13 s.
        idle(13000);
        assertEquals("AppOpen on START", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isAttachedToWindow());
        assertTrue(alarmSet());
    }

    @Test
    public void loadingEndsWhenStartAdFailsToShow() {
        // The activity finishes at 9.95 s, just before the ad shows, so its show fails for a
        // finishing activity. That failure still ends loading, removes the overlay and sets the
        // alarm.
        idle(9950);
        home.get().finish(); // the user leaves as the countdown ends
        idle(100);
        assertFalse(progress.isAttachedToWindow());
        assertTrue(alarmSet());
    }

    @Test
    public void adShowsOnHomeOpenedAgainFromNotification() {
        idle(14000);
        // The notification's CLEAR_TASK: the new HomeActivity comes up before the old one goes
        home.pause();
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup();
        home.stop().destroy();
        home = again;
        progress = again.get().findViewById(R.id.progres);
        // 13 s covers the new activity's own countdown and ad, after which its overlay is gone and
        // it has requested permission 500.
        idle(13000);
        assertFalse(progress.isAttachedToWindow());
        assertEquals(500, shadowOf(again.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void stopRemovesOverlayAndTellsListeners() {
        idle(2000);
        // Stopping at 2 s, during loading, ends loading at once. The overlay is removed and
        // loadingFinished sets the alarm.
        home.pause().stop();
        assertFalse(progress.isAttachedToWindow());
        assertTrue(alarmSet());
    }
}
