/*
 * Row that is always shown and, when tapped, only returns the load preset response for the caller
 * to act on; it changes no state itself.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse

class BSLoadPreset : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.fab_load_preset)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_load
        }

    override fun getResponse() = BottomSheetResponse.LOAD_PRESET
}
