/*
 * Defines one row of the player's bottom sheet: subclasses supply the icon, text and response for
 * a tap, and may hide or highlight themselves. While a listener is set, subclasses notify it
 * through onDataChanged.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse

abstract class BSActionBase {

    companion object {
        const val TEXT_SPANNABLE_SEPARATOR = "\u2022"
    }

    /**
     * Null until setDataListener runs and again after resetDataListener; onDataChanged does
     * nothing while it is null.
     */
    private var listener: BSDataListener? = null

    abstract val iconResId: Int

    open fun canShow(context: Context) = true
    open fun isHighlighted() = false
    open fun canShowRipple() = false
    abstract fun getText(context: Context): String
    abstract fun getResponse(): BottomSheetResponse

    open fun setDataListener(context: Context, listener: BSDataListener) {
        this.listener = listener
    }

    open fun resetDataListener(context: Context) {
        listener = null
    }

    protected fun onDataChanged() {
        listener?.onDataChanged()
    }
}
