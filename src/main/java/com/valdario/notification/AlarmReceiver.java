/*
 * Handles the periodic unlock alarm and device boot. On the alarm, whose action is the app's
 * package name, it takes the next locked wallpaper index and broadcasts it to the app. It then
 * stores that index in shared preferences and posts a notification that shows the wallpaper as a
 * big picture and opens HomeActivity. Afterwards it reschedules the alarm if another index
 * remains. On boot it only reschedules, through AlarmService's stopAlarm followed by startAlarm.
 */
package com.valdario.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valdario.LiveWallpaperApplication;
import com.valdario.R;
import com.valdario.activity.HomeActivity;
import com.valdario.helpers.NotificationApiHelper;
import com.valdario.helpers.NotificationHelperKt;
import com.valdario.helpers.ScalingPhotosHelper;

import java.io.InputStream;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Notification picture, rebuilt on every receive from the unlocked wallpaper or the launcher
     * icon.
     */
    public Bitmap pozadina;
    public final String CHANNEL_ONE_ID = "com.cikirandom.one";
    public final String CHANNEL_ONE_NAME = "Channel One";

    NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared to the package name ignoring case, so the alarm intent must carry
        // that action.
        if(intent.getAction().equalsIgnoreCase(context.getPackageName())) {
            String packageName = context.getPackageName();
            int bgToUnlock = LiveWallpaperApplication.nextBackgroundToUnlock(context);
            // A negative index means no wallpaper is left to unlock; then nothing is broadcast,
            // posted or rescheduled.
            if (bgToUnlock > -1) {
                // The action is the package name followed directly by custom_intent_action with no
                // separator, and the index travels in bd_unlock_index.
                String action = packageName + "custom_intent_action"; // custom broadcast receiver
                Intent customIntent = new Intent(action);
                customIntent.putExtra("bd_unlock_index", bgToUnlock);
                context.sendBroadcast(customIntent);

                // Stores false under backgrounds_ plus the index, for example backgrounds_3 for
                // index 3; apply writes it asynchronously.
                context.getSharedPreferences(HomeActivity.SHARED_PREFS_NAME,
                        Service.MODE_PRIVATE).edit().putBoolean("backgrounds_" + bgToUnlock, false).apply();

                try { // display wallpaper in notification
                    // Example: index 3 gives raw/s3, looked up as a raw resource; an unknown name
                    // gives id 0, so openRawResource throws and the icon below is used.
                    String imageUri =  "raw/s" + bgToUnlock;
                    int imageResource = context.getResources().getIdentifier(imageUri, "raw", packageName);
                    InputStream ims = context.getResources().openRawResource(imageResource);
                    Bitmap bitmap = BitmapFactory.decodeStream(ims);
                    ims.close();
                    // Passes 512 and 256 to the scaling helper to keep the notification picture
                    // small.
                    pozadina = ScalingPhotosHelper.scaleBitmapToDimension(bitmap, 512, 256);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure while reading or decoding falls back to the launcher icon, so
                    // the notification still has a picture.
                    pozadina = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                }

                // Used only by the builder for versions before 8.0; the 8.0 branch builds its own
                // platform style.
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(pozadina);

                // create notification channel and notification
                Intent homeIntent = new Intent(context, HomeActivity.class);
                // Clearing the task makes a tap start HomeActivity fresh instead of returning to
                // an older stack.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntent;
                // FLAG_IMMUTABLE was added in Android 6.0, so it is used from there on. Request
                // code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across alarms.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(context, 0, homeIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Nothing is posted when notifications are off, but the broadcast and preference
                // write above have already happened.
                if(NotificationHelperKt.areNotificationEnabled(context, notificationManager)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Creating a channel that already exists adds no second channel, so this
                        // can run on every alarm.
                        NotificationChannel channelOne = NotificationApiHelper.createChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channelOne);

                        Notification.Builder notification = NotificationApiHelper.createBuilder(context, CHANNEL_ONE_ID)
                                .setContentTitle(context.getString(R.string.notification_from))
                                .setContentText(context.getString(R.string.notification_main_text))
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setStyle(new Notification.BigPictureStyle().bigPicture(pozadina))
                                .addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text), pendingIntent)
                                .setAutoCancel(true);
                        // The fixed id 1250 makes each new unlock notification replace the
                        // previous one.
                        notificationManager.notify(1250, notification.build());
                    } else {
                        // Builder without a channel for versions before 8.0, which have no
                        // channels; DEFAULT_ALL turns on default sound, vibration and lights.
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(context.getString(R.string.notification_from))
                                .setContentText(context.getString(R.string.notification_main_text))
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setStyle(bigPictureStyle)
                                .setContentIntent(pendingIntent)
                                .addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text), pendingIntent);
                        notificationManager.notify(1250, notification.build());
                    }
                }

                // create new alarm
                AlarmService alarmService = new AlarmService(context);
                // Checked again after the preference write, so rescheduling stops once no further
                // index is returned.
                int bgNextUnlock = LiveWallpaperApplication.nextBackgroundToUnlock(context);
                if(bgNextUnlock > -1) {
                    // Stopping before starting keeps a single scheduled alarm.
                    alarmService.stopAlarm();
                    alarmService.startAlarm();
                }
            }
        } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // Scheduled alarms do not survive a reboot, so they are set again here.
            int bgNextUnlock = LiveWallpaperApplication.nextBackgroundToUnlock(context);
            if(bgNextUnlock > -1) { // only create a new alarm when there are locked wallpapers
                AlarmService alarmService = new AlarmService(context);
                alarmService.stopAlarm();
                alarmService.startAlarm();
            }
        }
    }
}
