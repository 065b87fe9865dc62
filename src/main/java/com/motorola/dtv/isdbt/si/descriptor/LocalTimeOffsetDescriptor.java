/*
 * Parses a local time offset descriptor into TimeZone entries read back to back until the payload
 * length is used up, and lets callers take the first entry as a sample. Each TimeZone reads a
 * three-byte country code, a 6-bit region id, one reserved bit and one polarity bit. It then makes
 * three DateUtil reads: the current offset, the moment of change and the offset that applies after
 * it. print shows a polarity of 0 as POSITIVE and 1 as NEGATIVE.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.DateUtil;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
* 
* Local Time Offset Descriptor.
*
*/
public class LocalTimeOffsetDescriptor extends Descriptor {

    public final static int TAG_VALUE = 0x58;

    private final List<TimeZone> mTimeZones = new ArrayList<TimeZone>();

    public LocalTimeOffsetDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);

        int startByte = bs.getCurrentByte();
        // The condition is a byte position, so an empty payload produces no entries, and
        // getTimeZoneSample then returns null.
        while (bs.getCurrentByte() < startByte + length) {
            mTimeZones.add(new TimeZone(bs));
        }
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        for (TimeZone timeZone : mTimeZones) {
            timeZone.print(prefix, tabs + 1);
        }
    }

    /**
     * Returns the first parsed entry, or null when the payload held none. Later entries are never
     * consulted.
     */
    public TimeZone getTimeZoneSample() {
        if (mTimeZones != null && mTimeZones.size() > 0) {
            return mTimeZones.get(0);
        }
        return null;
    }

    public static class TimeZone {
        private final String mCountryCode;

        private final int mCountryRegionID;

        private final int mReserved01;

        private final int mLocalTimeOffsetPolarity;

        private final GregorianCalendar mLocalTimeOffset;

        private final GregorianCalendar mTimeToChange;

        private final GregorianCalendar mNextTimeOffset;

        public TimeZone(BitStream bs) throws BitStreamException {
            mCountryCode = bs.getString(3);
            mCountryRegionID = bs.getBits(6);
            mReserved01 = bs.getBits(1);
            // The six region bits, the reserved bit and this polarity bit together fill exactly
            // one byte after the country code, so the DateUtil reads start on a byte boundary.
            mLocalTimeOffsetPolarity = bs.getBits(1);
            mLocalTimeOffset = DateUtil.getTime4Digit(bs);
            mTimeToChange = DateUtil.getDate(bs);
            mNextTimeOffset = DateUtil.getTime4Digit(bs);
        }

        public void print(String prefix, int tabs) {
            Logger.p(prefix, tabs, "Country Code", mCountryCode);
            Logger.p(prefix, tabs, "Country Region ID", mCountryRegionID);
            Logger.p(prefix, tabs, "Reserved", mReserved01);
            Logger.p(prefix, tabs, "Local Time Offset Polarity", ((mLocalTimeOffsetPolarity == 0) ? "POSITIVE"
                    : "NEGATIVE"));
            Logger.p(prefix, tabs, "Local Time Offset", DateUtil.getPrintableTime(mLocalTimeOffset));
            Logger.p(prefix, tabs, "Time To Change", DateUtil.getPrintableDate(mTimeToChange));
            Logger.p(prefix, tabs, "Next Time Offset", DateUtil.getPrintableTime(mNextTimeOffset));
        }

        public GregorianCalendar getLocalTimeOffset() {
            return mLocalTimeOffset;
        }

        public int getPolarity() {
            return mLocalTimeOffsetPolarity;
        }

        public GregorianCalendar getTimeToChange() {
            return mTimeToChange;
        }
    }
}
