/*
 * Robolectric tests that send the broadcasts an alarm or a boot would send to AlarmReceiver. After
 * each one they check the backgrounds_ locks in the shared preferences, the unlock broadcasts,
 * notification 1250 and the alarm left scheduled. A missing backgrounds_ key reads as locked, so
 * unlock() writes false to pick which background comes next.
 */
package com.valdario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.valdario.activity.HomeActivity;
import com.valdario.notification.AlarmReceiver;
import com.valdario.notification.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The unlock alarm and boot, through AlarmReceiver as the system delivers the intents. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(HomeActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Each key is written with commit, which returns only after the write, so the values are in
     * place before the next broadcast is sent.
     */
    private void unlock(int... indexes) {
        for (int index : indexes) {
            prefs.edit().putBoolean("backgrounds_" + index, false).commit();
        }
    }

    /**
     * The broadcast is sent explicitly to AlarmReceiver, then the main looper runs so Robolectric
     * can dispatch it; without the idle nothing would have run when the assertions check.
     */
    private void deliver(String action) {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction(action));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Keeps only the intents with the unlock action out of every broadcast the app sent, including
     * the ones deliver itself sent.
     */
    private List<Intent> unlockBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.valdariocustom_intent_action".equals(intent.getAction())).toList();
    }

    @Test
    public void unlockAlarmUnlocksNextBackgroundAndNotifies() {
        // The package name is the action AlarmService puts on its alarm intent, so this arrives as
        // a fired unlock alarm.
        deliver(app.getPackageName());

        assertFalse(prefs.getBoolean("backgrounds_0", true));
        assertTrue(prefs.getBoolean("backgrounds_1", true));
        // The first unlock broadcast carries the unlocked index, 0, as bd_unlock_index; a value of
        // -1 would mean the extra is missing.
        assertEquals(0, unlockBroadcasts().get(0).getIntExtra("bd_unlock_index", -1));
        Notification notification = notifications.getNotification(1250);
        assertEquals("New wallpaper unlocked", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new live wallpaper is ready for you.", notification.extras.getString(Notification.EXTRA_TEXT));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // 512 x 256, as Notification shrinks it to its 416 dp wide maximum
        assertEquals(416, picture.getWidth());
        // 208 keeps the 2:1 ratio of 512 x 256, since 416 / 2 = 208.
        assertEquals(208, picture.getHeight());
        assertEquals(0xFFC62828, picture.getPixel(10, 10));

        // the alarm that is left set reaches the receiver and unlocks the next one
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling lets the fired alarm's broadcast reach the receiver before backgrounds_1 is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("backgrounds_1", true));
    }

    @Test
    public void lastUnlockSetsNoNewAlarm() {
        // With 0 and 1 unlocked, this delivery unlocks 2, the last one. After it no background is
        // locked, so the test expects a notification and no follow-up alarm.
        unlock(0, 1);
        deliver(app.getPackageName());
        assertFalse(prefs.getBoolean("backgrounds_2", true));
        assertEquals(1, notifications.size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nothingHappensWhenAllAreUnlocked() {
        // With all three unlocked, the receiver is expected to send no broadcast, post no
        // notification and set no alarm.
        unlock(0, 1, 2);
        deliver(app.getPackageName());
        assertTrue(unlockBroadcasts().isEmpty());
        assertEquals(0, notifications.size());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void unlockHappensWithNotificationsOff() {
        // With notifications off, only the notification is dropped; the unlock and its broadcast
        // still take place.
        notifications.setNotificationsEnabled(false);
        deliver(app.getPackageName());
        assertEquals(0, notifications.size());
        assertFalse(prefs.getBoolean("backgrounds_0", true));
        assertEquals(1, unlockBroadcasts().size());
    }

    @Test
    public void bootSetsAlarmOnlyWhileBackgroundsAreLocked() {
        // Background 2 is still locked, so a boot schedules exactly one alarm.
        unlock(0, 1);
        deliver(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(1, alarms.getScheduledAlarms().size());

        // stopAlarm removes both the alarm and its PendingIntent first, otherwise the second check
        // would still see the alarm from the first boot.
        new AlarmService(app).stopAlarm();
        unlock(2);
        deliver(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void startAlarmKeepsThePendingAlarm() {
        AlarmService alarmService = new AlarmService(app);
        alarmService.startAlarm();
        long triggerAt = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // An hour passes, so an alarm set again would trigger later than the recorded time.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        alarmService.startAlarm();
        // There is still one alarm at the old time, because startAlarm found the pending intent
        // with FLAG_NO_CREATE and returned.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(triggerAt, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }
}
