/*
 * Parses a logo transmission descriptor whose first payload byte, the transmission type, selects
 * which fields follow. print uses the same switch, so it logs just the fields the constructor
 * filled. Fields that belong to other types keep their default values of 0 or null.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
* 
* Logo Transmission Descriptor. The fields read depend on the Logo Transmission Type.
*
*/
public class LogoTransmissionDescriptor extends Descriptor {

    public static final int TAG_VALUE = 0xcf;

    private final int mLogoTransmissionType;

    /**
     * Logo Transmission when Logo Transmission Type is 0x01
     * (mReserved01 and mLogoID are also used for type 0x02)
     */
    private int mReserved01;
    private int mLogoID;
    private int mReserved02;
    private int mLogoVersion;
    private int mDownloadDataID;

    /**
     * Logo Transmission when Logo Transmission Type is 0x03
     */
    private String mLogoChar;

    /**
     * Logo Transmission when Logo Transmission Type is 0x04 to 0xFF
     */
    private int[] mReserved03;

    public LogoTransmissionDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);

        mLogoTransmissionType = bs.getBits(8);
        // Type 0x01 reads 7+9+4+12+16 = 48 bits, or six bytes, and type 0x02 reads 7+9 = 16 bits,
        // or two bytes. Neither path looks at length, so for these types the type alone fixes how
        // many bits are read.
        switch (mLogoTransmissionType) {
        case 0x01:
            mReserved01 = bs.getBits(7);
            mLogoID = bs.getBits(9);
            mReserved02 = bs.getBits(4);
            mLogoVersion = bs.getBits(12);
            mDownloadDataID = bs.getBits(16);
            break;
        case 0x02:
            mReserved01 = bs.getBits(7);
            mLogoID = bs.getBits(9);
            break;
        case 0x03:
            // For type 0x03 the rest of the payload after the type byte is the logo text. A length
            // of 6 gives a 5-byte string, and a length of 0 is clamped so that zero bytes are
            // read.
            mLogoChar = bs.getString(Math.max(0, length - 1));
            break;
        default:
            // Any other type, 0x00 included, keeps the remaining length-1 bytes as raw values, so
            // the stream still ends after the descriptor. print then logs each value one indent
            // deeper.
            int reservedSize = Math.max(0, length - 1);
            mReserved03 = new int[reservedSize];
            for (int i = 0; i < reservedSize; i++) {
                mReserved03[i] = bs.getBits(8);
            }
            break;
        }
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        Logger.phex(prefix, tabs, "Logo Transmission Type", mLogoTransmissionType, 8);
        switch (mLogoTransmissionType) {
        case 0x01:
            Logger.p(prefix, tabs, "Reserved", mReserved01);
            Logger.p(prefix, tabs, "Logo ID", mLogoID);
            Logger.p(prefix, tabs, "Reserved", mReserved02);
            Logger.p(prefix, tabs, "Logo Version", mLogoVersion);
            Logger.p(prefix, tabs, "Download Data ID", mDownloadDataID);
            break;
        case 0x02:
            Logger.p(prefix, tabs, "Reserved", mReserved01);
            Logger.p(prefix, tabs, "Logo ID", mLogoID);
            break;
        case 0x03:
            Logger.p(prefix, tabs, "Logo Char", mLogoChar);
            break;
        default:
            for (int reserved : mReserved03) {
                Logger.p(prefix, tabs + 1, "Reserved", reserved);
            }
            break;
        }
    }
}
