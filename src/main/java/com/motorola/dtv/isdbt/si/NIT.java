/*
 * Parses a Network Information Table section: network descriptors first, then a byte-bounded loop
 * of TransportStream entries. Only the first transport stream is turned into NITData and sent to
 * the ChannelController. That NITData carries the stream's name, virtual channel number, area code
 * and prefix. A section with no transport stream entries sends nothing.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.subparser.TransportStream;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Network Information Table.
 */
public class NIT extends SITable {

    private static final String TAG = "NIT";

    private int mReserved01;

    private int mNetworkDescriptorsLength;

    private List<Descriptor> mNetworkDescriptors;

    private int mReserved02;

    private int mTransportStreamLoopLength;

    private List<TransportStream> mTransportStreams;

    /**
     * Both lists stay null until the first successful parse assigns them.
     */
    public NIT(int pid) {
        super(pid);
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

        mReserved01 = bitStream.getBits(4);
        // This 12-bit value is the number of bytes handed to Descriptor.getDescriptors for the
        // network descriptor loop.
        mNetworkDescriptorsLength = bitStream.getBits(12);
        mNetworkDescriptors = Descriptor.getDescriptors(bitStream, mNetworkDescriptorsLength);

        mReserved02 = bitStream.getBits(4);
        mTransportStreamLoopLength = bitStream.getBits(12);
        // A fresh list is created per parse, so entries from an earlier section never carry over.
        mTransportStreams = new ArrayList<TransportStream>();

        int currentPosition = bitStream.getCurrentByte();
        // Bounded by bytes, not by count: each TransportStream constructor reads one entry per
        // iteration from the shared stream.
        while (bitStream.getCurrentByte() < currentPosition + mTransportStreamLoopLength) {
            mTransportStreams.add(new TransportStream(bitStream));
        }

        processData();
        return true;
    }

    private void processData() {

        // Only expects one Transport Stream
        if (mTransportStreams.size() > 0) {

            // Any further transport streams stay in the list for print but are not reported.
            TransportStream transportStream = mTransportStreams.get(0);

                NITData nitData = new NITData(transportStream.getTSName(),
                        transportStream.getChannelVirtualNumber(), transportStream.getAreaCode(),
                        transportStream.getPrefix());
                ChannelController.getInstance().receiveData(nitData);
            }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void print(String prefix) {
        super.print(prefix);
        Logger.p(prefix, "Reserved", mReserved01);
        Logger.p(prefix, "Network Descriptors Length", mNetworkDescriptorsLength);

        for (Descriptor descriptor : mNetworkDescriptors) {
            descriptor.print(prefix, 1);
        }
        Logger.p(prefix, "Reserved", mReserved02);
        Logger.p(prefix, "Transport Stream Loop Length", mTransportStreamLoopLength);

        for (TransportStream transportStream : mTransportStreams) {
            transportStream.print(prefix, 1);
        }
    }
}
