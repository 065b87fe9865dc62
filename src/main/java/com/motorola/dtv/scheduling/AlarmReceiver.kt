package com.motorola.dtv.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.motorola.dtv.service.scheduling.SchedulingService

/**
 * Receives the alarms armed by SchedulingAlarm (reminder, start and stop of an event) and hands
 * them to the SchedulingService.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        SchedulingService.alarmReceived(context, intent)
    }
}
