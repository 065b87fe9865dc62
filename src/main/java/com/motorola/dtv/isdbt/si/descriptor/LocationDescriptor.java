/*
 * Parses a location descriptor that carries one 8-bit location tag, read right after the base
 * header. Only that byte is read whatever the length, and print logs it as an 8-bit hex value.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * 
 * Descriptor carrying a single location tag.
 *
 */
public class LocationDescriptor extends Descriptor {

    public static final int TAG_VALUE = 0x06;
    private final int mLocationTag;

    public LocationDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);
        mLocationTag = bs.getBits(8);
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);
        Logger.phex(prefix, tabs, "Location Tag", mLocationTag, 8);
    }
}
