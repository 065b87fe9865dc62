/*
 * Parses a descriptor made of a 16-bit data component ID followed by raw additional bytes, keeping
 * each byte as an int, and exposes the ID through a getter.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DataComponentDescriptor extends Descriptor {

    public static final int TAG_VALUE = 0xFD;

    private final int mDataComponentID;
    private final List<Integer> mAdditionalDataComponentInfo = new ArrayList<>();

    public DataComponentDescriptor(final int tag, final int length, final BitStream bs) throws BitStreamException {
        super(tag, length);
        mDataComponentID = bs.getBits(16);
        // The ID uses two payload bytes and the rest is additional info; for example, length 5
        // leaves 3 bytes, while length 2 leaves none and the list stays empty.
        final int add_length = length - 2;
        final int _start = bs.getCurrentByte();
        while (bs.getCurrentByte() < _start + add_length){
            mAdditionalDataComponentInfo.add(bs.getBits(8));
        }
    }

    @Override
    public void print(String prefix, int level) {
        super.print(prefix, level);
        Logger.phex(prefix, level, "Data Component ID", mDataComponentID, 16);
        for (int add : mAdditionalDataComponentInfo) {
            Logger.p(prefix, level+1, "Additional Data Component Info", add);
        }
    }

    public int getDataComponentID() {
        return mDataComponentID;
    }
}
