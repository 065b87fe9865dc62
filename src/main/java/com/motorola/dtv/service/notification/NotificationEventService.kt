/*
 * Turns command intents into scheduling notifications: a reminder or recording alert with a cancel
 * action, an ongoing alert with a watch action, and the removal of either one. Senders put a
 * Command value under Key.COMMAND along with the matching Key extras. onHandleIntent picks the
 * command and calls one show or hide method, which posts or cancels under a fixed NotificationId,
 * so a new post replaces the previous one of the same kind. On O and later the service stays in
 * the foreground with a low-importance placeholder notification from onCreate until onDestroy.
 */
package com.motorola.dtv.service.notification

import android.app.IntentService
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.StyleSpan
import androidx.core.app.NotificationCompat
import com.motorola.dtv.R

/** Shows and removes the scheduling notifications.
 *  Runs as a foreground IntentService, so the calls are handled off the main thread.
 */
class NotificationEventService : IntentService(TAG) {

    override fun onCreate() {
        super.onCreate()
        // The service enters the foreground before any intent is handled.
        enterForeground()
    }

    override fun onHandleIntent(intent: Intent?) {
        intent?.let {
            // A missing or unknown command reads as -1 and matches no branch, so the intent does
            // nothing.
            when (it.getIntExtra(Key.COMMAND, -1)) {
                Command.START_EVENT -> {
                    val programName = it.getStringExtra(Key.PROGRAM_NAME)
                    val channelName = it.getStringExtra(Key.CHANNEL_NAME) ?: ""
                    // A missing time reads as 0, which is formatted as the epoch start in local
                    // time.
                    val time = it.getLongExtra(Key.PROGRAM_TIME, 0L)
                    val isRecording = it.getBooleanExtra(Key.PROGRAM_IS_RECORDING, false)
                    val cancelIntent = it.getParcelableExtra<Intent>(Key.CANCEL_INTENT)
                    showEventNotification(channelName, programName, time, isRecording, cancelIntent)
                }
                Command.EVENT_ONGOING -> {
                    val duration = it.getLongExtra(Key.DURATION, 0L)
                    val programName = it.getStringExtra(Key.PROGRAM_NAME)
                    val channelName = it.getStringExtra(Key.CHANNEL_NAME) ?: ""
                    // A missing START_INTENT ignores the command; a missing CHANNEL_NAME gives an
                    // empty title.
                    val startIntent = it.getParcelableExtra<Intent>(Key.START_INTENT) ?: return
                    showEventOngoingNotification(startIntent, duration, channelName, programName)
                }
                Command.STOP_ONGOING -> {
                    hideOngoingNotification()
                }
                Command.REMOVE_EVENT_REMINDER -> {
                    removeEventNotification()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        leaveForeground()
    }

    /**
     * The text and subtitle depend on two things: whether the name is blank and whether this is a
     * recording. For example, a recording of "News" gets the recording subtitle and the recording
     * message with "News" in bold.
     */
    private fun showEventNotification(
        channelName: String,
        programName: String?,
        time: Long,
        isRecording: Boolean,
        cancelIntent: Intent
    ) {
        val starTime = DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_TIME)
        val compactName = programName ?: ""
        var stringId = R.string.scheduling_notification_title_reminder

        val program: SpannableString
        // A null or blank name uses an _empty message that takes only the start time. The subtitle
        // still follows isRecording.
        if (programName.isNullOrBlank()) {
            stringId = if (isRecording) {
                R.string.scheduling_notification_title_recording
            } else {
                R.string.scheduling_notification_title_reminder
            }
            val message = if (isRecording) {
                R.string.scheduling_notification_program_info_recording_empty
            } else {
                R.string.scheduling_notification_program_info_reminder_empty
            }
            program = SpannableString(getString(message, starTime))
        } else {
            val message = if (isRecording) {
                stringId = R.string.scheduling_notification_title_recording
                R.string.scheduling_notification_program_info_recording
            }
            else {
                stringId = R.string.scheduling_notification_title_reminder
                R.string.scheduling_notification_program_info_reminder
            }

            program = SpannableString(getString(message, compactName, starTime))
            // The name is found by its first occurrence in the formatted text, e.g. "News" is
            // bolded over 4 characters starting there.
            val nameStart = program.indexOf(programName)
            program.setSpan(StyleSpan(Typeface.BOLD), nameStart, nameStart + programName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val dummyIntent = Intent()
        // Tapping the notification sends an empty intent through getService, using request code
        // EVENT.
        val dummyPendingIntent = PendingIntent.getService(this, NotificationId.EVENT, dummyIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this, DTVNotificationChannel.EVENT)
            .setContentTitle(channelName)
            .setContentText(program)
            .setSmallIcon(R.drawable.ic_not_small_icon)
            .setColor(getColor(R.color.primary))
            .setContentIntent(dummyPendingIntent)
            .addAction(getCancelSchedulingAction(isRecording, cancelIntent))
            .setStyle(NotificationCompat.BigTextStyle().bigText(program))
            .setSubText(getString(stringId))
            .build()

        // These fields only take effect below O. From O onward, the EVENT channel's importance
        // decides sound and priority.
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND
        notification.priority = Notification.PRIORITY_HIGH

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify(NotificationId.EVENT, notification)
    }

    private fun getCancelSchedulingAction(isRecording: Boolean, cancelIntent: Intent): NotificationCompat.Action {
        // Its own request code keeps this pending intent separate from the watch action's. With
        // FLAG_UPDATE_CURRENT, a later equal intent replaces the extras of the earlier one.
        val cancelPendingIntent = PendingIntent.getService(this, CANCEL_ACTION_ID, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val actionTitleId = if (isRecording) {
            R.string.scheduling_notification_cancel_recording
        } else {
            R.string.scheduling_notification_cancel_reminder
        }
        val cancelIconDrawable = if (isRecording) {
            R.drawable.ic_not_cancel_recording
        } else {
            R.drawable.ic_not_cancel_reminder
        }
        return NotificationCompat.Action.Builder(
            cancelIconDrawable, getString(actionTitleId),
            cancelPendingIntent
        ).build()
    }

    private fun showEventOngoingNotification(startIntent: Intent, delayMillis: Long, channelName: String, programName: String?) {
        // A blank name falls back to a generic ongoing string, so the content text is never empty.
        val compactName = if (programName.isNullOrBlank()) {
            getString(R.string.scheduling_notification_ongoing)
        } else {
            programName
        }
        // The tap and the watch action send the same startIntent under different request codes,
        // which gives two separate pending intents.
        val pendingIntent = PendingIntent.getService(this, NotificationId.EVENT_ONGOING, startIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // setTimeoutAfter dismisses this notification once the DURATION extra, in milliseconds,
        // has passed.
        val notification = NotificationCompat.Builder(this, DTVNotificationChannel.EVENT)
            .setContentTitle(channelName)
            .setContentText(compactName)
            .setSmallIcon(R.drawable.ic_not_small_icon)
            .setContentIntent(pendingIntent)
            .setColor(getColor(R.color.primary))
            .setTimeoutAfter(delayMillis)
            .setSubText(getString(R.string.scheduling_notification_title_ongoing))
            .addAction(getStartAction(startIntent))
            .build()

        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND
        notification.priority = Notification.PRIORITY_HIGH

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify(NotificationId.EVENT_ONGOING, notification)
    }

    private fun getStartAction(startIntent: Intent): NotificationCompat.Action {
        val startPendingIntent = PendingIntent.getService(this, START_ACTION_ID, startIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Action.Builder(
            R.drawable.ic_not_small_icon, getString(R.string.scheduling_notification_event_watch),
            startPendingIntent
        ).build()
    }

    /**
     * Each cancel removes only the notification with its own ID, leaving the other kind in place.
     */
    private fun hideOngoingNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancel(NotificationId.EVENT_ONGOING)
    }

    private fun removeEventNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.cancel(NotificationId.EVENT)
    }

    private fun enterForeground() {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val notification = Notification.Builder(this, DTVNotificationChannel.LOW)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getText(R.string.app_name))
                .setSmallIcon(R.drawable.ic_not_small_icon)
                .build()

            // DUMMY differs from EVENT and EVENT_ONGOING, so this placeholder never replaces a
            // scheduling notification.
            startForeground(NotificationId.DUMMY, notification)
        }
    }

    private fun leaveForeground() {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the placeholder notification.
            stopForeground(true)
        }
    }

    /**
     * Extra names that the senders and this service must share exactly.
     */
    object Key {
        const val COMMAND = "command"
        const val PROGRAM_NAME = "program_name"
        const val CHANNEL_NAME = "channel_name"
        const val DURATION = "duration"
        const val START_INTENT = "start_intent"
        const val PROGRAM_TIME = "program_time"
        const val PROGRAM_IS_RECORDING = "is_recording"
        const val CANCEL_INTENT = "cancel_intent"
    }

    /**
     * Values read from Key.COMMAND. The default -1 is not among them, so a missing command is
     * ignored.
     */
    object Command {

        const val START_EVENT = 0

        const val EVENT_ONGOING = 1

        const val STOP_ONGOING = 2

        const val REMOVE_EVENT_REMINDER = 3
    }

    companion object {
        private val TAG = NotificationEventService::class.java.simpleName
        /**
         * Request codes for the two action pending intents, kept apart from the notification IDs
         * used as request codes elsewhere.
         */
        private const val CANCEL_ACTION_ID = 1002
        private const val START_ACTION_ID = 1003
    }
}
