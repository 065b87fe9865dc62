package com.motorola.dtv.dtvexternal.util;

import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helper class with useful methods for standard threads.
 */
public final class ThreadUtils {

    private ThreadUtils() { }

    /**
     * Awaits uninterruptibly for the given CountdownLatch with the given timeout.
     * If the thread was interrupted while waiting, its interrupt flag is restored.
     *
     * @param countDownLatch The latch to wait for
     * @param timeput The timeout in milliseconds
     * @return true if the latch reached zero before the timeout
     */
    public static boolean awaitUninterruptibly(final CountDownLatch countDownLatch,
            final long timeput) {
        boolean interrupted = false;
        boolean result = false;

        // elapsedRealtime() is monotonic, so changes to the wall clock cannot stretch or shorten
        // the wait.
        final long startTime = SystemClock.elapsedRealtime();
        long timeRemaining = timeput;

        // After an interrupt the wait restarts with the time left from the original start. The
        // total wait therefore stays close to the given timeout instead of starting over.
        while (true) {
            try {
                result = countDownLatch.await(timeRemaining, TimeUnit.MILLISECONDS);
                break;
            } catch (final InterruptedException e) {
                interrupted = true;

                timeRemaining = timeput - (SystemClock.elapsedRealtime() - startTime);
                // The deadline passed while handling the interrupt, so the method returns false
                // without waiting again.
                if (timeRemaining <= 0) {
                    break;
                }
            }
        }

        if (interrupted) {
            // The interrupt is restored only after waiting, so callers can still see that it
            // happened.
            Thread.currentThread().interrupt();
        }

        return result;
    }

}
