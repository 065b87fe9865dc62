/*
 * Parses a Program Map Table section into PMTData describing elementary streams, carousel and AIT
 * PIDs, age rating and copy control. parse reads the fixed fields and program info descriptors,
 * then reads PMTStream entries until the stream loop's byte budget is spent. processData
 * classifies each stream from its ES info descriptors. It folds program-level descriptors into a
 * rating and an optional CopyControlInfo, then sends the result to the ChannelController.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.descriptor.ContentAvailabilityDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.DataComponentDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.descriptor.DigitalCopyControlDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.StreamIdentifierDescriptor;
import com.motorola.dtv.isdbt.si.subparser.PMTStream;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.CopyControlInfo;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PMT extends SITable {

    private static final String TAG = "PMT";

    private int mReserved01;

    private int mPCDPID;

    private int mReserved02;

    private int mProgramInfoLength;

    private List<Descriptor> mProgramInfoDescriptors;

    private List<PMTStream> mStreams = new ArrayList<PMTStream>();

    public PMT(int pid) {
        super(pid);
    }

    @Override
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException,
            NonLoggableException {
        if (!super.parse(bitStream)) {
            return false;
        }

        // Cleared per parse; the program descriptor list is replaced further down.
        mStreams.clear();
        int loopLength = mSectionLength;

        mReserved01 = bitStream.getBits(3);
        mPCDPID = bitStream.getBits(13);
        mReserved02 = bitStream.getBits(4);
        mProgramInfoLength = bitStream.getBits(12);

        // The stream loop size is section_length minus the CRC, minus the 9 bytes before the
        // descriptors (5 after section_length plus the 4 bytes just read), minus the program
        // descriptors. For example, 50 - 4 - 9 - 10 leaves 27 bytes.
        int length = loopLength - 4 -  // CRC
                9 -    // Header
                mProgramInfoLength;

        mProgramInfoDescriptors = Descriptor.getDescriptors(bitStream, mProgramInfoLength);

        int locator = bitStream.getCurrentByte();
        while (bitStream.getCurrentByte() < locator + length) {
            mStreams.add(new PMTStream(bitStream));
        }

        processData();
        return true;

    }

    private void processData() {
        // Insert data into the object
        PMTData pmtData = new PMTData(this.getProgramNumber(), mPID);
        for (PMTStream stream : mStreams) {
            boolean isCarousel = false;
            // Stays -1 unless a stream identifier descriptor supplies a tag.
            int componentTag = -1;

            for (Descriptor esInfoDescriptor : stream.getESInfoDescriptors()) {
                if (esInfoDescriptor instanceof DataComponentDescriptor) {
                    int dataComponentID = ((DataComponentDescriptor) esInfoDescriptor)
                            .getDataComponentID();
                    // 0xA1: data carousel
                    if (dataComponentID == 161) {
                        isCarousel = true;
                    }
                    // 0xA4: application information table
                    if (dataComponentID == 164) {
                        pmtData.insertAITPID(stream.getPid());
                    }
                } else if (esInfoDescriptor instanceof StreamIdentifierDescriptor) {
                    // A stream is added here once for each stream identifier descriptor, with that
                    // tag. A carousel stream carrying one is both added here and registered as a
                    // carousel below.
                    StreamIdentifierDescriptor streamIdentifierDescriptor = (StreamIdentifierDescriptor) esInfoDescriptor;
                    componentTag = streamIdentifierDescriptor.getComponentTag();
                    pmtData.addStream(stream.getPid(), stream.getStreamType(), componentTag);
                }
            }
            // Carousel streams are registered with whatever tag was found, possibly -1. Other
            // streams without a stream identifier are added now with -1, so they are still
            // reported.
            if (isCarousel) {
                pmtData.insertCarouselPID(stream.getPid(), componentTag);
            } else {
                if (componentTag == -1) {
                    pmtData.addStream(stream.getPid(), stream.getStreamType(),
                            componentTag);
                }
            }
        }

        // Created lazily by the first copy control or content availability descriptor. Both kinds
        // fill this one object, and a later descriptor of the same kind overwrites earlier values.
        CopyControlInfo copyControlInfo = null;
        for (Descriptor programInfoDescriptor : mProgramInfoDescriptors) {
            if (programInfoDescriptor instanceof ParentalRatingDescriptor) {
                pmtData.setAgeRating(((ParentalRatingDescriptor) programInfoDescriptor)
                        .getAgeRating());
            }
            else if (programInfoDescriptor instanceof DigitalCopyControlDescriptor){
                if (copyControlInfo == null ) {
                    copyControlInfo = new CopyControlInfo();
                }
                DigitalCopyControlDescriptor dccd = (DigitalCopyControlDescriptor)programInfoDescriptor;
                copyControlInfo.setCopyControlType(dccd.getCopyControlType());
                copyControlInfo.setDigitalRecordingControlData(dccd.getDigitalRecordingControlData());
                copyControlInfo.setAPSControlData(dccd.getAPSControlData());
            }
            else if (programInfoDescriptor instanceof ContentAvailabilityDescriptor){
                if (copyControlInfo == null ) {
                    copyControlInfo = new CopyControlInfo();
                }
                ContentAvailabilityDescriptor cad = (ContentAvailabilityDescriptor)programInfoDescriptor;
                copyControlInfo.setImageConstrainToken(cad.getImageConstraintToken());
                copyControlInfo.setEncryptionMode(cad.getEncryptionMode());
            }
        }

        // Copy control is attached only when at least one such descriptor appeared; PMTData is
        // sent either way.
        if (copyControlInfo != null) {
            pmtData.setCopyControlInfo(copyControlInfo);
        }
        ChannelController.getInstance().receiveData(pmtData);

    }

    @Override
    public void print(String prefix) {
        super.print(prefix);
        Logger.p(prefix, "Reserved", mReserved01);
        Logger.phex(prefix, "PCDPID", mPCDPID, 13);
        Logger.p(prefix, "Reserved", mReserved02);
        Logger.p(prefix, "Program Info Length", mProgramInfoLength);

        for (Descriptor descriptor : mProgramInfoDescriptors) {
            descriptor.print(prefix, 1);
        }

        for (PMTStream stream : mStreams) {
            stream.print(prefix, 1);
        }
    }

    private int getProgramNumber() {
        return mTableExtensionID;
    }
}
