/*
 * Audio elementary stream whose payload is handled by LATM: the parent parses the PES header, then
 * the bytes left in the packet go, with the PTS, to the single LATM built for this PID.
 */
package com.motorola.dtv.isdbt.pes;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.pes.audio.LATM;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.StreamController;

public class AudioES extends PES {
    private final LATM mLATM;

    /**
     * Constructor without stream controller.
     * 
     * @param pid int
     */
    public AudioES(int pid) {
        this(pid, null);
    }

    /**
     * Constructor
     * 
     * @param pid int
     * @param streamParameters StreamController
     */
    public AudioES(int pid, StreamController streamParameters) {
        super(pid, streamParameters);
        // This must follow super so that mStreamController is already set; every later packet of
        // this stream reaches this same LATM instance.
        mLATM = new LATM(pid, mStreamController);

    }

    @Override
    public void parse(BitStream bitStream) throws BitStreamException, NonLoggableException, ParserException {
        super.parse(bitStream);
        // Whole bytes are taken from mRemainingBits as the parent's header parse leaves it,
        // starting at the current byte; for example, 1472 bits become 184 bytes.
        mLATM.appendAndProcess(bitStream, bitStream.getCurrentByte(), mRemainingBits / 8, getPTS());
    }

    @Override
    public void print(String indentation) {
        super.print(indentation);
    }
}
