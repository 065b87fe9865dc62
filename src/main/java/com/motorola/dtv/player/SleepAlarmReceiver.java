/*
 * Forwards the sleep-timer alarm broadcast to the SleepController singleton, which starts the
 * final countdown.
 */
package com.motorola.dtv.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SleepController.getInstance().alarmReceived(context, intent);
    }
}
