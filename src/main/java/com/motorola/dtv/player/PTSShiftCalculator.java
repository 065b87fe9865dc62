package com.motorola.dtv.player;

import java.util.concurrent.TimeUnit;

public class PTSShiftCalculator {
    public static final long INVALID_PTS = -1;
    private static final long MAX_PTS_GAP = TimeUnit.SECONDS.toMicros(4);

    private long mPTSOffset = INVALID_PTS;
    private long mLastPTS = INVALID_PTS;
    private long mLastPTSDelta = INVALID_PTS;

    public PTSShiftCalculator() {
        mPTSOffset = INVALID_PTS;
        mLastPTS = INVALID_PTS;
        mLastPTSDelta = INVALID_PTS;
    }

    public PTSShiftCalculator(PTSShiftCalculator o) {
        mPTSOffset = o.getPTSOffset();
        mLastPTS = o.getLastPTS();
        mLastPTSDelta = o.getLastPTSDelta();
    }

    private void calculatePTSOffset(long pts) {
        // every time this is run we can calculate the ptsOffset
        if (mPTSOffset == INVALID_PTS) {
            // use with the first PTS
            mPTSOffset = (-1 * pts) + (System.nanoTime() / 1000);
        } else {
            // check if we have a gap in the stream with the correct format
            if (mLastPTS - (mPTSOffset + pts) > MAX_PTS_GAP) {
                // apply the last PTS delta to ensure we do not have artifacts in the stream
                mPTSOffset = mLastPTS - pts + mLastPTSDelta;
            }
        }
        // record the information
        mLastPTSDelta = (mPTSOffset + pts) - mLastPTS;
        mLastPTS = (mPTSOffset + pts);
    }

    private long getShiftedPTS(long pts) {
        if (mPTSOffset != INVALID_PTS) {
            return (mPTSOffset + pts);
        } else {
            return INVALID_PTS;
        }
    }

    // for video use this first
    public long getShiftedVideoPTS(long pts) {
        calculatePTSOffset(pts);
        return getShiftedPTS(pts);
    }

    public long getShiftedAudioPTS(long pts) {
        return getShiftedPTS(pts);
    }

    public long getShiftedCCPTS(long pts) {
        return getShiftedPTS(pts);
    }

    public long getPTSOffset() { return mPTSOffset; }

    public long getLastPTS() { return mLastPTS; }

    public long getLastPTSDelta() { return mLastPTSDelta; }
}
