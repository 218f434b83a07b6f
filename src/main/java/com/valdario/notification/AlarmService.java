/*
 * Sets one alarm through AlarmManager. It targets a broadcast PendingIntent to AlarmReceiver, with
 * request code 0 and the package name as action. Because that intent is the same on every call,
 * startAlarm and stopAlarm act on the same alarm, and a FLAG_NO_CREATE lookup tells whether it is
 * still pending.
 */
package com.valdario.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Sets and cancels the daily alarm that AlarmReceiver takes as the next unlock. */
public class AlarmService {
    private final Context context;
    private final AlarmManager alarmManager;

    public AlarmService(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent unlockIntent(int flag) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(context.getPackageName());
        // FLAG_IMMUTABLE is added to every flag passed in. With FLAG_NO_CREATE, the call returns
        // null when no matching intent exists, and creates nothing.
        return PendingIntent.getBroadcast(context, 0, intent, flag | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Sets the alarm a day ahead, unless it is still pending. */
    public void startAlarm() {
        if (unlockIntent(PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                unlockIntent(0));
    }

    public void stopAlarm() {
        PendingIntent pendingIntent = unlockIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            // The PendingIntent is cancelled as well as the alarm, so the next FLAG_NO_CREATE
            // lookup returns null and startAlarm can set a new alarm.
            pendingIntent.cancel();
        }
    }
}
