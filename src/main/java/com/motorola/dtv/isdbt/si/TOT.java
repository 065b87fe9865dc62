/*
 * Decodes a time offset section and passes the transmitted time with the local offset data to the
 * channel controller. parse reads the time field and descriptor loop after the base header.
 * processData then picks the time zone sample from the first LocalTimeOffsetDescriptor that yields
 * one.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.descriptor.LocalTimeOffsetDescriptor;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.DateUtil;
import com.motorola.dtv.util.Logger;

import java.util.GregorianCalendar;
import java.util.List;

public class TOT extends SITable {
    private final static String TAG = "TOT";

    private GregorianCalendar UTC_3Time = null;

    private int mReserved01;
    private int mDescriptorsLoopLength;

    private List<Descriptor> mDescriptors;

    public TOT(int pid) {
        super(pid);
    }

    /* (non-Javadoc)
     * @see com.motorola.dtv.isdbt.si.SITable#parse(com.motorola.dtv.parsers.bitstream.BitStream)
     */
    @Override
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException, NonLoggableException {
        // If the section syntax indicator is clear, the base parse returns true without duplicate
        // checks, so every such section repeated in the stream is decoded and delivered again.
        if (!super.parse(bitStream))
            return false;

        UTC_3Time = DateUtil.getDate(bitStream);
        mReserved01 = bitStream.getBits(4);
        mDescriptorsLoopLength = bitStream.getBits(12);
        // The 12-bit loop length bounds how many bytes are read as descriptors.
        mDescriptors = Descriptor.getDescriptors(bitStream, mDescriptorsLoopLength);

        processData();

        return true;
    }

    @Override
    public void print(String prefix) {
        super.print(prefix);
        Logger.p(prefix, "UTC-3", DateUtil.getPrintableDate(UTC_3Time));
        Logger.p(prefix, "Reserved", mReserved01);
        Logger.p(prefix, "Descriptors Loop Length", mDescriptorsLoopLength);

        // Called only after a successful parse in parseNextPacket, which is when mDescriptors has
        // been assigned.
        for (Descriptor desc : mDescriptors) {
            desc.print(prefix, 1);
        }
    }

    private void processData() {
        LocalTimeOffsetDescriptor.TimeZone timeZone = null;

        for (Descriptor desc : mDescriptors) {
            if (desc instanceof LocalTimeOffsetDescriptor) {
                LocalTimeOffsetDescriptor localTime = (LocalTimeOffsetDescriptor) desc;
                // A LocalTimeOffsetDescriptor without a sample does not stop the search; the loop
                // moves on to later descriptors.
                timeZone = localTime.getTimeZoneSample();
                if (timeZone != null) {
                    break;
                }
            }
        }

        // Without any time zone sample no TOTData is built, so the controller receives nothing for
        // this section.
        if (timeZone != null) {
            TOTData totData = new TOTData(timeZone.getLocalTimeOffset(), timeZone.getPolarity(),
                    UTC_3Time, timeZone.getTimeToChange());

            ChannelController.getInstance().receiveData(totData);
        }

    }
}
