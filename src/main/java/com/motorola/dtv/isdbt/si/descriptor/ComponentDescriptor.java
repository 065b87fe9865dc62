/*
 * Decodes a component descriptor body. It reads a byte split into 4 reserved bits and a 4-bit
 * stream content, then component type and tag bytes, a 3-character language code, and a text
 * filling the rest. print logs each field.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class ComponentDescriptor extends Descriptor {
    public static final int TAG_VALUE = 0x50;

    private final int mReserved01;
    private final int mStreamContent;
    private final int mComponentType;
    private final int mComponentTag;
    private final String mLanguageCode;
    private final String mText;

    public ComponentDescriptor (int tag, int length, BitStream bitStream)
        throws BitStreamException
    {
        super(tag, length);

        mReserved01 = bitStream.getBits(4);
        mStreamContent = bitStream.getBits(4);
        mComponentType = bitStream.getBits(8);
        mComponentTag = bitStream.getBits(8);
        mLanguageCode = bitStream.getString(3);
        // The text length removes the three one-byte fields and the 3-byte language code. Example:
        // length 10 yields a 4-byte text.
        mText = bitStream.getString(length - 1 - 1 - 1 - 3);
    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);
        Logger.p(prefix, indentLevel, "Reserved", mReserved01);
        Logger.p(prefix, indentLevel, "Stream Content", mStreamContent);
        Logger.p(prefix, indentLevel, "Component Type", mComponentType);
        Logger.p(prefix, indentLevel, "Component Tag", mComponentTag);
        Logger.p(prefix, indentLevel, "Language Code", mLanguageCode);
        Logger.p(prefix, indentLevel, "Text", mText);
    }
}
