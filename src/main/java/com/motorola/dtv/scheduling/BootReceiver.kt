package com.motorola.dtv.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.motorola.dtv.service.scheduling.SchedulingService
import com.motorola.dtv.util.DTVPreference

/**
 * Enabled by SchedulingAlarm while an alarm is armed. Alarms are lost on reboot, so the next one
 * is armed again.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            // The stored id names the alarm armed before the reboot; it is cleared so that
            // SchedulingAlarm.enableAlarm does not take the event as still armed.
            DTVPreference.setLastAlarmId(context, SchedulingConstants.NO_SCHEDULING_ID)
            SchedulingService.setNextAlarm(context)
        }
    }
}
