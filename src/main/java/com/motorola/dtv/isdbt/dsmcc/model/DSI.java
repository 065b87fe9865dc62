/*
 * Parses the body of a DSI message that follows a DSMCC header. It reads a 20-byte server id, then
 * a compatibility descriptor length that must be zero, then a private data length, and then a
 * service gateway record that takes up the rest. The transaction id and object location are read
 * through that gateway record's IOR, so they mean something only after parse has succeeded.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class DSI extends DSMCCMessage {
    private byte[] mServerId = new byte[20];
    private int mCompatibilityDescriptionLen;
    private int mPrivateDataLength;

    private ServiceGatewayInfo mServiceGatewayInfo = new ServiceGatewayInfo();

    public void parse(BitStream bs, DSMCCHeader dsmccHeader)
            throws BitStreamException, ParserException {

        // Reads exactly 20 bytes, one per 8-bit read, into the array allocated at construction.
        for (int i = 0; i < 20; i++) {
            mServerId[i] = (byte) bs.getBits(8);
        }

        mCompatibilityDescriptionLen = bs.getBits(16);
        // Any non-zero length fails the parse, and no descriptor bytes are skipped.
        if (mCompatibilityDescriptionLen != 0) {
            throw new ParserException();
        }

        // Kept for printing only; it does not limit how far the gateway parse below reads.
        mPrivateDataLength = bs.getBits(16);

        mServiceGatewayInfo.parse(bs);
    }

    public int getTransactionId() {
        return mServiceGatewayInfo.getTransactionId();
    }

    public BIOPObjectLocation getObjectLocation() {
        return mServiceGatewayInfo.getObjectLocation();
    }

    @Override
    public void print(String prefix, int indent) {
        prefix = prefix + "{DSI}";
        Logger.c(prefix, indent, "Server Id", Logger.bytesToHex(mServerId));
        Logger.c(prefix, indent, "Compat. Desc. len", mCompatibilityDescriptionLen);
        Logger.c(prefix, indent, "Private data len", mPrivateDataLength);
        mServiceGatewayInfo.print(prefix, indent);
    }

}
