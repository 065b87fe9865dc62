/*
 * Base for tagged profile bodies in an IOR. It reads the 32-bit profile data length and the byte
 * order byte, and rejects any byte order other than zero. Subclasses call this parse first and
 * then read their own fields, as LiteOptionsProfileBody does.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class ProfileBody {
    protected int mProfileDataLength;
    protected int mProfileDataByteOrder;

    public void parse(BitStream bs) throws BitStreamException, ParserException {
        mProfileDataLength = bs.getBits(32);
        mProfileDataByteOrder = bs.getBits(8);
        if (mProfileDataByteOrder != 0) {
            throw new ParserException();
        }
    }

    /**
     * Prints both base fields; subclasses call this before printing their own fields.
     */
    public void print(String prefix, int indent) {
        prefix = prefix + "{ProfileBody}";
        Logger.c(prefix, indent, "Profile data len", mProfileDataLength);
        Logger.chex(prefix, indent, "Profile byte order", mProfileDataByteOrder);
    }

}
