/*
 * Runs a first launch in Robolectric and prints each step as a user would see it. It starts the
 * androidx.startup provider, opens HomeActivity and prints the loading text every second until the
 * overlay detaches. Then it leaves and returns, fires the scheduled unlock alarm and lists the
 * notifications posted. idle advances the main looper in 100 ms steps and prints new toasts, such
 * as the app-open ones, so they appear in order with the other lines.
 */
package com.valdario;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.valdario.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here, doing only a device's part, and prints what a user
 * would see. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The number of toasts already printed, compared with ShadowToast's running count after each
     * step.
     */
    private int toastsSeen = 0;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers when the process starts
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valdario.androidx-startup");
        System.out.println("Launcher: opening HomeActivity");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // R.id.progres shows the loading text. It stays attached to the window only while the
        // overlay is shown, which ends the loop.
        TextView progress = home.get().findViewById(R.id.progres);
        while (progress.isAttachedToWindow()) {
            System.out.println("Loading screen: " + progress.getText());
            idle(1000);
        }
        System.out.println("Loading screen gone; permission asked: "
                + (shadowOf(home.get()).getLastRequestedPermission() != null));
        System.out.println("User: leaves the app and comes back");
        home.pause().stop();
        idle(1000);
        // restart and then resume is the lifecycle order for returning to a stopped activity.
        home.restart().resume();
        idle(4000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The time to the trigger is rounded to whole hours, so a one-day alarm set a few seconds
        // earlier still prints 24.
        System.out.println("AlarmManager: firing the unlock alarm set for in "
                + Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 3600000.0) + " h");
        alarms.fireAlarm(alarm);
        // Lets the fired alarm's broadcast run so the receiver can post its notification before
        // the notifications are listed.
        idle(100);
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /** Lets the main looper run for the given time, printing each toast shown meanwhile. */
    private void idle(long millis) {
        // The time is rounded up to whole 100 ms steps, so idle(150) runs two steps, 200 ms in
        // all.
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Only the latest text is printed, so two toasts shown within the same step appear as
            // one line.
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
