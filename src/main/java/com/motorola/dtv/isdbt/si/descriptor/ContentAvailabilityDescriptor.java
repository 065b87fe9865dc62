/*
 * Decodes a content availability descriptor body. The first byte holds 2 reserved bits, the image
 * constraint and retention mode flags, a 3-bit retention state and an encryption flag, and
 * reserved bytes make up the rest of the body. print logs the flags and any reserved bytes, and
 * two getters expose the image constraint token and the encryption mode.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class ContentAvailabilityDescriptor extends Descriptor {
    public static final int TAG_VALUE = 0xDE;

    private final int mReserved01;
    private final boolean mImageConstraintToken;
    private final boolean mRetentionMode;
    private final int mRetentionState;
    private final boolean mEncryptionMode;
    /**
     * Stays null when the body has no bytes after the first, and print checks for that before
     * looping.
     */
    private int[] mReserved02;

    public ContentAvailabilityDescriptor (int tag, int length, BitStream bitStream)
        throws BitStreamException
    {
        super(tag, length);

        mReserved01 = bitStream.getBits(2);
        mImageConstraintToken = bitStream.getBoolean();
        mRetentionMode = bitStream.getBoolean();
        mRetentionState = bitStream.getBits(3);
        mEncryptionMode = bitStream.getBoolean();

        // Every byte after the first is treated as reserved. With a length of 1 or less no array
        // is created.
        int i, reserved02Length = length - 1;
        if (reserved02Length > 0) {
            mReserved02 = new int[reserved02Length];

            i = 0;
            int currentByte = bitStream.getCurrentByte();
            // The loop runs by byte position, and each pass stores one byte at the next index.
            // Example: length 3 fills two entries.
            while (bitStream.getCurrentByte() < currentByte + reserved02Length) {
                mReserved02[i] = bitStream.getBits(8);
                i++;
            }
        }

    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        Logger.p(prefix, indentLevel, "Reserved", mReserved01);
        Logger.p(prefix, indentLevel, "Image Constraint Token", mImageConstraintToken);
        Logger.p(prefix, indentLevel, "Retention Mode", mRetentionMode);
        Logger.phex(prefix, indentLevel, "Retention State", mRetentionState, 3);
        Logger.p(prefix, indentLevel, "Encryption Mode", mEncryptionMode);
        if (mReserved02 != null) {
            for (int b : mReserved02) {
                Logger.p(prefix, indentLevel + 1, "Reserved", b);
            }
        }
    }

    public boolean getImageConstraintToken() {
        return this.mImageConstraintToken;
    }

    public boolean getEncryptionMode() {
        return this.mEncryptionMode;
    }
}
