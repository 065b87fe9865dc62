/*
 * Receives the broadcasts fired by picture-in-picture action buttons and re-sends each intent
 * unchanged over LocalBroadcastManager, where an in-app receiver handles it.
 */
package com.motorola.dtv.activity.player.pip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.motorola.dtv.util.Logger

class PipActionReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = Logger.getTag()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.d(TAG) { "Received PIP action intent" }
        // A null context or intent is dropped, so nothing gets forwarded.
        if (intent == null || context == null) {
            return
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
