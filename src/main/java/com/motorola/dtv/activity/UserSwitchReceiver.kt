/*
 * Forwards the system USER_BACKGROUND broadcast to a listener. start registers an internal
 * receiver on the given context. stop unregisters it only if start ran, so stop may be called more
 * than once or without a start.
 */
package com.motorola.dtv.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class UserSwitchReceiver(val context: Context, val callback: UserSwitchListener) {

    public interface UserSwitchListener {
        fun onUserSwitched()
    }

    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            callback.onUserSwitched()
        }
    }

    fun start() {
        context.registerReceiver(receiver, IntentFilter("android.intent.action.USER_BACKGROUND"))
        registered = true
    }

    fun stop() {
        if (registered) {
            context.unregisterReceiver(receiver)
        }
        registered = false
    }
}
