/*
 * Row that opens settings. It is always shown and never highlighted, and a tap only returns the
 * open settings response.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse

class BSSettings : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.settings)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_settings
        }

    override fun getResponse() = BottomSheetResponse.OPEN_SETTINGS
}
