/*
 * Parses a connection binder component: a 32-bit tag, a data length, a tap count, one transaction
 * tap and then further taps. The transaction id from the transaction tap is what callers read. The
 * tag is checked only after every field has been read, so a mismatch throws with the stream
 * already past the component.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DSMConnBinder {
    private static final int TAG_CONNBINDER = 0x49534F40;

    private int mComponentIdTag;
    private int mComponentDataLength;
    private int mTapsCount;
    private List<BIOPTap> mTaps = new ArrayList<BIOPTap>();

    private BIOPTapTransaction mTapTransaction = new BIOPTapTransaction();

    public void parse(BitStream bs) throws BitStreamException, ParserException {
        mComponentIdTag = bs.getBits(32);
        mComponentDataLength = bs.getBits(8);
        mTapsCount = bs.getBits(8);

        // The transaction tap is parsed first; the loop below then reads one fewer tap than
        // mTapsCount, so a count of 3 yields two list entries.
        mTapTransaction.parse(bs);

        // Cleared so a reused instance holds only the taps from the latest parse.
        mTaps.clear();
        for (int i = 0; i < mTapsCount - 1; i++) {
            BIOPTap tap = new BIOPTap();
            tap.parse(bs);
            mTaps.add(tap);
        }

        if (mComponentIdTag != TAG_CONNBINDER) {
            throw new ParserException();
        }
    }

    public int getTransactionId() {
        return mTapTransaction.getTransactionId();
    }

    public void print(String prefix, int indent) {
        prefix = prefix + "{DSMConnBinder}";
        Logger.chex(prefix, indent, "Component Id Tag", mComponentIdTag, 32);
        Logger.c(prefix, indent, "Component data len", mComponentDataLength);
        Logger.c(prefix, indent, "Taps count", mTapsCount);
        mTapTransaction.print(prefix, indent);
        for (BIOPTap tap : mTaps) {
            tap.print(prefix, indent);
        }
    }

}
