/*
 * Callback reporting the chosen option id, or that choosing was cancelled.
 */
package com.motorola.dtv.activity.player.customsettings.dialog

interface SettingsIconSpinnerInterface {
    fun onConfirmed(id: Int)
    fun onCancelled()
}
