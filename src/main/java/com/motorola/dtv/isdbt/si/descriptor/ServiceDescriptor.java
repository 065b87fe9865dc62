/*
 * Parses a service descriptor: an 8-bit service type, then the provider name and the service name,
 * each an 8-bit byte count followed by that many bytes. The type and service name are exposed
 * through getters, and print logs every field.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
* 
* Descriptor that identifies the Service: type, provider name and service name.
*
*/
public class ServiceDescriptor extends Descriptor {

    public final static int TAG_VALUE = 0x48;

    private final int mServiceType;
    private final int mServiceProviderNameLength;
    private String mServiceProviderName;
    private final int mServiceNameLength;
    private String mServiceName;

    /**
     * The descriptor length is not consulted, so the two count bytes alone decide how much is
     * read. A provider length of 4 and a name length of 7 consume 1+1+4+1+7 = 14 bytes.
     */
    public ServiceDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);
        mServiceType = bs.getBits(8);
        mServiceProviderNameLength = bs.getBits(8);
        mServiceProviderName = bs.getString(mServiceProviderNameLength);
        mServiceNameLength = bs.getBits(8);
        mServiceName = bs.getString(mServiceNameLength);
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        Logger.p(prefix, tabs, "Service Type", mServiceType);
        Logger.p(prefix, tabs, "Service Provider Name Length", mServiceProviderNameLength);
        Logger.p(prefix, tabs, "Service Provider Name", mServiceProviderName);
        Logger.p(prefix, tabs, "Service Name Length", mServiceNameLength);
        Logger.p(prefix, tabs, "Service Name", mServiceName);
    }

    public int getServiceType() {
        return mServiceType;

    }

    public String getServiceName(){
        return mServiceName;
    }
}
