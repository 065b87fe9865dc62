/*
 * Decodes an application name descriptor as a run of language-tagged names. Each name is a
 * 3-character language code, a length byte and that many bytes of text, read until the body length
 * is used up. print logs every entry, and getApplicationName picks a single name from the list.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ApplicationNameDescriptor extends Descriptor {
    private static class ApplicationNamedInfo {
        private String mISOLanguageCode = "";
        private short applicationNameLength = 0;
        private String applicationNamedChar;
    }

    public static final int TAG_VALUE = 0x01;

    private List<ApplicationNamedInfo> mApplicationNamedInfoList;

    public ApplicationNameDescriptor (int tag, int length, BitStream bitStream)
        throws BitStreamException
    {
        super(tag, length);

        mApplicationNamedInfoList = new ArrayList<ApplicationNamedInfo>();
        int currentByte = bitStream.getCurrentByte();
        // The loop is bounded by byte position, so entries are read until the whole body is
        // consumed. A length of 0 leaves the list empty.
        while (bitStream.getCurrentByte() < currentByte + length) {
            ApplicationNamedInfo applicationNamedInfo = new ApplicationNamedInfo();

            applicationNamedInfo.mISOLanguageCode = bitStream.getString(3);
            applicationNamedInfo.applicationNameLength = (short) bitStream.getBits(8);
            // The length byte read just above sets how many bytes getString consumes for the name.
            applicationNamedInfo.applicationNamedChar = bitStream.getString(applicationNamedInfo.applicationNameLength);

            mApplicationNamedInfoList.add(applicationNamedInfo);
        }
    }

    @Override
    public void print(String prefix, int indentLevel) {
        super.print(prefix, indentLevel);

        for (ApplicationNamedInfo applicationNameInfo : mApplicationNamedInfoList) {
            Logger.p(prefix, indentLevel, "Language Code", applicationNameInfo.mISOLanguageCode);
            Logger.p(prefix, indentLevel, "Application Name Length", applicationNameInfo.applicationNameLength);
            Logger.p(prefix, indentLevel, "Application Named Char", applicationNameInfo.applicationNamedChar);
        }
    }

    /**
     * Returns an empty string when no entries were parsed. Example: with entries spa "A" and por
     * "B" the result is "B"; with only spa and eng entries it is the first one, "A".
     */
    public String getApplicationName() {
        String applicationName = "";

        if (mApplicationNamedInfoList.size() > 0) {
            applicationName = mApplicationNamedInfoList.get(0).applicationNamedChar;

            // The last Portuguese entry wins, otherwise the first entry is used
            for (ApplicationNamedInfo applicationNameInfo : mApplicationNamedInfoList) {
                if (applicationNameInfo.mISOLanguageCode.equals("por")) {
                    applicationName = applicationNameInfo.applicationNamedChar;
                }
            }
        }

        return applicationName;
    }
}
