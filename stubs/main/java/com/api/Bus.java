/*
 * STAND-IN for the USB tuner driver's TS bus (com.api.Bus of the IT9300/FC8350 driver): hands the
 * TS of the channel Endeavour tuned, read from `<dir>/<channel>.ts` (see Endeavour), in order,
 * looping at the end of the file and paced to a broadcast bit rate.
 */
package com.api;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

public class Bus {
    /** Full-seg ISDB-T rate the TS is paced to, in bytes per second (about 18 Mbit/s). */
    private static final long BYTES_PER_SECOND = 18_000_000L / 8;
    private static final int TS_PACKET_SIZE = 188;
    /** Wait of a getTs call while nothing streams, so callers looping on it do not spin. */
    private static final long IDLE_WAIT_MS = 20;

    private static RandomAccessFile sSource;
    private static boolean sStreaming;
    private static long sStartNanos;
    private static long sBytesSent;

    private Bus() {
    }

    /** Sets the file to stream (null for none); called when the tuner locks or loses a channel. */
    static synchronized void setSource(RandomAccessFile source) {
        if (sSource != null && sSource != source) {
            try {
                sSource.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        sSource = source;
        sBytesSent = 0;
        sStartNanos = System.nanoTime();
    }

    /** Stream output on or off, as the bridge's output registers set it. */
    static synchronized void setStreaming(boolean on) {
        if (on && !sStreaming) {
            sBytesSent = 0;
            sStartNanos = System.nanoTime();
        }
        sStreaming = on;
    }

    public static class Datagram {
        private Datagram() {
        }

        /**
         * Copies the next whole TS packets (at most buf.length bytes) into buf and their count of
         * bytes into size[0]. Returns false with size 0 while no channel streams. Throws
         * NoSuchElementException when the file cannot be read.
         */
        public static boolean getTs(byte[] buf, int[] size) {
            long waitMs;
            synchronized (Bus.class) {
                size[0] = 0;
                if (sSource == null || !sStreaming) {
                    waitMs = IDLE_WAIT_MS;
                } else {
                    int want = (buf.length / TS_PACKET_SIZE) * TS_PACKET_SIZE;
                    try {
                        if (sSource.length() < TS_PACKET_SIZE) {
                            throw new NoSuchElementException("no TS packet in source");
                        }
                        int n = sSource.read(buf, 0, want);
                        if (n <= 0) {
                            sSource.seek(0);
                            n = sSource.read(buf, 0, want);
                        }
                        size[0] = n;
                    } catch (IOException e) {
                        throw new NoSuchElementException(e.getMessage());
                    }
                    sBytesSent += size[0];
                    long dueNanos = sStartNanos + sBytesSent * 1_000_000_000L / BYTES_PER_SECOND;
                    waitMs = (dueNanos - System.nanoTime()) / 1_000_000L;
                }
            }
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size[0] > 0;
        }
    }
}
