/*
 * Parses a terrestrial delivery system descriptor: a 12-bit area code, a 2-bit guard interval and
 * a 2-bit transmission mode packed into two bytes, then 16-bit frequency values filling the rest.
 * print turns the 2-bit codes into labels and each frequency into a computed MHz string.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TerrestrialDeliverySystemDescriptor extends Descriptor {
	public static final int TAG_VALUE = 0xFA;

	private final int mAreaCode;
	private final int mGuardInterval;
	private final int mTransmissionMode;
	private final List<Integer> mFrequencies;

	public TerrestrialDeliverySystemDescriptor(final int descriptorTag,
			final int descriptorLength, final BitStream bitStream)
			throws BitStreamException {

		super(descriptorTag, descriptorLength);

		mAreaCode = bitStream.getBits(12);
		mGuardInterval = bitStream.getBits(2);
		mTransmissionMode = bitStream.getBits(2);

		mFrequencies = new ArrayList<Integer>();
		// Taken after the two header bytes, so subtracting 2 from descriptorLength bounds the
		// frequency list; a length of 6 yields two frequencies.
		final int offset = bitStream.getCurrentByte();
		while (bitStream.getCurrentByte() < offset + descriptorLength - 2) {
			mFrequencies.add(bitStream.getBits(16));
		}

	}

	@Override
	public void print(final String logTag, final int printIndent) {
		super.print(logTag, printIndent);

		Logger.p(logTag, printIndent, "Area Code", mAreaCode);
		// Both fields are 2 bits wide, so the four cases in each switch cover every value that can
		// be read.
		switch (mGuardInterval) {
		case 0:
			Logger.p(logTag, printIndent, "Guard Interval", "1/32");
			break;
		case 1:
			Logger.p(logTag, printIndent, "Guard Interval", "1/16");
			break;
		case 2:
			Logger.p(logTag, printIndent, "Guard Interval", "1/8");
			break;
		case 3:
			Logger.p(logTag, printIndent, "Guard Interval", "1/4");
			break;
		}
		switch (mTransmissionMode) {
		case 0:
			Logger.p(logTag, printIndent, "Transmission Mode", "Mode 1");
			break;
		case 1:
			Logger.p(logTag, printIndent, "Transmission Mode", "Mode 2");
			break;
		case 2:
			Logger.p(logTag, printIndent, "Transmission Mode", "Mode 3");
			break;
		case 3:
			Logger.p(logTag, printIndent, "Transmission Mode", "Undefined");
			break;
		}
		for (final int freq : mFrequencies) {
			// Integer arithmetic, traced: a value of 3479 gives 3479 / 7 = 497, printed as
			// "497.143MHz", and (497 - 473) / 6 + 14 = 18 in parentheses.
			Logger.p(logTag, printIndent + 1, "Frequency", (freq / 7) + ".143MHz ("
					+ ((((freq / 7) - 473) / 6) + 14) + ")");
		}
					
	}
	
	public int getAreaCode() {
		return mAreaCode;
	}
}
