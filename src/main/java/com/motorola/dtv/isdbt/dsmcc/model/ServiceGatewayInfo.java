/*
 * Parses the service gateway record of a DSI: an IOR, a list of taps, service context entries and
 * user info. Only the IOR and the taps are kept. Context and user info bytes are read and dropped
 * so that the stream ends past the record. Transaction id and object location are delegated to the
 * IOR, so they reflect the latest parse.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ServiceGatewayInfo {
    private IOR mIOR = new IOR();
    private int mTapsCount;
    private List<BIOPTap> mTapsList = new ArrayList<BIOPTap>();
    private int mServiceContextListCount;
    private int mUserInfoLength;

    public void parse(BitStream bs) throws BitStreamException, ParserException {
        mIOR.parse(bs);

        mTapsCount = bs.getBits(8);

        mTapsList.clear();
        // All mTapsCount taps are read here, unlike the connection binder; a count of zero reads
        // none.
        for (int i = 0; i < mTapsCount; i++) {
            BIOPTap tap = new BIOPTap();
            tap.parse(bs);
            mTapsList.add(tap);
        }

        mServiceContextListCount = bs.getBits(8);
        // Each entry is a 32-bit id and a 16-bit length, followed by that many bytes.
        for (int i = 0; i < mServiceContextListCount; i++) {
            bs.getBits(32); // Context Id
            int contextDataLength = bs.getBits(16);
            for (int j = 0; j < contextDataLength; j++) {
                bs.getBits(8); // Context Data byte
            }
        }

        mUserInfoLength = bs.getBits(16);
        // The 16-bit length allows up to 65535 bytes, skipped one at a time.
        for (int i = 0; i < mUserInfoLength; i++) {
            bs.getBits(8); // User Info byte
        }
    }

    public int getTransactionId() {
        return mIOR.getTransactionId();
    }

    public BIOPObjectLocation getObjectLocation() {
        return mIOR.getObjectLocation();
    }

    public void print(String prefix, int indent) {
        prefix = prefix + "{Service Gateway Info}";
        mIOR.print(prefix, indent);
        Logger.c(prefix, indent, "Taps count", mTapsCount);
        for (BIOPTap tap : mTapsList) {
            tap.print(prefix, indent);
        }
        Logger.c(prefix, indent, "Service context list count", mServiceContextListCount);
        Logger.c(prefix, indent, "User info len", mUserInfoLength);
    }

}
