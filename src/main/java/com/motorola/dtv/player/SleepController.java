/*
 * Runs a sleep timer in two stages. An alarm fires 21 seconds before the chosen minutes run out,
 * and then a countdown broadcasts the remaining seconds each second before a local expiry
 * broadcast. The singleton tracks both the pending alarm and the running countdown, so cancelling
 * can stop either stage, announce the cancellation and, on request, clear the stored sleep-timer
 * preferences.
 */
package com.motorola.dtv.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.service.alarm.AlarmService;
import com.motorola.dtv.util.DTVPreference;

import java.util.concurrent.TimeUnit;

public class SleepController {

    public static final String ACTION_SLEEP_COUNTDOWN = "com.motorola.dtv.SLEEP_COUNTDOWN";
    public static final String ACTION_SLEEP_CANCELLED = "com.motorola.dtv.SLEEP_CANCELLED";
    public static final String ACTION_SLEEP_EXPIRED = "com.motorola.dtv.SLEEP_EXPIRED";

    public static final String EXTRA_SECONDS = "seconds";

    private static final String ACTION_SLEEP_TIMER = "com.motorola.dtv.SLEEP_TIMER";
    /**
     * Example: a 30-minute timer sets the alarm at now + 1,800,000 − 21,000 ms, and the countdown
     * fills the final 21 seconds.
     */
    private static final long SLEEP_COUNTDOWN_TIME = TimeUnit.SECONDS.toMillis(21);
    private static final int ALARM_ID = 555;

    private static final SleepController INSTANCE = new SleepController();

    private CountDownTimer mTimer;
    private boolean mAlarmPending = false;

    public static SleepController getInstance() {
        return INSTANCE;
    }

    public void startSleepTimer(Context context) {
        // Any earlier alarm or countdown stops first, keeping the preferences because the new
        // value is read from them.
        cancelSleepTimer(context, false);

        int timerValue = DTVPreference.getSleepTimer(context);

        // A stored value of 0 means the timer is off, so nothing is scheduled.
        if (timerValue == 0) return;

        long timeInFuture = System.currentTimeMillis()
                + TimeUnit.MINUTES.toMillis(timerValue)
                - SLEEP_COUNTDOWN_TIME;

        Intent intent = new Intent(context, SleepAlarmReceiver.class);
        intent.setAction(ACTION_SLEEP_TIMER);
        AlarmService.setAlarm(context, timeInFuture, ALARM_ID,
                PendingIntent.getBroadcast(context, ALARM_ID,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT));
        mAlarmPending = true;
    }

    public void cancelSleepTimer(Context context) {
        cancelSleepTimer(context, true);
    }

    private void cancelSleepTimer(Context context, boolean clearPreferences) {
        if (mAlarmPending) {
            AlarmService.cancelAlarm(context, ALARM_ID);
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        // The cancel broadcast goes out only when something was actually running; the public
        // cancel also resets the stored timer values.
        if (mAlarmPending || (mTimer != null)) {
            Intent intent = new Intent(ACTION_SLEEP_CANCELLED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            mAlarmPending = false;
            mTimer = null;
            if (clearPreferences) {
                DTVPreference.setSleepTimer(context, 0);
                DTVPreference.setSleepTimerOption(context, 0);
            }
        }
    }

    void alarmReceived(final Context context, Intent intent) {
        // The alarm has fired, so a later cancel must not try to cancel it again.
        mAlarmPending = false;

        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new CountDownTimer(SLEEP_COUNTDOWN_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Division truncates, so 20,999 ms left shows as 20 seconds.
                int seconds = (int) (millisUntilFinished / 1000);
                sendCountDownBroadcast(context, seconds);
            }

            @Override
            public void onFinish() {
                // A final 0 tick is sent before the expiry broadcast, and then the stored timer is
                // cleared.
                sendCountDownBroadcast(context, 0);
                Intent intent = new Intent(ACTION_SLEEP_EXPIRED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                mTimer = null;
                DTVPreference.setSleepTimer(context, 0);
                DTVPreference.setSleepTimerOption(context, 0);
            }
        };
        mTimer.start();
    }

    private void sendCountDownBroadcast(Context context, int seconds) {
        Intent intent = new Intent(ACTION_SLEEP_COUNTDOWN);
        intent.putExtra(EXTRA_SECONDS, seconds);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
