/*
 * Row that opens scheduling. It is shown only for the primary user and only when DTVPreference
 * stores a service count above zero; both checks run on every canShow call.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.util.DTVPreference
import com.motorola.dtv.util.UserUtil

class BSScheduling : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.schedule)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_schedule
        }

    override fun getResponse() = BottomSheetResponse.OPEN_SCHEDULING

    override fun canShow(context: Context): Boolean {
        return UserUtil.isCurrentUserPrimary(context) && DTVPreference.getServicesCount(context) > 0L
    }
}
