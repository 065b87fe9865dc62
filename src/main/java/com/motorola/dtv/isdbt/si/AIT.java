/*
 * Parses an Application Information Table section and turns it into Ginga application records for
 * the channel controller. parse first lets SITable read the common section header and rejects any
 * other table ID. It then reads the common descriptor loop and the application loop into
 * ApplicationInfo entries. processData walks each entry's descriptors and builds a
 * GingaApplication from the name, type, transport and location descriptors. It hands one AITData,
 * keyed by this table's PID, to the ChannelController singleton.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.GingaApplication;
import com.motorola.dtv.isdbt.si.descriptor.ApplicationNameDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.descriptor.GingaApplicationDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.GingaApplicationLocationDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.TransportProtocolDescriptor;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.tool.ginga.GingaResolution;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application Information Table.
 */
public class AIT extends SITable {

    private static final String TAG = "AIT";

    /**
     * Filled by parse with one entry per application loop iteration, and cleared before that loop
     * runs, so a re-parse replaces entries rather than accumulating them.
     */
    private List<ApplicationInfo> mApplicationInfoList;

    /**
     * Service ID supplied by the caller, not read from the section; it is copied into every
     * GingaApplication built in processData.
     */
    private int mServiceID;

    private short mCommonDescriptorsLength;

    private short mApplicationLoopLength;

    private byte mReservedBeforeCommonLoop;

    private byte mReservedBeforeApplicationLoop;

    /**
     * Starts empty so print can walk it before the first parse; each parse replaces the whole
     * list.
     */
    private List<Descriptor> mDescriptorList = new ArrayList<Descriptor>();

