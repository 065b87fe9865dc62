/*
 * Row that starts a channel scan and asks for a ripple effect. It is hidden whenever
 * ActivityManager.isUserAMonkey reports that the UI is being driven by the monkey test tool.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.app.ActivityManager
import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse

class BSScan : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.fab_search)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_search
        }

    override fun getResponse() = BottomSheetResponse.START_SCAN

    override fun canShow(context: Context): Boolean = !ActivityManager.isUserAMonkey()

    override fun canShowRipple() = true
}
