package com.eldatec.libs.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every notification without its own channel shares this one and the settings it was first made
 * with.
 */
private const val DEFAULT_CHANNEL_ID = "com.eldatec.libs.notifications.default"

/**
 * Shows the notification, tagged with its code, after the receiver has validated it; a tap opens
 * the app with the notification extras and a swipe sends DISMISS back to the receiver. The display
 * event is queued in the state for [NotificationEventSender.processPendingEvents].
 */
internal suspend fun displayInBackground(info: NotificationInfo, context: Context, receiver: NotificationBroadcastReceiver,
                                broadcastIntent: Intent) = withContext(Dispatchers.IO) {
    // Validation and the queued display event both use this state.
    val state = NotificationStatePersistence.load(context)
    // Checked before any channel is made, so an invalid notification creates no channel.
    if (!info.hasRequiredElements() || !receiver.validateNotification(state, context, info)) {
        Logger.warn(receiver, "Won't show invalid notification: %s", info)
        return@withContext
    }

    // Android refuses to create a channel with its own reserved default id, so the library has its own.
    val channelId = info.channelID ?: DEFAULT_CHANNEL_ID
    val manager = NotificationManagerCompat.from(context)
    // An existing channel is not updated here; new vibration, light or sound settings for the same
    // id have no effect on it.
    if (manager.getNotificationChannel(channelId) == null) {
        // Since Android 8 the channel, made with the first notification shown on it, holds the
        // vibration, lights and sound.
        manager.createNotificationChannel(NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(channelId)
                .setVibrationEnabled(info.vibrationPattern != null)
                .setVibrationPattern(info.vibrationPattern)
                .setLightsEnabled(info.lightOnMs > 0)
                .setLightColor(info.lightColorArgb)
                .setSound(if (info.isSoundEnabled()) Settings.System.DEFAULT_NOTIFICATION_URI else null, null)
                .build())
    }

    // Vibration, lights and sound set on the builder only count below Android 8, where there are
    // no channels.
    val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(info.smallIcon)
            .setContentTitle(info.title)
            .setContentText(info.text)
            .setTicker(info.ticker)
            .setPriority(info.priority)
            .setVisibility(info.visibility)
            .setAutoCancel(info.isAutoCancel)
            .setGroup(info.group)
            .setVibrate(info.vibrationPattern)
            .setLights(info.lightColorArgb, info.lightOnMs, info.lightOffMs)
            .setContentIntent(openIntent(context, info, broadcastIntent))
            .setDeleteIntent(PendingIntent.getBroadcast(context, info.hashCode(),
                    Intent(broadcastIntent).setAction(NotificationBroadcastReceiver.DISMISS_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    info.colorArgb?.let { builder.setColor(it) }
    // 0 means no large icon.
    if (info.largeIcon != 0) {
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, info.largeIcon))
    }
    // Null or 0 gives no big picture; its title and summary fall back to the notification's title
    // and text.
    info.bigPicture?.takeIf { it != 0 }?.let {
        builder.setStyle(NotificationCompat.BigPictureStyle()
                .bigPicture(BitmapFactory.decodeResource(context.resources, it))
                .setBigContentTitle(info.bigPictureTitle ?: info.title)
                .setSummaryText(info.bigPictureText ?: info.text))
    }
    // Replaces the builder's default flags, so sound is the only system default used.
    if (info.isSoundEnabled()) {
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND)
    }

    try {
        // Tag is the code and id is always 0, so a notification with the same code replaces the
        // shown one, and dismissInBackground cancels by the same pair.
        manager.notify(info.code, 0, builder.build())
    } catch (e: SecurityException) {
        // Notifications permission not granted
        Logger.warn(receiver, e)
        // No display event is queued for a notification that was not shown.
        return@withContext
    }
    state.addPendingEvent(NotificationEvent.forDisplayEvent(info))
    NotificationStatePersistence.save(context, state)
}

/**
 * Removes the notification shown under the info's code and queues the dismiss event.
 */
internal suspend fun dismissInBackground(info: NotificationInfo, context: Context) = withContext(Dispatchers.IO) {
    // Same code and id 0 as used in notify.
    NotificationManagerCompat.from(context).cancel(info.code, 0)
    // The dismiss event is queued even when nothing was showing under this code.
    val state = NotificationStatePersistence.load(context)
    state.addPendingEvent(NotificationEvent.forDismissEvent(info))
    NotificationStatePersistence.save(context, state)
}

private fun openIntent(context: Context, info: NotificationInfo, broadcastIntent: Intent): PendingIntent? {
    // isTargetMain or a null targetActivity opens the launch activity; with no launch intent the
    // notification has no tap action.
    val intent = if (info.isTargetMain || info.targetActivity == null) {
        context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
    } else {
        // The first branch takes every null targetActivity, so this cannot be null.
        Intent().setClassName(context, info.targetActivity!!)
    }
    // Copies the broadcast intent's extras into the activity intent.
    intent.putExtras(broadcastIntent)
    // The request code is info.hashCode(); with FLAG_UPDATE_CURRENT, notifications with equal
    // hashes share one PendingIntent and the later extras win.
    return PendingIntent.getActivity(context, info.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
