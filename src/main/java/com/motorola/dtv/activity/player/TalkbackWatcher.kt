/*
 * Tracks whether touch exploration is active and passes changes to one listener. init must be
 * called first: it stores the listener, reads the current state and registers this object with the
 * AccessibilityManager. shutdown unregisters the same object and drops the listener.
 */
package com.motorola.dtv.activity.player

import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.motorola.dtv.util.Logger

class TalkbackWatcher : AccessibilityManager.TouchExplorationStateChangeListener {

    /**
     * Readable from outside; written only by init and by the state-change callback.
     */
    var talkbackEnabled = false
        private set
    private var listener: TalkbackWatcherListener? = null

    fun init(context: Context, listener: TalkbackWatcherListener) {
        this.listener = listener
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // The initial value needs both accessibility and touch exploration enabled, while later
        // updates take only the touch exploration flag from the callback.
        talkbackEnabled = accessibilityManager.isEnabled && accessibilityManager.isTouchExplorationEnabled
        accessibilityManager.addTouchExplorationStateChangeListener(this)
        Logger.d(TAG) { "Talkback watcher initialized. Enabled=$talkbackEnabled" }
    }

    fun shutdown(context: Context) {
        Logger.d(TAG) { "Talkback watcher shutdown" }
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        accessibilityManager.removeTouchExplorationStateChangeListener(this)
        listener = null
    }

    override fun onTouchExplorationStateChanged(enabled: Boolean) {
        Logger.d(TAG) { "Talkback state changed. Enabled=$enabled" }
        talkbackEnabled = enabled
        listener?.onTalkbackChanged(enabled)
    }

    interface TalkbackWatcherListener {
        fun onTalkbackChanged(enabled: Boolean)
    }

    companion object {
        private val TAG = Logger.getTag()
    }
}
