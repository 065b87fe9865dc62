/*
 * Decodes an association tag descriptor body. It reads a 16-bit association tag, a 16-bit use, a
 * selector length byte and that many selector bytes, then private data bytes that fill the rest of
 * the body. print logs the header fields and each selector and private data byte one indent
 * deeper.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AssociationTagDescriptor extends Descriptor {

    private final int mAssociationTag;
    private final int mUse;
    private final int mSelectorByteLength;

    private final List<Integer> mSelectorByte;
    private final List<Integer> mPrivateDataByte;

    public static final int TAG_VALUE = 0x14;

    public AssociationTagDescriptor (int tag, int length, BitStream bitStream)
            throws BitStreamException
    {
        super(tag, length);

        mAssociationTag = bitStream.getBits(16);
        mUse = bitStream.getBits(16);
        mSelectorByteLength = bitStream.getBits(8);

        // The 5 covers the two 16-bit fields and the selector length byte. Example: length 9 with
        // selector length 2 leaves 2 private data bytes.
        int privateDataByteLength = length - 5 - mSelectorByteLength;

        mSelectorByte = new ArrayList<Integer>();
        int currentByte = bitStream.getCurrentByte();
        // Both loops compare the byte position against the start of their own run, so a zero
        // length reads nothing.
        while (bitStream.getCurrentByte() < currentByte + mSelectorByteLength) {
            mSelectorByte.add(bitStream.getBits(8));
        }

        mPrivateDataByte = new ArrayList<Integer>();
        currentByte = bitStream.getCurrentByte();
        while (bitStream.getCurrentByte() < currentByte + privateDataByteLength) {
            mPrivateDataByte.add(bitStream.getBits(8));
        }
    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        Logger.p(prefix, indentLevel, "Association Tag", mAssociationTag);
        Logger.p(prefix, indentLevel, "Use", mUse);
        Logger.p(prefix, indentLevel, "Selector Byte Length", mSelectorByteLength);
        for (Integer selectorByte : mSelectorByte) {
            Logger.p(prefix, indentLevel + 1, "Selector Byte", selectorByte.intValue());
        }
        for (Integer privateData  : mPrivateDataByte) {
            Logger.p(prefix, indentLevel + 1, "Private Data", privateData.intValue());
        }

    }
}
