/*
 * Decodes a service description section into per-service records and forwards them to the channel
 * controller. parse first lets SITable read the common header and discard stuffing or already-seen
 * sections. It then reads the network fields and the service loop into ServiceHolder entries.
 * processData turns each entry's descriptors into a Service with optional copy-control data and
 * delivers one SDTData per section. The service list is rebuilt on every accepted section, so
 * print shows only the last section parsed.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.descriptor.ContentAvailabilityDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.descriptor.DigitalCopyControlDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ServiceDescriptor;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.CopyControlInfo;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class SDT extends SITable {
    private final static String TAG = "SDT";

    private int mOriginalNetworkId = 0x00;
    private short mReserved = 0x00;
    /**
     * Entries of the most recently accepted section only; it is cleared at the start of each parse
     * that passes the header checks.
     */
    private List<ServiceHolder> mServiceList = new LinkedList<ServiceHolder>();

    public SDT(int pid) {
        super(pid);
    }

    @Override
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException, NonLoggableException {
        // The base class has already consumed the common header; a false result leaves
        // mServiceList and the controller untouched.
        if (!super.parse(bitStream)) {
            return false; // stuffing table or section already received
        }

        mOriginalNetworkId = bitStream.getBits(16);
        mReserved = (short) bitStream.getBits(8);

        // The same SDT instance parses every section on its PID, so leftovers from a previous
        // section must be dropped here.
        mServiceList.clear();

        // The section length counts the 8 header bytes read after the length field (extension ID
        // through reserved) plus the 4-byte CRC. The service loop therefore spans sectionLength -
        // 12 bytes from here, e.g. a length of 40 leaves 28 bytes of service entries, and the loop
        // stops before the CRC.
        int beginningByte = bitStream.getCurrentByte();
        while (bitStream.getCurrentByte() < beginningByte + mSectionLength - 12) {
            ServiceHolder service = new ServiceHolder();
            service.serviceId = bitStream.getBits(16);
            service.reserved = (byte) bitStream.getBits(6);
            service.eitScheduleFlag = bitStream.getBoolean();
            service.eitPresentFollowingFlag = bitStream.getBoolean();
            service.runningStatus = (byte) bitStream.getBits(3);
            service.freeCaMode = bitStream.getBoolean();
            service.descriptorLoopLength = (short) bitStream.getBits(12);
            // The while condition only progresses because this call consumes the descriptor loop
            // bytes, leaving the stream at the next service entry.
            service.mDescriptorList = Descriptor.getDescriptors(bitStream, service.descriptorLoopLength);
            mServiceList.add(service);
        }

        processData();
        return true;
    }

    /**
     * Builds one SDTData per parsed section, with one Service per loop entry in stream order, and
     * hands it to the ChannelController singleton.
     */
    private void processData() {
        SDTData sdtData = new SDTData();

        for (ServiceHolder service : mServiceList) {
            Service serviceObj = new Service(service.serviceId);

            // Created only when a copy-control or content-availability descriptor appears, so
            // services without either get no CopyControlInfo at all.
            CopyControlInfo cci = null;

            for (Object obj : service.getDescriptorList()) {
                if (obj instanceof ServiceDescriptor) {
                    ServiceDescriptor serviceDescriptor = (ServiceDescriptor) obj;
                    // If a service carries several service descriptors, the last one in the loop
                    // sets the type and name.
                    serviceObj.setServiceType(serviceDescriptor.getServiceType());
                    serviceObj.setServiceName(serviceDescriptor.getServiceName());

                } else if (obj instanceof DigitalCopyControlDescriptor) {
                    if (cci == null)
                        cci = new CopyControlInfo();

                    DigitalCopyControlDescriptor dccd = (DigitalCopyControlDescriptor) obj;

                    // Both copy-control descriptor kinds fill fields of the same CopyControlInfo
                    // object, so their data is merged regardless of the order they arrive in.
                    cci.setCopyControlType(dccd.getCopyControlType());
                    cci.setDigitalRecordingControlData(dccd.getDigitalRecordingControlData());
                    cci.setAPSControlData(dccd.getAPSControlData());

                } else if (obj instanceof ContentAvailabilityDescriptor) {
                    if (cci == null)
                        cci = new CopyControlInfo();

                    ContentAvailabilityDescriptor cad = (ContentAvailabilityDescriptor) obj;

                    cci.setImageConstrainToken(cad.getImageConstraintToken());
                    cci.setEncryptionMode(cad.getEncryptionMode());

                }
            }

            if (cci != null) {
                serviceObj.setCopyControlInfo(cci);
            }

            sdtData.addService(serviceObj);
        }

        // Called once per accepted section, including sections whose service loop is empty.
        ChannelController.getInstance().receiveData(sdtData);
    }

    @Override
    public void print(String prefix) {
        super.print(prefix);

        Logger.p(prefix, "Original Network Id", mOriginalNetworkId);
        Logger.p(prefix, "Reserved", mReserved);

        for (ServiceHolder service : mServiceList) {
            // Each service is printed one indent deeper than the table header, and its descriptors
            // one level deeper again.
            service.print(prefix, 1);
        }
    }

    /**
     * Raw fields of one service loop entry, read in bit order by parse and only printed or mapped
     * into a Service afterwards.
     */
    private static class ServiceHolder {
        protected int serviceId = 0x0000;
        protected boolean eitScheduleFlag = false;
        protected boolean eitPresentFollowingFlag = false;
        protected byte runningStatus = 0x00;
        protected boolean freeCaMode = false;
        protected short descriptorLoopLength = 0x0000;
        protected byte reserved = 0x00;
        private List<Descriptor> mDescriptorList = new LinkedList<Descriptor>();

        /**
         * Typed as List<?>, so callers can read the descriptors but cannot add to the list through
         * this getter.
         */
        public final List<?> getDescriptorList() {
            return mDescriptorList;
        }

        public void print(String prefix, int tabs) {
            Logger.p(prefix, tabs, "Service ID", serviceId);
            Logger.p(prefix, tabs, "Reserved", reserved);
            Logger.p(prefix, tabs, "EIT Schedule Flag", eitScheduleFlag);
            Logger.p(prefix, tabs, "EIT Present Following Flag", eitPresentFollowingFlag);
            Logger.p(prefix, tabs, "Running Status", runningStatus);
            Logger.p(prefix, tabs, "Free CA Mode", freeCaMode);
            Logger.p(prefix, tabs, "Descriptors Loop Length", descriptorLoopLength);

            for (Descriptor desc : mDescriptorList) {
                desc.print(prefix, tabs + 1);
            }
        }
    }

}
