/*
 * Reads one PES timestamp field and converts it to microseconds. The 33-bit count is split into 3,
 * 15 and 15 bit pieces, each followed by a marker bit, so the constructor consumes 36 bits, which
 * PES.parse subtracts from its counters.
 */
package com.motorola.dtv.isdbt.pes;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class PESTime {

	private final String mIdentifier;					// "PTS" or "DTS"
	
	private final int m32_30;
	private final boolean mMarkerBit01;
	private final int m29_15;
	private final boolean mMarkerBit02;
	private final int m14_0;
	private final boolean mMarkerBit03;
	
	public PESTime(BitStream bs, String identifier) throws BitStreamException {
		mIdentifier = identifier;
		m32_30 = bs.getBits(3);
		mMarkerBit01 = bs.getBoolean();
		m29_15 = bs.getBits(15);
		mMarkerBit02 = bs.getBoolean();
		m14_0 = bs.getBits(15);
		mMarkerBit03 = bs.getBoolean();
	}

	public void print(String prefix, int ntabs) {
		Logger.p(prefix, ntabs, mIdentifier + " 32..30", m32_30);
		Logger.p(prefix, ntabs, mIdentifier + " marker bit", (mMarkerBit01?"1":"0"));
		Logger.p(prefix, ntabs, mIdentifier + " 29..15", m29_15);
		Logger.p(prefix, ntabs, mIdentifier + " marker bit", (mMarkerBit02?"1":"0"));
		Logger.p(prefix, ntabs, mIdentifier + " 14..00", m14_0);
		Logger.p(prefix, ntabs, mIdentifier + " marker bit", (mMarkerBit03?"1":"0"));
	}
	
	/** Returns PTS/DTS in microseconds */
	public long getMicroseconds() {
		// Joins the pieces back into one 33-bit count and multiplies before dividing so the
		// integer division truncates only the final result; 90000 ticks give 90000 * 100 / 9 =
		// 1000000 microseconds.
		long time = ((long)m32_30 << 30) + ((long)m29_15 << 15) + m14_0;
		return time * 100 / 9;
	}
	
	public boolean isMarkerBitsOk() {
		return mMarkerBit01 && mMarkerBit02 && mMarkerBit03;
    }
}
