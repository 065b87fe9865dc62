/*
 * Watches playback for stalls and asks an AutoSwitchListener to switch when video keeps freezing.
 * There are two triggers: reported freezes counted in a sliding 20-second window, and a fixed-rate
 * check that fires once no frame has been reported through frameRendered for over 10 seconds. Each
 * trigger that reaches autoSwitch increments a counter and forwards the switch only when the
 * DTVPreference auto-switch setting is on. After three switches, the next trigger calls finish,
 * which cancels the timer, shuts down the scheduler and drops the listener; addFreeze then does
 * nothing.
 */
package com.motorola.dtv.player;

import android.content.Context;
import android.os.SystemClock;

import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class that detects freezes automatically so it can signal
 */
public class AutoSwitchDetector {
    private static final String TAG = AutoSwitchDetector.class.getSimpleName();

    /**
     * Used twice: as the number of freezes within the window that trigger a switch, and as the
     * maximum number of switches before the detector stops.
     */
    private static final long FREEZE_HISTORY_DEADLINE = 3;
    private static final long FREEZE_HISTORY_TIMEOUT = TimeUnit.SECONDS.toMillis(20);
    private static final long AUTOSWITCH_TIME_INTERVAL = TimeUnit.MILLISECONDS.toMillis(1650);
    private static final long FREEZE_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    /**
     * The first stall check runs 12 s after start and then repeats every 1650 ms.
     */
    private static final long FIRST_FREEZE_TIMEOUT = TimeUnit.SECONDS.toMillis(12);

    private LinkedList<Long> mFreezeHistory = new LinkedList<>();
    private ScheduledFuture mScheduledFuture = null;
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    private long mLastRender = 0;
    private boolean mIsRunning = true;
    private int mAutoSwitchCount = 0;
    private Context mContext;
    private AutoSwitchListener mAutoSwitchListener;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            long now = SystemClock.elapsedRealtime();
            //If no frames for a while still auto-switch
            if (mLastRender > 0 && (now - mLastRender) > FREEZE_TIMEOUT) {
                autoSwitch();
            }
        }
    };

    AutoSwitchDetector(Context context, AutoSwitchListener listener) {
        Logger.d(TAG, "Auto switch detector started");
        // The timer starts before mLastRender is set, but the first check only runs 12 s later.
        startFreezeTimer();
        mLastRender = SystemClock.elapsedRealtime();
        mContext = context;
        mAutoSwitchListener = listener;
    }

    /**
     * Returns true only when this freeze caused a switch.
     */
    boolean addFreeze() {
        boolean returnValue = false;
        if (mIsRunning) {
            long now = SystemClock.elapsedRealtime();
            mFreezeHistory.add(now);
            //Clear the freezes that were longer ago than the history deadline
            while (mFreezeHistory.peek() < now - FREEZE_HISTORY_TIMEOUT) {
                mFreezeHistory.remove();
            }
            //If there were 3 freezes in less than 20s then auto switch
            if (mFreezeHistory.size() >= FREEZE_HISTORY_DEADLINE) {
                autoSwitch();
                // Clearing keeps the same freezes from counting toward the next switch.
                mFreezeHistory.clear();
                returnValue = true;
            }
        }
        return returnValue;
    }

    private synchronized void autoSwitch() {
        if (mAutoSwitchCount >= FREEZE_HISTORY_DEADLINE) {
            //Already tried 3 times, stop auto-switching
            finish();
        } else {
            mAutoSwitchCount++;
            // Read once into a local, because finish sets the field to null.
            AutoSwitchListener listener = mAutoSwitchListener;
            if (DTVPreference.getAutoSwitch(mContext) && listener != null) {
                listener.autoSwitch();
            }
        }
    }

    /**
     * Cancels any earlier schedule first, so only one periodic check is active at a time.
     */
    private synchronized void startFreezeTimer() {
        stopFreezeTimer();
        //Make sure scheduler is running
        if (!mScheduler.isShutdown()) {
            mScheduledFuture = mScheduler.scheduleAtFixedRate(mRunnable, FIRST_FREEZE_TIMEOUT, AUTOSWITCH_TIME_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopFreezeTimer() {
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
        }
    }

    void frameRendered() {
        mLastRender = SystemClock.elapsedRealtime();
    }

    /**
     * Runs only once, guarded by mIsRunning. After shutdownNow, startFreezeTimer can no longer
     * schedule anything.
     */
    public void finish() {
        if (mIsRunning) {
            Logger.d(TAG, "Auto switch detector finalizing");
            mIsRunning = false;
            stopFreezeTimer();
            mScheduler.shutdownNow();
            mAutoSwitchListener = null;
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    protected void finalize() throws Throwable {
        finish();
        super.finalize();
    }
}
