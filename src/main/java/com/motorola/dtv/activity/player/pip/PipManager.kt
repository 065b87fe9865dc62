/*
 * Builds the picture-in-picture parameters for the player and turns taps on their buttons into
 * PipManagerCallback calls. Each button is a RemoteAction whose PendingIntent broadcasts to
 * PipActionReceiver. That receiver re-sends the intent locally to the receiver registered here,
 * which maps the action string to one callback method and then asks for onUpdateActions. Phone
 * call state changes also ask for onUpdateActions, so the caller can call getPipParams again and
 * get buttons that match the current recording, mute and call state. The callback field is shared
 * by both listeners. It is live only between registerCallback and unregisterCallback, which must
 * be given a context for the same process.
 */
package com.motorola.dtv.activity.player.pip

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Rational

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.dtv.R
import com.motorola.dtv.player.ChannelController

class PipManager {

    companion object {
        private const val ACTION_PIP_PREVIOUS_CHANNEL = "com.motorola.dtv.pip.PREV_CHANNEL"
        private const val ACTION_PIP_NEXT_CHANNEL = "com.motorola.dtv.pip.NEXT_CHANNEL"
        private const val ACTION_PIP_UNMUTE = "com.motorola.dtv.pip.UNMUTE"
        private const val ACTION_PIP_MUTE = "com.motorola.dtv.pip.MUTE"
        /**
         * All four actions share this request code. Their PendingIntents stay distinct because
         * Android compares the intent action when it matches PendingIntents, and each action
         * string differs.
         */
        private const val REQUEST_CODE = 1
    }

    /**
     * Set by registerCallback and cleared by unregisterCallback. The listeners use safe calls, so
     * events that arrive after unregistering are ignored.
     */
    private var callback: PipManagerCallback? = null


    /**
     * Channel buttons are left out while recording, and the mute toggle is shown only when no call
     * is active. The toggle offers the opposite of the current mute state. Example: recording,
     * idle and muted gives one action, unmute. Not recording during a call gives two actions,
     * previous and next. The aspect ratio is always 16:9.
     */
    fun getPipParams(context: Context): PictureInPictureParams {
        val actions: MutableList<RemoteAction> = ArrayList()
        val controller = ChannelController.getInstance()
        if (!controller.isRecording) {
            actions.add(getPreviousAction(context))
            actions.add(getNextAction(context))
        }
        if (isCallIdle(context)) {
            if (controller.isMuted) {
                actions.add(getUnmuteAction(context))
            } else {
                actions.add(getMuteAction(context))
            }
        }
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(actions)
            .build()
    }

    /**
     * The callback is stored before the listeners are registered, so an event delivered right away
     * already finds a target.
     */
    fun registerCallback(context: Context, callback: PipManagerCallback) {
        this.callback = callback
        registerBroadcastReceiver(context)
        registerPhoneListener(context)
    }

    fun unregisterCallback(context: Context) {
        callback = null
        unregisterBroadcastReceiver(context)
        unregisterPhoneListener(context)
    }

    /**
     * The title string doubles as the content description. The four action builders differ only in
     * string, icon and action constant.
     */
    private fun getPreviousAction(context: Context): RemoteAction {
        val title = context.resources.getString(R.string.talkback_pip_previous_channel)
        val intent = Intent(context, PipActionReceiver::class.java)
            .apply {
                action = ACTION_PIP_PREVIOUS_CHANNEL
            }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return RemoteAction(
            Icon.createWithResource(context, R.drawable.ic_pip_prev_channel),
            title,
            title,
            pendingIntent
        )
    }

    private fun getNextAction(context: Context): RemoteAction {
        val title = context.resources.getString(R.string.talkback_pip_next_channel)
        val intent = Intent(context, PipActionReceiver::class.java)
            .apply {
                action = ACTION_PIP_NEXT_CHANNEL
            }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return RemoteAction(
            Icon.createWithResource(context, R.drawable.ic_pip_next_channel),
            title,
            title,
            pendingIntent
        )
    }

    /**
     * The sound-off icon marks the current muted state, while the tap requests unmute.
     * getMuteAction pairs the sound-on icon with mute in the same way.
     */
    private fun getUnmuteAction(context: Context): RemoteAction {
        val title = context.resources.getString(R.string.talkback_pip_unmute)
        val intent = Intent(context, PipActionReceiver::class.java)
            .apply {
                action = ACTION_PIP_UNMUTE
            }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return RemoteAction(
            Icon.createWithResource(context, R.drawable.ic_pip_sound_off),
            title,
            title,
            pendingIntent
        )
    }

    private fun getMuteAction(context: Context): RemoteAction {
        val title = context.resources.getString(R.string.talkback_pip_mute)
        val intent = Intent(context, PipActionReceiver::class.java)
            .apply {
                action = ACTION_PIP_MUTE
            }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        return RemoteAction(
            Icon.createWithResource(context, R.drawable.ic_pip_sound_on),
            title,
            title,
            pendingIntent
        )
    }

    /**
     * Any intent that matches the filter ends in onUpdateActions, even when no branch matches. The
     * audio focus action falls into that case and only triggers a refresh.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_PIP_PREVIOUS_CHANNEL -> callback?.onPreviousChannel()
                ACTION_PIP_NEXT_CHANNEL -> callback?.onNextChannel()
                ACTION_PIP_UNMUTE -> callback?.onUnmute()
                ACTION_PIP_MUTE -> callback?.onMute()
            }
            callback?.onUpdateActions()
        }
    }

    /**
     * A call state change only triggers a refresh, because getPipParams reads the call state
     * itself to decide whether to show the mute toggle.
     */
    private val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            this@PipManager.callback?.onUpdateActions()
        }
    }

    private fun registerBroadcastReceiver(context: Context) {
        val filter = IntentFilter()
        // This action has no handler in the when block. It is registered so that audio focus
        // changes refresh the buttons.
        filter.addAction("com.motorola.dtv.AUDIO_FOCUS_CHANGED")
        filter.addAction(ACTION_PIP_PREVIOUS_CHANNEL)
        filter.addAction(ACTION_PIP_NEXT_CHANNEL)
        filter.addAction(ACTION_PIP_UNMUTE)
        filter.addAction(ACTION_PIP_MUTE)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    private fun unregisterBroadcastReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    /**
     * Subscribes to call state changes only. Paired with LISTEN_NONE in unregisterPhoneListener,
     * which stops delivery for the same listener object.
     */
    private fun registerPhoneListener(context: Context) {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    private fun unregisterPhoneListener(context: Context) {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * True only in CALL_STATE_IDLE. Ringing and off-hook both count as busy and hide the mute
     * toggle.
     */
    private fun isCallIdle(context: Context): Boolean {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE
    }
}
