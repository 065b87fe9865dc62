/*
 * Keeps the player's audio output button in step with the mute state and the current audio device,
 * and shows it only while the player controller is visible and no phone call is active. Updates
 * arrive from ChannelController's AudioOutputListener callback, posted to the main thread, and
 * from a local broadcast. startHelper registers both and stopHelper removes them, so the two calls
 * must be paired. Taps on the container are forwarded to PlayerAudioOutputCallback.
 */
package com.motorola.dtv.activity.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.motorola.dtv.R
import com.motorola.dtv.player.AudioDevice
import com.motorola.dtv.player.AudioOutputListener
import com.motorola.dtv.player.ChannelController

class PlayerAudioHelper(
    private val context: Context,
    private val audioBtnContainer: LinearLayout,
    private val listener: PlayerAudioOutputCallback
) : AudioOutputListener {

    interface PlayerAudioOutputCallback {
        fun onOutputClicked()
    }

    /**
     * Nullable: if the container lacks this view, icon changes are skipped but the description and
     * visibility still update.
     */
    private val audioBtnImg: ImageView? = audioBtnContainer.findViewById(R.id.img_audio_output)
    /**
     * Used to move audio-selection callbacks onto the main thread before any view is touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only controllerDisplayed and controllerHidden change this. Hiding does not change the
     * container's visibility until the next refresh.
     */
    private var isControllerVisible: Boolean = false
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCurrentSelection()
        }
    }

    init {
        audioBtnContainer.setOnClickListener {
            listener.onOutputClicked()
        }
    }

    override fun onAudioSelectionChanged() {
        handler.post {
            updateCurrentSelection()
        }
    }

    /**
     * Refreshes once at start, so the button is correct before any callback or broadcast arrives.
     */
    fun startHelper() {
        updateCurrentSelection()
        ChannelController.getInstance().addAudioOutputListener(this)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("com.motorola.dtv.AUDIO_FOCUS_CHANGED"))
    }

    fun stopHelper() {
        ChannelController.getInstance().removeAudioOutputListener(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    fun controllerDisplayed() {
        isControllerVisible = true
        displayIconIfNeeded()
    }

    fun controllerHidden() {
        isControllerVisible = false
    }

    private fun displayIconIfNeeded() {
        // INVISIBLE rather than GONE keeps the button's space in the layout. The call state is
        // read again on every refresh.
        audioBtnContainer.visibility = if (isControllerVisible && isCallIdle()) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Mute takes priority over the audio device. For any device other than speaker, headset or
     * Bluetooth, the previous icon and description stay, but visibility is still recomputed.
     */
    private fun updateCurrentSelection() {
        var iconRes: Int? = null
        var descriptionRes: Int? = null
        val channelController = ChannelController.getInstance()
        if (channelController.isMuted()) {
            iconRes = R.drawable.ic_mute
            descriptionRes = R.string.talkback_audio_output_muted
        } else {
            when (channelController.currentAudioDevice) {
                AudioDevice.SPEAKER -> {
                    iconRes = R.drawable.ic_speaker_on
                    descriptionRes = R.string.talkback_audio_output_speaker
                }
                AudioDevice.HEADSET -> {
                    iconRes = R.drawable.ic_headphones
                    descriptionRes = R.string.talkback_audio_output_headset
                }
                AudioDevice.BLUETOOTH -> {
                    iconRes = R.drawable.ic_bluetooth
                    descriptionRes = R.string.talkback_audio_output_bluetooth
                }
                else -> {
                    // noop
                }
            }
        }
        if (iconRes != null) {
            audioBtnImg?.setImageResource(iconRes)
        }
        if (descriptionRes != null) {
            audioBtnContainer.contentDescription = context.getString(descriptionRes)
        }
        displayIconIfNeeded()
    }

    private fun isCallIdle(): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE
    }
}
