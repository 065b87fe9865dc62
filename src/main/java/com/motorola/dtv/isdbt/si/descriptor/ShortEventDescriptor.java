/*
 * Parses a descriptor holding a three-character language code, then an event name and a text, each
 * preceded by an 8-bit length, and exposes the name and text to callers such as EITEvent.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class ShortEventDescriptor extends Descriptor {
	public static final int TAG_VALUE = 0x4D;

	private final String mLanguageCode;
	private final int mEventNameLength;
	private final String mEventName;
	private final int mTextLength;
	private final String mText;

	public ShortEventDescriptor(final int descriptorTag,
			final int descriptorLength, final BitStream bitStream)
			throws BitStreamException {

		super(descriptorTag, descriptorLength);

		mLanguageCode = bitStream.getString(3);
		mEventNameLength = bitStream.getBits(8);
		// Reads as many units as the 8-bit length just read, 0 to 255, so the length must be
		// consumed first; the text below repeats the same length-then-string order.
		mEventName = bitStream.getString(mEventNameLength);
		mTextLength = bitStream.getBits(8);
		mText = bitStream.getString(mTextLength);
	}

	@Override
	public void print(final String logTag, final int printIndent) {
		super.print(logTag, printIndent);

		Logger.p(logTag, printIndent, "Language Code", mLanguageCode);
		Logger.p(logTag, printIndent, "Event Name Length", mEventNameLength);
		Logger.p(logTag, printIndent, "Event Name", mEventName);
		Logger.p(logTag, printIndent, "Text Length", mTextLength);
		Logger.p(logTag, printIndent, "Text", mText);
	}
	
	public String getEventName() {
		return mEventName;
	}
	
	public String getEventText() {
		return mText;
	}
}
