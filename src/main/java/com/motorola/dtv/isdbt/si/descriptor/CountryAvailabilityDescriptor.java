/*
 * Parses a descriptor holding one availability flag, seven reserved bits and a list of
 * three-character country codes, then prints the codes indented under the header.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CountryAvailabilityDescriptor extends Descriptor {

    public static final int TAG_VALUE = 0x49;
    /** All the following variables are bit values */
    private final boolean mCountryAvailabilityFlag;
    private final int mReserved;
    private final List<String> mCountryCodes = new ArrayList<>();

    public CountryAvailabilityDescriptor(final int tag, final int length, final BitStream bs) throws BitStreamException {
        super(tag, length);
        mCountryAvailabilityFlag = bs.getBoolean();
        mReserved = bs.getBits(7);
        // The flag and reserved bits use the first payload byte, so the codes fill the remaining
        // length minus one bytes; for example, length 7 leaves 6 bytes, enough for two codes.
        final int _numberOfCountries = length - 1;
        final int _start = bs.getCurrentByte();
        // The start is taken after the flag byte, so this bound covers only the code bytes.
        while (bs.getCurrentByte() < _start + _numberOfCountries){
            mCountryCodes.add(bs.getString(3));
        }
    }

    @Override
    public void print(String prefix, int level) {
        super.print(prefix, level);
        Logger.p(prefix, level, "Country Availlability Flag", mCountryAvailabilityFlag);
        Logger.p(prefix, level, "Reserved", mReserved);
        for (String cc : mCountryCodes) {
            Logger.p(prefix, level + 1, "Country Code", cc);
        }
    }
}
