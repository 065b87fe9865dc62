/*
 * Delivers PendingIntents at wall-clock times from inside a service, keyed by an integer id. The
 * static setAlarm and cancelAlarm pack each request into an Intent and start the service.
 * onHandleIntent unpacks it and calls the private setAlarm or cancelAlarm, which keep an
 * id-to-Runnable map in step with the Runnables posted on mHandler. Setting an id replaces its
 * pending alarm, and the service stops itself with the latest start id whenever the map becomes
 * empty after a fire or a cancel.
 */
package com.motorola.dtv.service.alarm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.motorola.dtv.service.DTVIntentService;

import java.util.HashMap;

public class AlarmService extends DTVIntentService
{
    private final static String EXTRA_TIME = "time";

    private final static String EXTRA_PENDING_INTENT = "pendingIntent";

    private static final String EXTRA_ID = "";

    private final static String ACTION_SET_ALARM = "com.motorola.dtv.SETALARM";

    private final static String ACTION_CANCEL_ALARM = "com.motorola.dtv.CANCELALARM";

    /**
     * Pending alarms by id; an entry lives until it fires, is canceled or is replaced, and an
     * empty map lets shutdownIfNeeded stop the service.
     */
    private HashMap<Integer, Runnable> mAlarms = new HashMap<Integer, Runnable>();

    /**
     * Bound to the Looper of the thread that constructs the service, so every alarm Runnable runs
     * on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * stopSelf(int) with this id stops the service only if no newer start request has arrived
     * since it was recorded.
     */
    private int mStartId;

    public AlarmService()
    {
        super("AlarmService");
    }

    public AlarmService(String name)
    {
        super(name);
    }

    public static void setAlarm(Context context, long time, int id,
            PendingIntent pendingIntent)
    {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_SET_ALARM);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TIME, time);
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(intent);
    }

    public static void cancelAlarm(Context context, int id)
    {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_CANCEL_ALARM);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent, int startId)
    {
        if(intent != null)
        {
            mStartId = startId;
            // Missing extras fall back to -1; a set request without a time therefore lies in the
            // past and fires at once.
            int id = intent.getIntExtra(EXTRA_ID, -1);
            long time = intent.getLongExtra(EXTRA_TIME, -1);
            final PendingIntent pendingIntent = intent
                    .getParcelableExtra(EXTRA_PENDING_INTENT);
            switch(intent.getAction())
            {
                case ACTION_SET_ALARM:
                    // No shutdown check here, because the new entry keeps the map non-empty until
                    // the alarm fires.
                    setAlarm(time, id, pendingIntent);
                    break;
                case ACTION_CANCEL_ALARM:
                    cancelAlarm(id);
                    shutdownIfNeeded();
                    break;
            }
        }
    }

    private void setAlarm(long time, final int id,
            final PendingIntent pendingIntent)
    {
        // Removing any earlier Runnable for this id first keeps it from also firing once the map
        // entry is overwritten.
        cancelAlarm(id);
        Runnable alarm = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    pendingIntent.send();
                    // The entry is dropped only after send() returns, so the service can then stop
                    // if nothing else is pending.
                    mAlarms.remove(id);
                    shutdownIfNeeded();
                }
                catch(PendingIntent.CanceledException e)
                {
                }
            }
        };
        mAlarms.put(id, alarm);
        // For example, time = now + 5000 gives a 5000 ms delay, while a time of now or earlier is
        // posted to run immediately.
        long duration = time - System.currentTimeMillis();
        if(duration > 0)
        {
            mHandler.postDelayed(alarm, duration);
        }
        else
        {
            mHandler.post(alarm);
        }
    }

    private void cancelAlarm(int id)
    {
        Runnable alarm = mAlarms.get(id);
        if(alarm != null)
        {
            mHandler.removeCallbacks(alarm);
            mAlarms.remove(id);
        }
    }

    private void shutdownIfNeeded()
    {
        if(mAlarms.isEmpty())
        {
            stopSelf(mStartId);
        }
    }

}
