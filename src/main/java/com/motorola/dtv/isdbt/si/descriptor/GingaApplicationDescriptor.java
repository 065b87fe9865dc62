/*
 * Parses a Ginga application descriptor whose tag, not its payload, decides the application kind.
 * getApplicationType uses the two is-methods to map tag 0x06 to NCL, 0x03 to GINGAJ and any other
 * tag to UNDEFINED. The constructor splits the payload into length-prefixed parameter blocks and
 * stores each one as a GingaApplicationInfo. print logs those blocks after the base descriptor
 * fields.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.isdbt.si.data.GingaApplication;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
* 
* Ginga application descriptor. The descriptor tag tells whether it is an NCL or a Ginga-J application.
*
*/
public class GingaApplicationDescriptor extends Descriptor {

    public static final int TAG_VALUE_NCL = 0x06;

    public static final int TAG_VALUE_J = 0x03;

    private static class GingaApplicationInfo {
        private byte mParameterLength = 0;
        private byte[] mParameterBytes = null;

        public GingaApplicationInfo() {
        }

        public void print(String prefix, int tabs) {
            Logger.p(prefix, tabs, " Parameter Length", mParameterLength);

            for (byte mParameterByte : mParameterBytes) {
                Logger.p(prefix, tabs, "Parameter Byte", mParameterByte);
            }
        }

    }

    private List<GingaApplicationInfo> mGingaAppInfoList = new ArrayList<GingaApplicationInfo>();

    public GingaApplicationDescriptor(int tag, int length, BitStream bs)
            throws BitStreamException {
        super(tag, length);

        int startByte = bs.getCurrentByte();

        // Blocks are read until the stream has moved length bytes past the start. Each block costs
        // one length byte plus that many parameter bytes, so a 5-byte payload holding lengths 2
        // and 1 yields two blocks of 1+2 and 1+1 bytes.
        while (bs.getCurrentByte() < startByte + length) {
            GingaApplicationInfo appInfo = new GingaApplicationInfo();
            int parameterLength = bs.getBits(8);
            // The 8-bit length can be up to 255, so this byte cast stores values above 127 as
            // negative numbers, while the array is sized with the int value.
            appInfo.mParameterLength = (byte) parameterLength;
            appInfo.mParameterBytes = new byte[parameterLength];
            for (int i = 0; i < parameterLength; i++) {
                appInfo.mParameterBytes[i] = (byte) bs.getBits(8);
            }
            mGingaAppInfoList.add(appInfo);
        }
    }

    public boolean isNCLApplication() {
        if (mDescriptorTag == GingaApplicationDescriptor.TAG_VALUE_NCL) {
            return true;
        }
        return false;
    }

    public boolean isGingaJApplication() {
        if (mDescriptorTag == GingaApplicationDescriptor.TAG_VALUE_J) {
            return true;
        }
        return false;
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        for (GingaApplicationInfo appInfo : mGingaAppInfoList) {
            appInfo.print(prefix, tabs);
        }
    }

    public GingaApplication.Type getApplicationType() {
        if (isNCLApplication())
            return GingaApplication.Type.NCL;
        else if (isGingaJApplication())
            return GingaApplication.Type.GINGAJ;
        else
            return GingaApplication.Type.UNDEFINED;
    }

}
