/*
 * Parses a service location component in this order: a tag, a data length, a service domain
 * length, an NSAP address, a CosNaming name and an initial context string. The tag and domain
 * length are checked only after all fields are read, so on failure the stream has already moved
 * past the component. The parsed values are used only by print.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class DSMServiceLocation {
    private static final int TAG_SERVICE_LOCATION = 0x49534F46;

    private int mComponentIdTag;
    private int mComponentDataLength;
    private int mServiceDomainLength;
    private NSAPAddress mServiceDomainData = new NSAPAddress();

    private CosNamingName mCosNaming = new CosNamingName();

    private int mInitialContextLength;
    private String mInitialContextData;

    public void parse(BitStream bs) throws BitStreamException, ParserException {
        mComponentIdTag = bs.getBits(32);
        mComponentDataLength = bs.getBits(8);
        // Must equal 20 for parse to succeed, which matches the nine fixed-width fields
        // NSAPAddress reads (160 bits). The address is parsed whatever value is read here.
        mServiceDomainLength = bs.getBits(8);
        mServiceDomainData.parse(bs);

        mCosNaming.parse(bs);

        // This 32-bit length is the byte count passed to getString.
        mInitialContextLength = bs.getBits(32);
        mInitialContextData = bs.getString(mInitialContextLength);

        if ((mComponentIdTag != TAG_SERVICE_LOCATION) || (mServiceDomainLength != 20)) {
            throw new ParserException();
        }
    }

    public void print(String prefix, int indent) {
        prefix = prefix + "{DSMServiceLocation}";
        Logger.chex(prefix, indent, "Component Id Tag", mComponentIdTag, 32);
        Logger.c(prefix, indent, "Component data len", mComponentDataLength);
        Logger.c(prefix, indent, "Service domain len", mServiceDomainLength);
        mServiceDomainData.print(prefix, indent);

        mCosNaming.print(prefix, indent);

        Logger.c(prefix, indent, "Initial context len", mInitialContextLength);
        Logger.c(prefix, indent, "Initial context data", mInitialContextData);
    }

}
