/*
 * Row that opens the channel search options. It is always shown, never highlighted, and asks for a
 * ripple effect like the scan row.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse

class BSSearchChannels : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.bs_search_channels)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_update
        }

    override fun getResponse() = BottomSheetResponse.OPEN_SEARCH_OPTIONS

    override fun canShowRipple() = true
}
