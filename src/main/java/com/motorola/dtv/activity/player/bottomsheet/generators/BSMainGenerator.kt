/*
 * Builds the main bottom-sheet menu from five fixed actions, keeping their order and dropping any
 * whose canShow is false each time getList runs. The listener set here is stored in the base class
 * and handed to every action, so each action can report its own changes. resetDataListener clears
 * the listener from the base and from all actions.
 */
package com.motorola.dtv.activity.player.bottomsheet.generators

import android.content.Context

import com.motorola.dtv.activity.player.bottomsheet.BSDataListener
import com.motorola.dtv.activity.player.bottomsheet.actions.BSActionBase
import com.motorola.dtv.activity.player.bottomsheet.actions.BSAudioLanguage
import com.motorola.dtv.activity.player.bottomsheet.actions.BSRecorded
import com.motorola.dtv.activity.player.bottomsheet.actions.BSScheduling
import com.motorola.dtv.activity.player.bottomsheet.actions.BSSearchChannels
import com.motorola.dtv.activity.player.bottomsheet.actions.BSSettings

/**
 * Generator of the main list options.
 */
class BSMainGenerator : BSGeneratorBase() {
    private val mainList = listOf(
        BSAudioLanguage(),
        BSScheduling(),
        BSRecorded(),
        BSSearchChannels(),
        BSSettings())

    override fun getList(context: Context): List<BSActionBase> {
        return mainList.filter {
            it.canShow(context)
        }
    }

    /**
     * Set a listener to track updates to the list of actions.
     */
    override fun setDataListener(context: Context, listener: BSDataListener) {
        super.setDataListener(context, listener)
        // The same listener instance goes to every action, so a change in any one of them
        // refreshes the whole menu.
        mainList.forEach {
            it.setDataListener(context, listener)
        }
    }

    /**
     * Reset listener to stop tracking updates.
     */
    override fun resetDataListener(context: Context) {
        super.resetDataListener(context)
        mainList.forEach {
            it.resetDataListener(context)
        }
    }
}
