/*
 * Holds an NSAP address read as nine fixed-width fields totalling 20 bytes: AFI, type, carousel
 * id, specifier type and data, transport stream id, original network id, service id and a reserved
 * word. The fields are public and are set by parse, which checks nothing. DSMServiceLocation
 * depends on this 20-byte size when it checks its service domain length.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class NSAPAddress {
    public int mAfi;
    public int mType;
    public int mCarouselId;
    public int mSpecifierType;
    public int mSpecifierData;
    public int mTransportStreamId;
    public int mOriginalNetworkId;
    public int mServiceId;
    public int mReserved;

    public void parse(BitStream bs)
            throws BitStreamException {
        mAfi = bs.getBits(8);
        mType = bs.getBits(8);
        mCarouselId = bs.getBits(32);
        mSpecifierType = bs.getBits(8);
        // This 24-bit read follows the 8-bit specifier type, and the two together fill one 32-bit
        // word.
        mSpecifierData = bs.getBits(24);
        mTransportStreamId = bs.getBits(16);
        mOriginalNetworkId = bs.getBits(16);
        mServiceId = bs.getBits(16);
        mReserved = bs.getBits(32);
    }

    public void print(String prefix, int indent) {
        prefix = prefix + "{NSAPAddress}";
        Logger.chex(prefix, indent, "AFI", mAfi, 8);
        Logger.chex(prefix, indent, "Type", mType, 8);
        Logger.chex(prefix, indent, "Carousel Id", mCarouselId, 32);
        Logger.chex(prefix, indent, "Specifier Type", mSpecifierType, 8);
        Logger.chex(prefix, indent, "Specifier Data", mSpecifierData, 24);
        Logger.chex(prefix, indent, "Transport Stream Id", mTransportStreamId, 16);
        Logger.chex(prefix, indent, "Original Network Id", mOriginalNetworkId, 16);
        Logger.chex(prefix, indent, "Service Id", mServiceId, 16);
        Logger.chex(prefix, indent, "Reserved", mReserved, 32);
    }
}
