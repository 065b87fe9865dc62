/*
 * Parses an object reference made of a type id string, a profile count and the first tagged
 * profile, whose tag selects a BIOP or a Lite Options body. The remaining profiles are skipped by
 * their lengths. Transaction id and object location come only from a BIOP body; with a Lite
 * Options body they fall back to 0 and null.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class IOR {
    private int mTypeIdLength;
    private String mTypeId;
    private int mTaggedProfilesCount;
    private int mProfileIdTag;

    private ProfileBody mTaggedProfile;

    /**
     * Three-letter values that the type id from parse can be compared against.
     */
    public static final String TYPE_ID_DIRECTORY = "dir";
    public static final String TYPE_ID_FILE = "fil";
    public static final String TYPE_ID_STREAM = "str";
    public static final String TYPE_ID_STREAM_EVENT = "ste";
    public static final String TYPE_ID_SERVICE_GATEWAY = "srg";

    public void parse(BitStream bs) throws BitStreamException, ParserException {

        // NULL-terminated type id string
        mTypeIdLength = bs.getBits(32);
        // Lengths below 4 are rejected, so the trimmed id always has at least three characters.
        if (mTypeIdLength < 4) {
            throw new ParserException();
        }
        // Drops the final terminator character; a length of 4 keeps substring(0, 3).
        mTypeId = bs.getString(mTypeIdLength).substring(0, mTypeIdLength - 1);

        mTaggedProfilesCount = bs.getBits(32);

        mProfileIdTag = bs.getBits(32);
        // An unknown tag throws before any profile body byte is read.
        if (mProfileIdTag == 0x49534F06) {
            mTaggedProfile = new BIOPProfileBody();
        } else if (mProfileIdTag == LiteOptionsProfileBody.TAG_LITE_OPTIONS) {
            mTaggedProfile = new LiteOptionsProfileBody();
        } else {
            throw new ParserException();
        }
        mTaggedProfile.parse(bs);

        // Ignore the rest Profiles
        for (int i = 0; i < mTaggedProfilesCount - 1; i++) {
            bs.getBits(32); // Profile Id Tag
            int profileDataLength = bs.getBits(32);
            for (int j = 0; j < profileDataLength; j++) {
                bs.getBits(8);
            }
        }
    }

    public int getTransactionId() {
        int transactionId = 0;
        if (mTaggedProfile instanceof BIOPProfileBody) {
            transactionId = ((BIOPProfileBody)mTaggedProfile).getTransactionId();
        }
        return transactionId;
    }

    public BIOPObjectLocation getObjectLocation() {
        BIOPObjectLocation objectLocation = null;
        if (mTaggedProfile instanceof BIOPProfileBody) {
            objectLocation = ((BIOPProfileBody)mTaggedProfile).getObjectLocation();
        }
        return objectLocation;
    }

    public void print(String prefix, int indent) {
        prefix = prefix + "{IOR}";
        Logger.c(prefix, indent, "Type Id len", mTypeIdLength);
        Logger.c(prefix, indent, "Type Id", mTypeId);
        Logger.c(prefix, indent, "Tagged profiles count", mTaggedProfilesCount);
        Logger.chex(prefix, indent, "Profile Id tag", mProfileIdTag);
        // mTaggedProfile is set only by a successful parse, so print relies on parse having run
        // first.
        mTaggedProfile.print(prefix, indent);
    }

}
