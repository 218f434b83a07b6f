/*
 * Static wrappers that build a notification builder and a notification channel with the Android
 * 8.0 API; callers must check the SDK version before calling them.
 */
package com.valdario.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Build;

public final class NotificationApiHelper {
    @TargetApi(Build.VERSION_CODES.O)
    public static Notification.Builder createBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
