/*
 * Decodes a carousel id descriptor as a 32-bit carousel id followed by private data bytes that
 * fill the rest of the body, and prints both.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CarouselIDDescriptor extends Descriptor {

    private final long mCarouselID;
    private final List<Integer> mPrivateDataByte;

    public static final int TAG_VALUE = 0x13;

    public CarouselIDDescriptor (int tag, int length, BitStream bitStream)
            throws BitStreamException
    {
        super(tag, length);

        // Keep the 32-bit carousel id unsigned
        mCarouselID = bitStream.getBits(32)
                & 0xFFFFFFFFL;

        mPrivateDataByte = new ArrayList<Integer>();
        int currentByte = bitStream.getCurrentByte();
        // The 4 accounts for the carousel id bytes already read. Example: length 6 reads two
        // private data bytes.
        while (bitStream.getCurrentByte() < currentByte + length - 4) {
            mPrivateDataByte.add(bitStream.getBits(8));
        }

    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        Logger.p(prefix, indentLevel, "Carousel ID", mCarouselID);
        for (Integer privateData  : mPrivateDataByte) {
            Logger.p(prefix, indentLevel + 1, "Private Data", privateData.intValue());
        }

    }
}
