/*
 * Parses a prefetch descriptor made of one transport protocol label byte followed by PrefetchInfo
 * entries. Each entry is a length-prefixed label and one priority byte, and entries are read until
 * the payload is used up. print logs the label byte before every entry.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Prefetch Descriptor: a transport protocol label followed by labels and their prefetch priorities.
 *
 */
public class PrefetchDescriptor extends Descriptor {

    public static final int TAG_VALUE = 0x0c;

    private byte mTransportProtocolLabel;

    private static class PrefetchInfo {

        private byte mLabelLength;
        private String mLabelString;
        private byte mPrefetchPriority;

        public PrefetchInfo() {
            mLabelLength = 0;
            mLabelString = null;
            mPrefetchPriority = 0;
        }

        public void print(String prefix, int tabs) {
            Logger.p(prefix, tabs, "Label length", mLabelLength);
            Logger.p(prefix, tabs, "Label Char", mLabelString);
            Logger.p(prefix, tabs, "Prefetch Priority", mPrefetchPriority);
        }
    }

    private List<PrefetchInfo> mPrefetchInfoList;

    public PrefetchDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);

        mTransportProtocolLabel = (byte) bs.getBits(8);
        mPrefetchInfoList = new ArrayList<PrefetchInfo>();

        int startByte = bs.getCurrentByte();

        // The -1 accounts for the transport protocol label byte already read
        while (bs.getCurrentByte() < startByte + length - 1) {
            PrefetchInfo prefetchInfo = new PrefetchInfo();
            int labelLength = bs.getBits(8);
            // Label lengths above 127 become negative in the stored byte, while the string itself
            // is read with the int value.
            prefetchInfo.mLabelLength = (byte) labelLength;
            prefetchInfo.mLabelString = bs.getString(labelLength);
            prefetchInfo.mPrefetchPriority = (byte) bs.getBits(8);
            mPrefetchInfoList.add(prefetchInfo);
        }
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        Logger.p(prefix, tabs, "Transport Protocol Label", mTransportProtocolLabel);

        for (PrefetchInfo prefetchInfo : mPrefetchInfoList) {
            prefetchInfo.print(prefix, tabs);
        }
    }
}
