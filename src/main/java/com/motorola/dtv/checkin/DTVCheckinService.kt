/*
 * Gathers the usage counters, times and lists held in DTVCheckinData into key/value pairs and
 * publishes them as one CheckinEvent when a SESSION intent arrives. onHandleIntent handles each
 * intent on the IntentService worker thread. On API 26 and later it wraps that work between
 * enterForeground and leaveForeground. handleSend reads the shared DTVCheckinData fields in a
 * fixed order and skips null or non-positive values and empty lists. It hands the pairs to
 * writeCheckIn and then clears DTVCheckinData. writeCheckIn builds the event, copies the pairs
 * into it and publishes it through the content resolver, logging failures instead of throwing
 * them.
 */
package com.motorola.dtv.checkin

import android.app.IntentService
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.motorola.dtv.R
import com.motorola.dtv.service.notification.DTVNotificationChannel
import com.motorola.dtv.service.notification.NotificationId
import com.motorola.dtv.util.Logger
import java.util.Vector

/**
 * Passing TAG to IntentService names its single worker thread, on which queued intents are handled
 * one at a time.
 */
class DTVCheckinService
    : IntentService(TAG) {

    /**
     * Handles and sends all the collected statistics data to check-in service
     * @param intent
     */
    override fun onHandleIntent(intent: Intent?) {

        // Called before the intent is examined, so even a null or unknown intent promotes and then
        // demotes the service on API 26 and later.
        enterForeground();

        // A null intent skips all handling; only the foreground enter and leave take place.
        intent?.let {
            val action = intent.action
            Logger.d(TAG) {
                "received: $action"
            }
            // Only the SESSION action reaches handleSend; any other action, including a null one,
            // is only logged.
            if (ACTION_SEND_SESSION == action) {
                handleSend(action)
            } else {
                Logger.d(TAG) {
                    "unknown check in event received, will not process"
                }
            }
        }

        leaveForeground();
    }

    private fun enterForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification.Builder with a channel id exists from API 26, hence the version check;
            // the notification uses the LOW channel and shows the app name as both title and text.
            val notification = Notification.Builder(this, DTVNotificationChannel.LOW)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getText(R.string.app_name))
                .setSmallIcon(R.drawable.ic_not_small_icon)
                .build()
            // The id is fixed, so repeated calls across intents reuse the same foreground
            // notification.
            startForeground(NotificationId.DUMMY, notification)
        }
    }

    private fun leaveForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true removes the notification together with the foreground state.
            stopForeground(true)
        }
    }

    /**
     * Used to send all the collected data to Checkin
     * @param action
     */
    private fun handleSend(action: String) {


        // Pairs are appended in the order of the blocks below, so the version pair, when present,
        // is always first in the event.
        var attributes = Vector<KeyValuePair>()

        //Version
        try {
            // Flags 0 asks only for the basic PackageInfo of this app; a NameNotFoundException is
            // swallowed below and the version pair is simply left out.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo?.let {
                // longVersionCode exists from API 28; older releases fall back to the deprecated
                // int versionCode, e.g. a versionCode of 42 yields the string "42".
                val version = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    pInfo.versionCode.toString()
                }
                attributes.add(
                    KeyValuePair(
                        ACTION_VERSION,
                        version
                    )
                )
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        //Playback and recording

        DTVCheckinData.recordingCount?.takeIf { it > 0 }?.let {
            // Every counter and time block follows the same rule: null, zero or negative values
            // add nothing, e.g. a recordingCount of 0 is skipped while 5 adds the pair ("rec",
            // "5").
            attributes.add(KeyValuePair(ACTION_RECORDING, it.toString()))
        }

        DTVCheckinData.schedulingCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_SCHEDULING, it.toString()))
        }

        DTVCheckinData.schedulingPlayCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_SCHEDULING_PLAY, it.toString()))
        }

        //Channels

        DTVCheckinData.listChannelViewed.takeIf { it.isNotEmpty() }?.let {
            // Lists are skipped when empty and otherwise flattened by listToString, e.g. a list of
            // 12 and 15 becomes "12,15".
            attributes.add(KeyValuePair(ACTION_CHANNEL_VIEWED, listToString(it)))
        }

        DTVCheckinData.listChannelInfo.takeIf { it.isNotEmpty() }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_INFO, listToString(it)))
        }

        //Scans

        DTVCheckinData.listScans.takeIf { it.isNotEmpty() }?.let {
            attributes.add(KeyValuePair(ACTION_SCAN, listToString(it)))
        }

        //Media accessories

        DTVCheckinData.speakerTime?.takeIf { it > 0 }?.let {
            // Time values are sent as their plain toString text in whatever unit DTVCheckinData
            // holds them; no conversion happens here.
            attributes.add(KeyValuePair(ACTION_SPEAKER_TIME, it.toString()))
        }

        DTVCheckinData.headsetTime?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_HEADSET_TIME, it.toString()))
        }

        DTVCheckinData.bluetoothTime?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_BLUETOOTH_TIME, it.toString()))
        }

        //Position

        DTVCheckinData.portraitTime?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_PORTRAIT_TIME, it.toString()))
        }

        DTVCheckinData.landscapeTime?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_LANDSCAPE_TIME, it.toString()))
        }

        DTVCheckinData.pipTime?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_PIP_TIME, it.toString()))
        }

        //Misc

        DTVCheckinData.theme?.let {
            // Unlike the counters, theme has no value check: any non-null theme is sent as its
            // text property.
            attributes.add(KeyValuePair(ACTION_THEME, it.text))
        }

        DTVCheckinData.playCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_RECORDING_PLAY, it.toString()))
        }

        DTVCheckinData.renameCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_RENAME, it.toString()))
        }

        DTVCheckinData.loadChannelListCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_LOAD_CHANNEL_LIST, it.toString()))
        }

        DTVCheckinData.sleepTimerCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_SLEEP_TIMER, it.toString()))
        }

        DTVCheckinData.favoritesNavCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_FAVORITES_NAVIGATION, it.toString()))
        }

        DTVCheckinData.streamingTabCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_STREAMING_TAB, it.toString()))
        }

        DTVCheckinData.streamingStartCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_STREAMING_OPEN, it.toString()))
        }

        DTVCheckinData.streamingExternalCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_STREAMING_EXTERNAL, it.toString()))
        }

        //Gesture

        DTVCheckinData.gestureTooltipCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_TOOLTIP, it.toString()))
        }

        DTVCheckinData.gestureNotNowCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_NOT_NOW, it.toString()))
        }

        DTVCheckinData.gestureTryCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_TRY, it.toString()))
        }

        DTVCheckinData.gestureFinishedCount?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_FINISHED, it.toString()))
        }

        DTVCheckinData.gestureTutorialTime?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_TIME, it.toString()))
        }

        DTVCheckinData.gestureChannelChangeRollback?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_CH_BACK, it.toString()))
        }

        DTVCheckinData.gestureMuteChangeRollback?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_GESTURE_MUTE_BACK, it.toString()))
        }

        //Channel change

        DTVCheckinData.channelChgGesture?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_GESTURE, it.toString()))
        }

        DTVCheckinData.channelChgSpinner?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_SPINNER, it.toString()))
        }

        DTVCheckinData.channelChgList?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_LIST, it.toString()))
        }

        DTVCheckinData.channelChgArrowP?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_ARROW_P, it.toString()))
        }

        DTVCheckinData.channelChgArrowL?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_ARROW_L, it.toString()))
        }

        DTVCheckinData.channelChgPip?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_PIP, it.toString()))
        }

        DTVCheckinData.channelChgNotification?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_CHANNEL_CH_NOTIFICATION, it.toString()))
        }

        //Mute change

        DTVCheckinData.muteChgGestureP?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_MUTE_CH_GESTURE_P, it.toString()))
        }

        DTVCheckinData.muteChgGestureL?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_MUTE_CH_GESTURE_L, it.toString()))
        }

        DTVCheckinData.muteChgMenu?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_MUTE_CH_MENU, it.toString()))
        }

        DTVCheckinData.muteChgPip?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_MUTE_CH_PIP, it.toString()))
        }

        DTVCheckinData.muteChgNotification?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_MUTE_CH_NOTIFICATION, it.toString()))
        }

        //Volume change

        DTVCheckinData.volumeChgGestureU?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_VOLUME_GESTURE_UP, it.toString()))
        }

        DTVCheckinData.volumeChgGestureD?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_VOLUME_GESTURE_DOWN, it.toString()))
        }

        //Brightness change

        DTVCheckinData.brightnessChgGestureU?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_BRIGHTNESS_GESTURE_UP, it.toString()))
        }

        DTVCheckinData.brightnessChgGestureD?.takeIf { it > 0 }?.let {
            attributes.add(KeyValuePair(ACTION_BRIGHTNESS_GESTURE_DOWN, it.toString()))
        }


        // The event is written only when more than one pair was gathered, e.g. a version pair
        // alone (size 1) is not sent, while the version plus one counter (size 2) is.
        attributes.takeIf { it.size > 1 }?.let {
            writeCheckIn(
                CHECKIN_TAG,
                action,
                it.iterator()
            )
        }

        // Clearing runs whether or not anything was written, so skipped or unpublished values are
        // discarded and the next session starts from cleared data.
        DTVCheckinData.clearData()
    }

    /**
     * Used to send collected data to Checkin Service.
     * @param tag
     * @param action
     * @param details
     * @return true if the event was published
     */
    private fun writeCheckIn(
        tag: String,
        action: String,
        details: Iterator<KeyValuePair>
    ): Boolean {
        // Stays false unless publish returns normally; handleSend does not use the returned value.
        var result = false
        var event: CheckinEvent? = null

        try {
            /*
             * If Check-In is not available, this call throws NoClassDefFoundError.
             */
            event = CheckinEvent(
                tag,
                action,
                CHECKINVERSIONNAME
            )
        } catch (e: IllegalArgumentException) {
            // If the constructor rejects its arguments with IllegalArgumentException, event stays
            // null and all pairs are dropped.
            Logger.e(TAG) {
                "Error when publishing events $e"
            }
        } catch (e: NoClassDefFoundError) {
            Logger.e(TAG) {
                "Check-in not available, logging disabled"
            }
        }

        // Without an event, the details iterator is never consumed and false is returned.
        if (event != null) {
            try {
                // The iterator can be walked only once; an exception from next or setValue ends
                // the loop before publish, so no partially filled event is published.
                while (details.hasNext()) {
                    val attribute = details.next()
                    Logger.d(TAG) {
                        "Setting checkingEvent value for key = ${attribute.key}" +
                                "   and value = ${attribute.value}"
                    }
                    event.setValue(
                        attribute.key,
                        attribute.value
                    )
                }
                // Publishing goes through this service's ContentResolver, and result becomes true
                // only after this call returns.
                event.publish(contentResolver)
                result = true
            } catch (e: Exception) {
                Logger.e(TAG) {
                    "Error publishing checking data"
                }
            }
        }

        return result
    }

    // Joins the elements' toString values with commas and no spaces; an empty list gives "", a
    // single element gives just its text, and a null element becomes "null".
    private fun listToString(values: List<*>): String {
        var text = ""
        val sb = StringBuilder()
        if (!values.isEmpty()) {
            sb.append(values[0].toString())
            val cnt = values.size
            // Starts at index 1 because element 0 was appended without a leading comma, e.g. 3, 7,
            // 12 gives "3", then ",7" and ",12", for "3,7,12".
            for (i in 1 until cnt) {
                sb.append(",").append(values[i].toString())
            }
            text = sb.toString()
        }
        return text
    }

    companion object {
        /**
         * Log tag from Logger, also used as the IntentService worker thread name.
         */
        private val TAG = Logger.getTag()
        /**
         * Public so senders can build the one intent action this service acts on; every other
         * ACTION_ constant here is a key inside the published event.
         */
        const val ACTION_SEND_SESSION = "SESSION"
        private const val ACTION_VERSION = "APKVER"
        private const val ACTION_RECORDING = "rec"
        private const val ACTION_CHANNEL_VIEWED = "chvw"
        private const val ACTION_CHANNEL_INFO = "chinf"
        private const val ACTION_SCAN = "scan"
        private const val ACTION_SCHEDULING = "scd"
        private const val ACTION_SCHEDULING_PLAY = "scdp"
        private const val ACTION_SPEAKER_TIME = "spkt"
        private const val ACTION_HEADSET_TIME = "hdstt"
        private const val ACTION_BLUETOOTH_TIME = "btht"
        private const val ACTION_PORTRAIT_TIME = "portt"
        private const val ACTION_LANDSCAPE_TIME = "landt"
        private const val ACTION_PIP_TIME = "pipt"
        private const val ACTION_THEME = "theme"
        private const val ACTION_RECORDING_PLAY = "play"
        private const val ACTION_RENAME = "ren"
        private const val ACTION_LOAD_CHANNEL_LIST = "ldchl"
        private const val ACTION_SLEEP_TIMER = "sleep"
        private const val ACTION_FAVORITES_NAVIGATION = "favnav"
        private const val ACTION_STREAMING_OPEN = "strplay"
        private const val ACTION_STREAMING_EXTERNAL = "strext"
        private const val ACTION_STREAMING_TAB = "strtab"
        private const val ACTION_GESTURE_TOOLTIP = "gtip"
        private const val ACTION_GESTURE_NOT_NOW = "gnnow"
        private const val ACTION_GESTURE_TRY = "gtry"
        private const val ACTION_GESTURE_FINISHED = "gfinished"
        private const val ACTION_GESTURE_TIME = "gtime"
        private const val ACTION_GESTURE_CH_BACK = "gchback"
        private const val ACTION_GESTURE_MUTE_BACK = "gmback"
        private const val ACTION_CHANNEL_CH_GESTURE = "cchg"
        private const val ACTION_CHANNEL_CH_SPINNER = "cchs"
        private const val ACTION_CHANNEL_CH_LIST = "cchl"
        private const val ACTION_CHANNEL_CH_ARROW_P = "cchap"
        private const val ACTION_CHANNEL_CH_ARROW_L = "cchal"
        private const val ACTION_CHANNEL_CH_PIP = "cchpp"
        private const val ACTION_CHANNEL_CH_NOTIFICATION = "cchnt"
        private const val ACTION_MUTE_CH_GESTURE_P = "mchgp"
        private const val ACTION_MUTE_CH_GESTURE_L = "mchgl"
        private const val ACTION_MUTE_CH_MENU = "mchm"
        private const val ACTION_MUTE_CH_PIP = "mchpp"
        private const val ACTION_MUTE_CH_NOTIFICATION = "mchnt"
        private const val ACTION_VOLUME_GESTURE_UP = "vchup"
        private const val ACTION_VOLUME_GESTURE_DOWN = "vchd"
        private const val ACTION_BRIGHTNESS_GESTURE_UP = "bchup"
        private const val ACTION_BRIGHTNESS_GESTURE_DOWN = "bchd"
        /**
         * Passed as the tag argument of every CheckinEvent, with the intent action as its action
         * argument.
         */
        private const val CHECKIN_TAG = "MOT_DTV"
        /**
         * Passed unchanged as the third CheckinEvent constructor argument for every event.
         */
        private const val CHECKINVERSIONNAME = "1.4"
    }

}
