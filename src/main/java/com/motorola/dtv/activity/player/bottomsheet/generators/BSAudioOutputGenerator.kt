/*
 * Supplies the audio-output entries of the bottom sheet and tells its listener to refresh when the
 * output selection changes or an "audiofocus_lost" local broadcast arrives. The listener is stored
 * both here and in the base class. setDataListener subscribes to ChannelController and
 * LocalBroadcastManager, and resetDataListener undoes both, so the two calls should be made in
 * pairs with the same context.
 */
package com.motorola.dtv.activity.player.bottomsheet.generators

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.actions.BSActionBase
import com.motorola.dtv.activity.player.bottomsheet.actions.BSBluetooth
import com.motorola.dtv.activity.player.bottomsheet.actions.BSHeadphone
import com.motorola.dtv.activity.player.bottomsheet.actions.BSMute
import com.motorola.dtv.activity.player.bottomsheet.actions.BSSpeaker
import com.motorola.dtv.player.AudioOutputListener
import com.motorola.dtv.player.ChannelController

/**
 * Generator of the Audio options.
 */
class BSAudioOutputGenerator : BSGeneratorBase(), AudioOutputListener {
    /**
     * Fixed display order. Entries are filtered again on every getList call and are never removed
     * from this list.
     */
    private val audioList = listOf(BSBluetooth(), BSHeadphone(), BSSpeaker(), BSMute())

    /**
     * Null before setDataListener and after resetDataListener, so broadcasts or selection
     * callbacks arriving in between are dropped.
     */
    private var listener: BSDataListener? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            listener?.onDataChanged()
        }
    }

    override fun getList(context: Context): List<BSActionBase> {
        return audioList.filter {
            it.canShow(context)
        }
    }

    /**
     * Sets the listener for the list of Audio options.
     */
    override fun setDataListener(context: Context, listener: BSDataListener) {
        super.setDataListener(context, listener)
        this.listener = listener
        ChannelController.getInstance().addAudioOutputListener(this)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(receiver, IntentFilter("audiofocus_lost"))
    }

    override fun resetDataListener(context: Context) {
        super.resetDataListener(context)
        listener = null
        ChannelController.getInstance().removeAudioOutputListener(this)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    // Show audio setting only if audio is muted or there are 2 or more audio outputs
    override fun canShow(context: Context): Boolean {
        val isMuted = ChannelController.getInstance().isMuted()
        // Example: if only one output passes its canShow and sound is not muted, the size is 1 and
        // the audio entry is hidden. When muted, it shows regardless of the count.
        return isMuted || getList(context).size > 1
    }

    override fun onAudioSelectionChanged() {
        listener?.onDataChanged()
    }
}
