/*
 * Parses a Ginga application location descriptor into a base directory, an entity path extension
 * and an initial entity, and exposes the first and last through getters. Two length-prefixed
 * strings are read first. Whatever remains of the descriptor length is then taken as the initial
 * entity.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
* 
* Ginga application location descriptor: base directory, path extension and initial entity.
*
*/
public class GingaApplicationLocationDescriptor extends Descriptor {

    public static final int TAG_VALUE_NCL = 0x07;

    public static final int TAG_VALUE_J = 0x04;

    private short mBaseDirectoryLength;

    private String mBaseDirectory;

    private short mEntityPathExtensionLength;

    private String mEntityPathExtensionBytes;

    private String mInitialEntity;

    public GingaApplicationLocationDescriptor(int tag, int length, BitStream bs)
            throws BitStreamException {
        super(tag, length);

        // availableBytes tracks the unread part of the payload: each prefixed string subtracts its
        // length plus one for its length byte. For length 20, a base directory of 5 and an
        // extension of 3, 20-6-4 leaves 10 bytes for the initial entity. A negative remainder is
        // clamped to 0, so a zero-length string is read.
        short availableBytes = (short) length;

        // Base directory parse
        mBaseDirectoryLength = (short) bs.getBits(8);
        mBaseDirectory = bs.getString(mBaseDirectoryLength);
        availableBytes = (short) (availableBytes - mBaseDirectoryLength - 1);

        // Entity Path Extension parse
        mEntityPathExtensionLength = (short) bs.getBits(8);
        mEntityPathExtensionBytes = bs.getString(mEntityPathExtensionLength);
        availableBytes = (short) (availableBytes - mEntityPathExtensionLength - 1);

        // Initial entity parse
        mInitialEntity = bs.getString(Math.max(0, availableBytes));
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        Logger.p(prefix, tabs, "Base Directory Length", mBaseDirectoryLength);
        Logger.p(prefix, tabs, "Base Directory Byte", mBaseDirectory);
        Logger.p(prefix, tabs, "Entity Path Extension Length", mEntityPathExtensionLength);
        Logger.p(prefix, tabs, "Entity Path Extension Byte", mEntityPathExtensionBytes);
        Logger.p(prefix, tabs, "Initial Entity:", mInitialEntity);
    }

    public String getBaseDirectory() {
        return mBaseDirectory;
    }

    public String getInitialClass() {
        return mInitialEntity;
    }
}