    public AIT(int pid, int serviceId) {
        super(pid);
        mApplicationInfoList = new ArrayList<ApplicationInfo>();
        mServiceID = serviceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException,
            NonLoggableException {
        // When the base header parse reports false, the section is dropped without touching this
        // table's state or notifying the controller.
        if (!super.parse(bitStream)) {
            return false;
        }

        // table_id 0x74 identifies an AIT
        if (((int) mTableID & 0xFF) != 116) {
            throw new BitStreamException();
        }

        // Each loop starts with 4 reserved bits and then a 12-bit byte count, so lengths range
        // from 0 to 4095 and fit the short fields.
        mReservedBeforeCommonLoop = (byte) bitStream.getBits(4);
        mCommonDescriptorsLength = (short) bitStream.getBits(12);
        mDescriptorList = Descriptor.getAitDescriptors(bitStream, mCommonDescriptorsLength);

        mReservedBeforeApplicationLoop = (byte) bitStream.getBits(4);
        mApplicationLoopLength = (short) bitStream.getBits(12);
        ApplicationInfo applicationInfo;
        mApplicationInfoList.clear();
        // The loop is bounded by byte position, not by entry count. Each entry takes 9 fixed bytes
        // (32+16+8+4+12 bits) plus its descriptor loop, so two entries with 5- and 7-byte
        // descriptor loops use 14 + 16 = 30 bytes.
        int currentPosition = bitStream.getCurrentByte();
        while (bitStream.getCurrentByte() < currentPosition + mApplicationLoopLength) {
            applicationInfo = new ApplicationInfo();
            applicationInfo.mOrganizationId = bitStream.getBits(32);
            applicationInfo.mApplicationId = bitStream.getBits(16);
            applicationInfo.mApplicationControlCode = ControlCode.from(bitStream.getBits(8));
            // The 4-bit value is used as an ordinal into GingaResolution, so that enum's
            // declaration order must match the wire encoding. Values at or beyond the enum size
            // abort the section with BitStreamException.
            int index = bitStream.getBits(4);
            GingaResolution[] resolutions = GingaResolution.values();
            if (index < 0 || index >= resolutions.length) {
                throw new BitStreamException();
            }
            applicationInfo.mRecommendedResolution = resolutions[index];
            applicationInfo.mApplicationDescriptorsLoopLength = (short) bitStream.getBits(12);
            applicationInfo.mApplicationDescriptorList = Descriptor.getAitDescriptors(bitStream,
                    applicationInfo.mApplicationDescriptorsLoopLength);
            mApplicationInfoList.add(applicationInfo);
        }
        // Runs only after the whole loop has parsed; if an exception is thrown above, no AITData
        // is sent for this section.
        processData();
        return true;
    }

    /**
     * Builds and sends one AITData per section even when no application qualifies, so the
     * controller also receives empty results.
     */
    private void processData() {
        AITData aitData = new AITData();
        // for each Ginga Application found generate a separate GingaApplication
        for (ApplicationInfo applicationInfo : mApplicationInfoList) {
            GingaApplication.Type applicationType = GingaApplication.Type.UNDEFINED;
            int componentTag = -1;
            String applicationName = null;
            String initialClassName = null;
            String directoryName = null;
            // Descriptors are scanned in order, and a later descriptor of the same kind overwrites
            // earlier values; kinds not listed here are ignored.
            for (Descriptor descriptor : applicationInfo.mApplicationDescriptorList) {
                if (descriptor instanceof ApplicationNameDescriptor) {
                    applicationName = ((ApplicationNameDescriptor) descriptor).getApplicationName();
                } else if (descriptor instanceof GingaApplicationDescriptor) {
                    applicationType = ((GingaApplicationDescriptor) descriptor)
                            .getApplicationType();
                } else if (descriptor instanceof TransportProtocolDescriptor) {
                    componentTag = ((TransportProtocolDescriptor) descriptor).getComponentTag();
                } else if (descriptor instanceof GingaApplicationLocationDescriptor) {
                    GingaApplicationLocationDescriptor gingaApplicationLocationDescriptor = (GingaApplicationLocationDescriptor) descriptor;
                    directoryName = gingaApplicationLocationDescriptor.getBaseDirectory();
                    initialClassName = gingaApplicationLocationDescriptor.getInitialClass();
                }
            }
            // An application needs both a name and a defined Ginga type; component tag, initial
            // class and directory may still be -1 or null.
            if (applicationName != null && applicationType != GingaApplication.Type.UNDEFINED) {
                GingaApplication gingaApplication = new GingaApplication(applicationName,
                        applicationType, componentTag, mServiceID,
                        applicationInfo.getControlCode(), initialClassName, directoryName,
                        applicationInfo.getGingaResolution());
                aitData.addGingaApplication(gingaApplication);
            }
        }
        ChannelController.getInstance().receiveData(mPID, aitData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void print(String prefix) {
        super.print(prefix);

        Logger.p(prefix, "Reserved", mReservedBeforeCommonLoop);
        Logger.p(prefix, "Common Descriptor Length", mCommonDescriptorsLength);

        for (Descriptor descriptor : mDescriptorList) {
            descriptor.print(prefix, 1);
        }
        Logger.p(prefix, "Reserved", mReservedBeforeApplicationLoop);
        Logger.p(prefix, "Application Loop Length", mApplicationLoopLength);

        for (ApplicationInfo applicationInfo : mApplicationInfoList) {
            applicationInfo.print(prefix, 1);
        }
    }

    /**
     * Returns the section's table extension ID as read by SITable.
     */
    public final int getApplicationType() {
        return mTableExtensionID;
    }

    /**
     * AIT.parse assigns the fields directly; only the descriptor list is created here, so a fresh
     * instance has an empty list rather than null.
     */
    private static class ApplicationInfo {

        public ApplicationInfo() {
            mApplicationDescriptorList = new ArrayList<Descriptor>();
        }

        public void print(String prefix, int depth) {
            Logger.p(prefix, depth, "Organization ID", mOrganizationId);
            Logger.p(prefix, depth, "Application ID", mApplicationId);
            Logger.p(prefix, depth, "Application Control Code", mApplicationControlCode.toString());
            Logger.p(prefix, depth, "Recommended Resolution", mRecommendedResolution.toString());
            Logger.p(prefix, depth, "Application Descriptors Loop Length",
                    mApplicationDescriptorsLoopLength);
            for (Descriptor descriptor : mApplicationDescriptorList) {
                descriptor.print(prefix, depth + 1);
            }
        }

        public ControlCode getControlCode() {
            return mApplicationControlCode;
        }

        public GingaResolution getGingaResolution() {
            return mRecommendedResolution;
        }

        private int mOrganizationId;

        private int mApplicationId;

        private ControlCode mApplicationControlCode;

        private GingaResolution mRecommendedResolution;

        private short mApplicationDescriptorsLoopLength;

        private List<Descriptor> mApplicationDescriptorList;

    }

    /**
     * Maps the 8-bit application control code to named values; 0x00 and any unlisted code both
     * resolve to RESERVED.
     */
    public static enum ControlCode {
        AUTOSTART(0x01),

        PRESENT(0x02),

        DESTROY(0x03),

        KILL(0x04),

        PREFETCH(0x05),

        REMOTE(0x06),

        UNBOUND(0x07),

        STORE(0x08),

        RESERVED(0x00);

        public int getValue() {
            return mFieldValue;
        }

        private final int mFieldValue;

        ControlCode(int value) {
            mFieldValue = value;
        }

        /**
         * Looks the code up in mMap and never returns null; for example 0x05 gives PREFETCH, while
         * 0x09 gives RESERVED.
         */
        public static ControlCode from(int value) {
            if (null != mMap.get(value)) {
                return mMap.get(value);
            } else {
                return ControlCode.RESERVED;
            }
        }

        /**
         * Filled by the static block below, keyed by each constant's wire value.
         */
        private static final Map<Integer, ControlCode> mMap = new HashMap<Integer, ControlCode>();

        static {
            for (ControlCode controlCode : ControlCode.values()) {
                mMap.put(controlCode.getValue(), controlCode);
            }
        }

    }
}
