package com.motorola.dtv.activity.player.bottomsheet.generators

import android.content.Context

import androidx.annotation.CallSuper

import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.actions.BSActionBase

/**
 * Base class for all list of BS actions.
 */
abstract class BSGeneratorBase {
    /**
     * Private, so subclasses can notify only through onDataChanged.
     */
    private var listener: BSDataListener? = null

    abstract fun getList(context: Context): List<BSActionBase>

    /**
     * Set a listener to track updates to the list of actions.
     */
    @CallSuper
    open fun setDataListener(context: Context, listener: BSDataListener) {
        // Overrides must call super, otherwise onDataChanged has no listener to notify.
        this.listener = listener
    }

    /**
     * Reset listener to stop tracking updates.
     */
    @CallSuper
    open fun resetDataListener(context: Context) {
        // After this call, onDataChanged is a no-op until a new listener is set.
        listener = null
    }

    /**
     * Updates the registered listener with the new list of BS actions.
     */
    protected fun onDataChanged() {
        // Does nothing when no listener is set.
        listener?.onDataChanged()
    }

    /**
     * Checks whether the list of actions should be shown.
     */
    open fun canShow(context: Context) = true
}
