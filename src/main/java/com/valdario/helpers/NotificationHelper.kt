package com.valdario.helpers

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/** True when the user lets this app post notifications. */
fun areNotificationEnabled(context: Context, notificationManager: NotificationManager): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) notificationManager.areNotificationsEnabled()
    else NotificationManagerCompat.from(context).areNotificationsEnabled()
