/*
 * Registers the app's notification channels: LOW at low importance and EVENT at high importance,
 * then deletes the DEFAULT channel. Notifications built with the LOW or EVENT ids fall into these
 * channels only after create has run.
 */
package com.motorola.dtv.service.notification

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.motorola.dtv.R

object DTVNotificationChannel {
    @JvmField
    var LOW = "low_channel"

    private var DEFAULT = "default_channel"

    @JvmField
    var EVENT = "event_channel"

    /**
     * TargetApi only silences the lint check. NotificationChannel does not exist below O, so this
     * must only be called on O or later.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.O)
    fun create(context: Context) {
        // If there is no NotificationManager, nothing is registered and nothing is deleted.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager != null) {
            val lowChannelName = context.getString(R.string.notification_channel_low)
            val lowChannel = NotificationChannel(LOW, lowChannelName, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(lowChannel)

            val eventChannelName = context.getString(R.string.notification_channel_event)
            val eventChannel = NotificationChannel(EVENT, eventChannelName, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(eventChannel)

            notificationManager.deleteNotificationChannel(DEFAULT)
        }
    }
}
