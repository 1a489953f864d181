/*
 * Builds and posts the app's two kinds of notifications, battery status and charge reminder, each
 * on its own channel and under its own fixed ID. Each make function calls the matching
 * notification builder, which passes that kind's channel constants to getNotification.
 * getNotification registers the channel on Android 8.0 and later, adds a tap action that opens
 * RootActivity, and returns the built Notification. Each kind is posted with the same ID every
 * time, so a new message replaces the one of that kind already on screen instead of adding
 * another.
 */
package com.galmetia.smartwheel.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.galmetia.smartwheel.App
import com.galmetia.smartwheel.R
import com.galmetia.smartwheel.RootActivity

/**
 * Channel ID, name and description for battery-status notifications; the ID should stay stable,
 * since the system keys the user's settings for the channel on it.
 */
const val BATTERY_NOTIFICATION_CHANNEL_ID: String = "BATTERY_STATUS_NOTIFICATION"
const val BATTERY_NOTIFICATION_CHANNEL_NAME: String = "Eeyo Battery Status Notifications"
const val BATTERY_NOTIFICATION_CHANNEL_DESCRIPTION: String = "Shows notifications when Eeyo's battery is charging or too low"
const val BATTERY_NOTIFICATION_ID: Int = 1

const val CHARGE_NOTIFICATION_CHANNEL_ID: String = "CHARGE_REMINDER_NOTIFICATION"
const val CHARGE_NOTIFICATION_CHANNEL_NAME: String = "Eeyo Charging Reminder Notifications"
const val CHARGE_NOTIFICATION_CHANNEL_DESCRIPTION: String = "Shows notifications when Eeyo's need to charge"
/**
 * The two kinds use distinct IDs, so a battery notification and a charge reminder can be shown at
 * the same time.
 */
const val CHARGE_NOTIFICATION_ID: Int = 2

@JvmField
val NOTIFICATION_TITLE: String = "Galmetia Eeyo"

//Constructs a notification, and returns Notification class instance.
private fun getNotification(
    notificationChannelName: String,
    notificationChannelDescription: String,
    notificationChannelId: String,
    context: Context,
    content: String,
    title: String,
    priority: Int
): Notification {

    // Channels exist only from API 26; creating a channel whose ID already exists updates its name
    // and description but keeps the importance it was first given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(
            notificationChannelId,
            notificationChannelName,
            importance
        )
        mChannel.description = notificationChannelDescription
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.createNotificationChannel(mChannel)
    }

    val notifyIntent = Intent(App.context, RootActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    // The request code is the current time cut down to an Int, so separate builds usually get
    // separate PendingIntents; FLAG_UPDATE_CURRENT refreshes the intent if one already matches.
    val notifyPendingIntent =
        PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

    // The priority set here matters only below API 26, because on newer versions the channel's
    // high importance decides. The vibration pattern of three 500 ms values means wait, vibrate,
    // wait.
    val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
        .setSmallIcon(R.drawable.notificate_icon)
        .setContentTitle(title)
        .setContentText(content)
        .setPriority(priority)
        .setStyle(NotificationCompat.BigTextStyle().bigText(content))
        .setContentIntent(notifyPendingIntent)
        .setVibrate(LongArray(3) { 500 })
    return notificationBuilder.build()
}

fun notificationBatteryStatus(
    context: Context,
    message: String,
    title: String = NOTIFICATION_TITLE,
    priority: Int = NotificationCompat.PRIORITY_HIGH,
): Notification {

    return getNotification(

        BATTERY_NOTIFICATION_CHANNEL_NAME,
        BATTERY_NOTIFICATION_CHANNEL_DESCRIPTION,
        BATTERY_NOTIFICATION_CHANNEL_ID,
        context,
        message,
        title,
        priority
    )
}


fun notificationChargeReminder(
    context: Context,
    message: String,
    title: String = NOTIFICATION_TITLE,
    priority: Int = NotificationCompat.PRIORITY_HIGH,
): Notification {
    return getNotification(

        CHARGE_NOTIFICATION_CHANNEL_NAME,
        CHARGE_NOTIFICATION_CHANNEL_DESCRIPTION,
        CHARGE_NOTIFICATION_CHANNEL_ID,
        context,
        message,
        title,
        priority
    )
}


fun makeBatteryStatusNotification(
    context: Context,
    message: String,
    title: String = NOTIFICATION_TITLE,
    priority: Int = NotificationCompat.PRIORITY_HIGH
) {
    NotificationManagerCompat.from(context).notify(
        BATTERY_NOTIFICATION_ID,
        notificationBatteryStatus(context, message, title, priority)
    )
}


fun makeChargingNotification(
    context: Context,
    message: String,
    title: String = NOTIFICATION_TITLE,
    priority: Int = NotificationCompat.PRIORITY_HIGH,
) {
    NotificationManagerCompat.from(context).notify(
        CHARGE_NOTIFICATION_ID,
        notificationChargeReminder(context, message, title, priority)
    )
}
