/*
 * Parses a network name descriptor by reading the whole payload, all length bytes, as one string
 * with no separate length prefix. print logs that name after the base descriptor fields.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
* 
* Descriptor that carries the network name.
*
*/
public class NetworkNameDescriptor extends Descriptor {

    public final static int TAG_VALUE = 0x40;

    private final String mNetworkName;

    public NetworkNameDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);
        mNetworkName = bs.getString(length);
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);
        Logger.p(prefix, tabs, "Network Name", mNetworkName);
    }
}
