/*
 * Parses a partial reception descriptor into a list of 16-bit service ids, reading two bytes at a
 * time until the stream has moved length bytes past its start. A length of 6 yields three ids, and
 * print logs each one as a 16-bit hex value.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
* 
* Partial Reception Descriptor.
*
*/
public class PartialReceptionDescriptor extends Descriptor {
    public final static int TAG_VALUE = 0xfb;
    private final List<Integer> mServices = new ArrayList<Integer>();

    public PartialReceptionDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);
        int startByte = bs.getCurrentByte();
        while (bs.getCurrentByte() < startByte + length) {
            mServices.add(bs.getBits(16));
        }
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);
        for (Integer service : mServices) {
            Logger.phex(prefix, tabs, "Service", service, 16);
        }
    }
}
