/*
 * Decodes an AAC descriptor body from the bit stream and prints the decoded fields. The
 * constructor always reads a profile-and-level byte. When the body is longer than one byte, it
 * also reads a flag/reserved byte, an AAC type byte if the flag is set, and the remaining bytes as
 * additional info. print logs the same fields under the same conditions.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AACDescriptor extends Descriptor {

    private final int mProfileAndLevel;

    /**
     * These defaults (false, -1) stay unchanged when the body holds only the profile-and-level
     * byte.
     */
    private boolean mAACTypeFlag = false;
    private int mReserved = -1;
    private int mAACType = -1;

    private final List<Integer> mAdditionalInfoByte = new ArrayList<Integer>();

    public static final int TAG_VALUE = 0x7C;

    public AACDescriptor (int tag, int length, BitStream bitStream)
            throws BitStreamException
    {
        super(tag, length);

        // len counts body bytes not yet consumed, and each fixed field read decrements it so the
        // trailing loop reads exactly the remainder. Example: length 5 with the flag set leaves
        // len 2, so two additional info bytes are read.
        int len = length;
        mProfileAndLevel = bitStream.getBits(8); len--;

        if (length > 1)
        {
            mAACTypeFlag = bitStream.getBoolean();
            mReserved = bitStream.getBits(7);
            len--;

            if (mAACTypeFlag)
            {
                mAACType = bitStream.getBits(8); len--;
            }

            int currentByte = bitStream.getCurrentByte();
            while (bitStream.getCurrentByte() < currentByte + len)
            {
                mAdditionalInfoByte.add(bitStream.getBits(8));
            }
        }



    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        Logger.p(prefix, indentLevel, "Profile and Level", mProfileAndLevel);

        if (mDescriptorLength > 1)
        {
            Logger.p(prefix, indentLevel, "AAC Type Flag", mAACTypeFlag);
            Logger.p(prefix, indentLevel, "Reserved", mReserved);

            if (mAACTypeFlag)
            {
                Logger.p(prefix, indentLevel, "AAC Type", mAACType);
            }
            for (Integer byteData : mAdditionalInfoByte)
            {
                Logger.p(prefix, indentLevel + 1, "Additional Info Byte", byteData.intValue());
            }

        }

    }
}
