/*
 * Row that opens the recorded files list. It is hidden while AppData reports that the migration
 * service is executing, and reappears once that flag is cleared, since canShow reads it on every
 * call.
 */
package com.motorola.dtv.activity.player.bottomsheet.actions

import android.content.Context
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse
import com.motorola.dtv.util.AppData

class BSRecorded : BSActionBase() {

    override fun getText(context: Context): String {
        return context.getString(R.string.saved_files)
    }

    override val iconResId: Int
        get() {
            return R.drawable.ic_recorded_files
        }

    override fun getResponse() = BottomSheetResponse.OPEN_RECORDED_FILES

    override fun canShow(context: Context): Boolean {
        return !AppData.getInstance().getMigrationServiceExecuting()
    }
}
