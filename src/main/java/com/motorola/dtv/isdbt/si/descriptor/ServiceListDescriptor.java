/*
 * Parses a service list descriptor into fixed three-byte Service entries, read until the stream
 * has moved length bytes past the start. print logs the entries one indent deeper than the header.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Descriptor that provides a list of services, each identified by its service id
 * and type
 *
 */
public class ServiceListDescriptor extends Descriptor {

    public final static int TAG_VALUE = 0x41;

    private final List<Service> mServices = new ArrayList<Service>();

    public ServiceListDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);

        int startByte = bs.getCurrentByte();
        // Each entry reads a 16-bit id and an 8-bit type, so a 9-byte payload yields three
        // services and an empty payload yields none.
        while (bs.getCurrentByte() < startByte + length) {
            mServices.add(new Service(bs));
        }
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        for (Service service : mServices) {
            service.print(prefix, tabs + 1);
        }
    }

    /**
     * Holds one id and type pair, and print shows the id as 16-bit hex and the type as 8-bit hex.
     */
    private static class Service {
        private final int mServiceID;
        private final int mServiceType;

        public Service(BitStream bs) throws BitStreamException {
            mServiceID = bs.getBits(16);
            mServiceType = bs.getBits(8);
        }

        public void print(String prefix, int tabs) {
            Logger.phex(prefix, tabs, "Service ID", mServiceID, 16);
            Logger.phex(prefix, tabs, "Service Type", mServiceType, 8);
        }
    }
}
