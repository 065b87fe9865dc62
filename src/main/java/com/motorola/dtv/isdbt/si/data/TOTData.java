/*
 * Holds the time and local offset from a Time Offset Table and computes, once in the constructor,
 * the adjusted local time through DateUtil; nothing is recomputed later, as no setters exist.
 */
package com.motorola.dtv.isdbt.si.data;

import com.motorola.dtv.util.DateUtil;

import java.util.GregorianCalendar;

/*
 * TOTData
 *
 * <p>
 * Container for Time Offset Table data.
 */
public class TOTData {

    private GregorianCalendar mLocalTimeOffset;
    private int mPolarity;
    private GregorianCalendar mUTC3;
    private GregorianCalendar mTimeToChange;
    private GregorianCalendar mAdjustedTime;

    /**
     * A polarity of 0 adds the offset to utc3 and any other value subtracts it; that result is
     * what getAdjustedTime returns.
     */
    public TOTData(GregorianCalendar localTimeOffset, int polarity, GregorianCalendar utc3,
            GregorianCalendar timeToChange) {
        mLocalTimeOffset = localTimeOffset;
        mPolarity = polarity;
        mUTC3 = utc3;
        mTimeToChange = timeToChange;

        // Apply polarity to calculate the adjusted date/time.
        if (mPolarity == 0)
            mAdjustedTime = DateUtil.addDates(utc3, localTimeOffset);
        else
            mAdjustedTime = DateUtil.subtractDates(utc3, localTimeOffset);
    }

    public int getPolarity() {
        return mPolarity;
    }

    public GregorianCalendar getOffset() {
        return mLocalTimeOffset;
    }

    public GregorianCalendar getUTC3() {
        return mUTC3;
    }

    public GregorianCalendar getTimeToChange() {
        return mTimeToChange;
    }

    public GregorianCalendar getAdjustedTime() {
        return mAdjustedTime;
    }
}
