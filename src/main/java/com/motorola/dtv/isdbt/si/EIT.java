/*
 * Parses an Event Information Table section into EITEvent entries and forwards them to the
 * ChannelController. After SITable reads the common header, parse reads the transport stream,
 * network, segment and last-table fields. It then lets EITEvent consume events until the byte
 * budget derived from section_length is used up. processData wraps the events together with the
 * header values.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.subparser.EITEvent;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Event Information Table (EIT).
 */
public class EIT extends SITable {

    private static final String TAG = "EIT";

    private List<EITEvent> mEvents;

    private int mTransportStreamID;

    private int mOriginalNetworkID;

    private int mSegmentLastSectionNumber;

    private int mLastTableID;

    public EIT(int pid) {
        super(pid);
        mEvents = new ArrayList<EITEvent>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException,
            NonLoggableException {
        if (!super.parse(bitStream)) {
            return false;
        }
        // Pick up all bytes between mSectionLenght and EIT CRC_32
        int loopLength = mSectionLength - 5 - 4;

        mTransportStreamID = bitStream.getBits(16);
        mOriginalNetworkID = bitStream.getBits(16);
        mSegmentLastSectionNumber = bitStream.getBits(8);
        mLastTableID = bitStream.getBits(8);

        // Subtracts the 6 bytes just read, so the 100-byte example leaves 85 bytes for the event
        // loop.
        loopLength = loopLength - 2 /* trans_stream_id */- 2 /* org_net_id */- 1 /* seg_last_sec_number */- 1 /* last_table_id */;
        int locator;
        mEvents.clear();
        locator = bitStream.getCurrentByte();
        // Each EITEvent constructor advances the stream by one whole event; the loop ends once the
        // position reaches or passes the budget.
        while (bitStream.getCurrentByte() < locator + loopLength) {
            mEvents.add(new EITEvent(bitStream));
        }
        processData();
        return true;
    }

    /**
     * The table extension ID is passed as the service ID, alongside the PID, table ID, section
     * numbers and version.
     */
    private void processData() {
        EITData eitData = new EITData(this.getServiceID(), mPID, mTableID, mSectionNumber,
                mLastSectionNumber, mVersionNumber);
        for (EITEvent event : mEvents) {
            eitData.addEvent(event);
        }
        ChannelController.getInstance().receiveData(eitData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void print(String prefix) {
        super.print(prefix);
        Logger.p(prefix, "Transport Stream ID", mTransportStreamID);
        Logger.p(prefix, "Original Network ID", mOriginalNetworkID);
        Logger.p(prefix, "SegmentLastSectionNumber", mSegmentLastSectionNumber);
        Logger.p(prefix, "Last Table ID", mLastTableID);
        for (EITEvent event : mEvents) {
            event.print(prefix, 1);
        }
    }

    /**
     * In an EIT the table extension ID carries the service ID.
     */
    private int getServiceID() {
        return mTableExtensionID;
    }
}
