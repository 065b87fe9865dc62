/*
 * Parses a one-byte descriptor body holding an 8-bit component tag, which callers read through
 * getComponentTag and print shows in hex.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class StreamIdentifierDescriptor extends Descriptor {
	public static final int TAG_VALUE = 0x52;

	private final int mComponentTag;

	public StreamIdentifierDescriptor(final int descriptorTag,
			final int descriptorLength, final BitStream bitStream)
			throws BitStreamException {

		super(descriptorTag, descriptorLength);

		mComponentTag = bitStream.getBits(8);
	}

	@Override
	public void print(final String logTag, final int printIndent) {
		super.print(logTag, printIndent);

		// The width 8 matches the 8 bits read in the constructor.
		Logger.phex(logTag, printIndent, "Component Tag", mComponentTag, 8);
	}
	
	public int getComponentTag() {
		return mComponentTag;
	}
}
