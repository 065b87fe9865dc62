/*
 * STAND-IN for the USB tuner driver's TS bus (com.api.Bus of the IT9300/FC8350 driver): hands the
 * TS of the channel Endeavour tuned, read from `<dir>/<channel>.ts` (see Endeavour), in order,
 * looping at the end of the file and paced by the file's own clock (its PCRs), as a broadcast
 * arrives. Like a live broadcast, the clock goes on across a loop: each pass adds the file's
 * length in time to its PCRs, PTSs and DTSs.
 */
package com.api;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

public class Bus {
    /** Full-seg ISDB-T rate a TS without two PCRs is paced to, in bytes per second (about 18 Mbit/s). */
    private static final long BYTES_PER_SECOND = 18_000_000L / 8;
    private static final int TS_PACKET_SIZE = 188;
    private static final long CLOCK_HZ = 90_000L;
    private static final long TIMESTAMP_MASK = (1L << 33) - 1;
    /** Wait of a getTs call while nothing streams, so callers looping on it do not spin. */
    private static final long IDLE_WAIT_MS = 20;

    private static RandomAccessFile sSource;
    private static boolean sStreaming;
    private static long sStartNanos;
    private static long sBytesSent;
    private static long sBytesPerSecond = BYTES_PER_SECOND;
    /** Length of one pass of the file in 90 kHz ticks (0: timestamps are not carried on). */
    private static long sPassTicks;
    private static int sPasses;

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
        sPasses = 0;
        measureClock(source);
    }

    /** Reads the bit rate and the length in time of the file from its first and last PCR. */
    private static void measureClock(RandomAccessFile source) {
        sBytesPerSecond = BYTES_PER_SECOND;
        sPassTicks = 0;
        if (source == null) {
            return;
        }
        long firstPcr = -1;
        long firstAt = 0;
        long lastPcr = -1;
        long lastAt = 0;
        int pcrPid = -1;
        byte[] packet = new byte[TS_PACKET_SIZE];
        try {
            source.seek(0);
            for (long at = 0; source.read(packet) == TS_PACKET_SIZE; at += TS_PACKET_SIZE) {
                int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
                if (!hasPcr(packet) || (pcrPid >= 0 && pid != pcrPid)) {
                    continue;
                }
                pcrPid = pid;
                long pcr = pcrBase(packet);
                if (firstPcr < 0) {
                    firstPcr = pcr;
                    firstAt = at;
                } else {
                    lastPcr = pcr;
                    lastAt = at;
                }
            }
            long length = source.length();
            source.seek(0);
            if (lastPcr > firstPcr && lastAt > firstAt) {
                sBytesPerSecond = (lastAt - firstAt) * CLOCK_HZ / (lastPcr - firstPcr);
                sPassTicks = length * CLOCK_HZ / sBytesPerSecond;
            }
        } catch (IOException e) {
            // paced at the broadcast rate
        }
    }

    private static boolean hasPcr(byte[] p) {
        return (p[0] == 0x47) && ((p[3] & 0x20) != 0) && ((p[4] & 0xFF) >= 7) && ((p[5] & 0x10) != 0);
    }

    private static long pcrBase(byte[] p) {
        return ((p[6] & 0xFFL) << 25) | ((p[7] & 0xFFL) << 17) | ((p[8] & 0xFFL) << 9)
                | ((p[9] & 0xFFL) << 1) | ((p[10] & 0xFFL) >> 7);
    }

    /** Adds ticks to the PCR, PTS and DTS of the whole packets in buf[0, size). */
    private static void shiftClock(byte[] buf, int size, long ticks) {
        byte[] p = new byte[TS_PACKET_SIZE];
        for (int at = 0; at + TS_PACKET_SIZE <= size; at += TS_PACKET_SIZE) {
            System.arraycopy(buf, at, p, 0, TS_PACKET_SIZE);
            if (p[0] != 0x47) {
                continue;
            }
            int payload = 4;
            if ((p[3] & 0x20) != 0) {
                if (hasPcr(p)) {
                    long pcr = (pcrBase(p) + ticks) & TIMESTAMP_MASK;
                    buf[at + 6] = (byte) (pcr >> 25);
                    buf[at + 7] = (byte) (pcr >> 17);
                    buf[at + 8] = (byte) (pcr >> 9);
                    buf[at + 9] = (byte) (pcr >> 1);
                    buf[at + 10] = (byte) (((pcr & 1) << 7) | (p[10] & 0x7F));
                }
                payload = 5 + (p[4] & 0xFF);
            }
            // a PES starting here: 00 00 01, stream id, length, flags, PTS_DTS_flags, header length
            if (((p[1] & 0x40) == 0) || ((p[3] & 0x10) == 0) || (payload + 19 > TS_PACKET_SIZE)
                    || p[payload] != 0 || p[payload + 1] != 0 || p[payload + 2] != 1) {
                continue;
            }
            int flags = (p[payload + 7] & 0xC0) >> 6;
            if ((flags & 2) != 0) {
                shiftTimestamp(buf, at + payload + 9, ticks);
            }
            if (flags == 3) {
                shiftTimestamp(buf, at + payload + 14, ticks);
            }
        }
    }

    /** A PES PTS or DTS: prefix nibble, then 33 bits split by marker bits over five bytes. */
    private static void shiftTimestamp(byte[] b, int at, long ticks) {
        long t = ((b[at] & 0x0EL) << 29) | ((b[at + 1] & 0xFFL) << 22) | ((b[at + 2] & 0xFEL) << 14)
                | ((b[at + 3] & 0xFFL) << 7) | ((b[at + 4] & 0xFEL) >> 1);
        t = (t + ticks) & TIMESTAMP_MASK;
        b[at] = (byte) ((b[at] & 0xF1) | ((t >> 29) & 0x0E));
        b[at + 1] = (byte) (t >> 22);
        b[at + 2] = (byte) (((t >> 14) & 0xFE) | 1);
        b[at + 3] = (byte) (t >> 7);
        b[at + 4] = (byte) (((t << 1) & 0xFE) | 1);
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
                            sPasses++;
                            n = sSource.read(buf, 0, want);
                        }
                        if (sPasses > 0 && sPassTicks > 0) {
                            shiftClock(buf, n, sPasses * sPassTicks);
                        }
                        size[0] = n;
                    } catch (IOException e) {
                        throw new NoSuchElementException(e.getMessage());
                    }
                    sBytesSent += size[0];
                    long dueNanos = sStartNanos + sBytesSent * 1_000_000_000L / sBytesPerSecond;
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
