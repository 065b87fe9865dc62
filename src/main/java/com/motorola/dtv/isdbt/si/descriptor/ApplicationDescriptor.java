/*
 * Decodes an application descriptor body. It reads a length byte followed by five-byte application
 * profile entries, then a byte holding the service-bound flag, visibility and reserved bits, then
 * a priority byte. A transport protocol label fills the rest of the body. The constructor counts
 * consumed bytes to size the label, and print logs each field with the profiles in stream order.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDescriptor extends Descriptor {
    public static final int TAG_VALUE = 0x00;

    private short mApplicationProfilesLength;

    private List<ApplicationProfile> mApplicationProfileList;

    private boolean mServiceBoundFlag;
    private byte mVisibility;
    private byte mReserved;
    private short mApplicationPriority;
    private byte[] mTransportProtocolLabel;

    public ApplicationDescriptor (int tag, int length, BitStream bitStream)
        throws BitStreamException
    {
        super(tag, length);

        // len starts at 1 for the profiles-length byte, grows by 5 per profile and by 2 for the
        // flag and priority bytes. The result is the number of body bytes used before the label.
        short len = 1;
        mApplicationProfilesLength = (short) bitStream.getBits(8);

        mApplicationProfileList = new ArrayList<ApplicationProfile>();
        // Parse ApplicationProfile

        int currentByte = bitStream.getCurrentByte();
        // The loop is bounded by byte position rather than a profile count, and each pass reads a
        // 5-byte entry (16+8+8+8 bits). Example: a profiles length of 10 yields two entries.
        while (bitStream.getCurrentByte() < currentByte + mApplicationProfilesLength) {
            ApplicationProfile applicationProfile = new ApplicationProfile();

            applicationProfile.mApplicationProfile= bitStream.getBits(16);
            applicationProfile.mVersionMajor = (short) bitStream.getBits(8);
            applicationProfile.mVersionMinor = (short) bitStream.getBits(8);
            applicationProfile.mVersionMicro = (short) bitStream.getBits(8);

            mApplicationProfileList.add(applicationProfile);
            len += 5;
        }

        mServiceBoundFlag = bitStream.getBoolean();
        mVisibility = (byte) bitStream.getBits(2);
        mReserved = (byte) bitStream.getBits(5);
        mApplicationPriority = (short) bitStream.getBits(8);
        len += 2;

        // Math.max keeps the array size non-negative when length is smaller than the counted
        // bytes. Example: length 9 with one profile gives len 8 and a one-byte label.
        int transportProtocolLabelLength = Math.max(0, length - len);
        mTransportProtocolLabel = new byte[transportProtocolLabelLength];
        int i = 0;

        currentByte = bitStream.getCurrentByte();
        // The index check bounds writes to the array in addition to the byte-position limit.
        while (bitStream.getCurrentByte() < currentByte + transportProtocolLabelLength
                && i < mTransportProtocolLabel.length) {
            mTransportProtocolLabel[i] = (byte) bitStream.getBits(8);
            i++;
        }
    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        Logger.p(prefix, indentLevel, "Application Profile Length", mApplicationProfilesLength);

        for (ApplicationProfile appProfile : mApplicationProfileList) {
            appProfile.print(prefix, indentLevel);
        }

        Logger.p(prefix, indentLevel, "Service Bound Flag", mServiceBoundFlag);
        Logger.p(prefix, indentLevel, "Visibility", mVisibility);
        Logger.p(prefix, indentLevel, "Reserved", mReserved);
        Logger.p(prefix, indentLevel, "Application Priority", mApplicationPriority);
        Logger.p(prefix, indentLevel, "Transport Protocol Label", Logger.bytesToHex(mTransportProtocolLabel));

    }

    /**
     * Holds one entry's 16-bit profile and three 8-bit version numbers, which the outer
     * constructor assigns directly.
     */
    private static class ApplicationProfile {
        private int mApplicationProfile;
        private short mVersionMajor;
        private short mVersionMinor;
        private short mVersionMicro;

        protected ApplicationProfile() {
            this.mApplicationProfile = 0;
            this.mVersionMajor = 0;
            this.mVersionMinor = 0;
            this.mVersionMicro = 0;
        }

        public void print(String prefix, int indentLevel) {
            Logger.p(prefix, indentLevel, "Application Profile", mApplicationProfile);
            Logger.p(prefix, indentLevel, "Version Major", mVersionMajor);
            Logger.p(prefix, indentLevel, "Version Minor", mVersionMinor);
            Logger.p(prefix, indentLevel, "Version Micro", mVersionMicro);
        }
    }
}
