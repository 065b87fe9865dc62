/*
 * Parses a Program Association Table section into program number and PID pairs and reports the
 * program map PIDs to the ChannelController. Each entry is 4 bytes and is read by Program until
 * the bytes between the header and CRC_32 are used up.
 */
package com.motorola.dtv.isdbt.si;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.si.data.PATData;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class PAT extends SITable {

    private static final String TAG = "PAT";

    private final List<Program> mPrograms = new LinkedList<Program>();

    public PAT(int pid) {
        super(pid);
    }

    @Override
    public boolean parse(BitStream bitStream) throws BitStreamException, ParserException,
            NonLoggableException {
        if (!super.parse(bitStream)) {
            return false;
        }

        // Cleared so each section's list replaces the previous one.
        mPrograms.clear();

        // Pick up all bytes between mSectionLenght and CRC_32
        int loopLength = mSectionLength - 5 - 4;

        int locator;

        locator = bitStream.getCurrentByte();
        while (bitStream.getCurrentByte() < locator + loopLength) {
            mPrograms.add(new Program(bitStream));
        }

        processData();

        return true;
    }

    private void processData() {

        PATData patData = new PATData();
        for (Program program : mPrograms) {

            // Program number 0 carries the network PID rather than a PMT PID, so it is skipped.
            // Each non-zero program inserts its PMT PID and program number together.
            if (program.mProgramNumber != 0) {
                patData.insertPMTPID(program.mPID);
                patData.insertProgramNumber(program.mProgramNumber);
            }
        }
        ChannelController.getInstance().receiveData(patData);
    }

    @Override
    public void print(String prefix) {
        super.print(prefix);
        for (Program program : mPrograms) {
            program.print(prefix, 1);
        }
    }

    private static class Program {
        private final int mProgramNumber;

        private final int mReserved01;

        private final int mPID;

        /**
         * Reads a 16-bit program number, 3 reserved bits and a 13-bit PID, 32 bits per entry.
         */
        private Program(BitStream bitStream) throws BitStreamException {
            mProgramNumber = bitStream.getBits(16);
            mReserved01 = bitStream.getBits(3);
            mPID = bitStream.getBits(13);
        }

        public void print(String prefix, int depth) {
            if (mProgramNumber == 0) {
                Logger.p(prefix, depth, "Program Number (NIT)", mProgramNumber);
            } else {
                Logger.p(prefix, depth, "Program Number", mProgramNumber);
            }
            Logger.p(prefix, depth, "Reserved", mReserved01);
            Logger.phex(prefix, depth, "PID", mPID, 13);
        }
    }
}
