/*
 * Builds the scan bottom-sheet menu from the scanning and preset load and save actions, filtered
 * by canShow on each getList call. Setting or resetting the listener is forwarded to the base
 * class and to every action. Paired set and reset calls keep all three actions in step.
 */
package com.motorola.dtv.activity.player.bottomsheet.generators

import android.content.Context

import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.actions.BSActionBase
import com.motorola.dtv.activity.player.bottomsheet.actions.BSLoadPreset
import com.motorola.dtv.activity.player.bottomsheet.actions.BSSavePreset
import com.motorola.dtv.activity.player.bottomsheet.actions.BSScan

/**
 * Generator of the scan list options.
 */
class BSScanGenerator : BSGeneratorBase() {
    private val scanList = listOf(BSScan(), BSLoadPreset(), BSSavePreset())

    override fun getList(context: Context): List<BSActionBase> {
        return scanList.filter {
            // Hidden actions stay in scanList and can reappear on a later call.
            it.canShow(context)
        }
    }

    /**
     * Set a listener to track updates to the list of actions.
     */
    override fun setDataListener(context: Context, listener: BSDataListener) {
        super.setDataListener(context, listener)
        scanList.forEach {
            it.setDataListener(context, listener)
        }
    }

    /**
     * Reset listener to stop tracking updates.
     */
    override fun resetDataListener(context: Context) {
        super.resetDataListener(context)
        scanList.forEach {
            it.resetDataListener(context)
        }
    }
}
