/*
 * Row that asks the caller to save a preset. It is shown only when ServiceDBHelper counts at least
 * one stored service, so with zero services the row is hidden.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.db.ServiceDBHelper

class BSSavePreset : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.fab_save_preset)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_save
        }

    override fun getResponse() = BottomSheetResponse.SAVE_PRESET

    override fun canShow(context: Context): Boolean {
        return ServiceDBHelper.getInstance().getServicesCount(context) > 0
    }
}
