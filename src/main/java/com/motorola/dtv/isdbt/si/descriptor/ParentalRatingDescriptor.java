/*
 * Parses a parental rating descriptor into four-byte entries, read until the payload length is
 * used up. Each entry is a three-byte country code, a 4-bit content code and a 4-bit age code.
 * getAgeRating turns the age code of the first entry into an AgeRating, and AgeRating.from maps
 * any code outside its table to RESERVED. isStrongRestrictionThan orders ratings by their numeric
 * id.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* 
* Parental Rating Descriptor
*
*/
public class ParentalRatingDescriptor extends Descriptor {

    public final static int TAG_VALUE = 0x55;

    private final List<ParentalRating> mRatings = new ArrayList<ParentalRating>();

    public ParentalRatingDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);

        int startByte = bs.getCurrentByte();
        while (bs.getCurrentByte() < startByte + length) {
            mRatings.add(new ParentalRating(bs));
        }
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);

        for (ParentalRating item : mRatings) {
            item.print(prefix, tabs + 1);
        }
    }

    public AgeRating getAgeRating() {
        AgeRating rating;
        // With no entries the result is null, so callers must handle a missing rating. With
        // entries, an age code of 0x04 returns AGE_14 and an unknown code such as 0x09 returns
        // RESERVED.
        if (mRatings.size() == 0) {
            rating = null;
        } else {
            //Bring from Repeat loop first value. 
            rating = AgeRating.from(mRatings.get(0).mAge);
        }
        return rating;
    }

    private static class ParentalRating {
        private final String mCountryCore;
        private final int mContent;
        private final int mAge;

        /**
         * Sixteen labels indexed directly by the 4-bit content code, so every value from 0 to 15
         * has an entry. Codes 8 to 15 share the same label.
         */
        private static final String CONTENT_RATING[] = new String[] { "Nenhum", "Drogas",
                "Violência", "Sexo", "Violência e Drogas", "Sexo e Drogas", "Violência e Sexo",
                "Violência, Sexo e Drogas", "Reservado", "Reservado", "Reservado", "Reservado",
                "Reservado", "Reservado", "Reservado", "Reservado" };

        public ParentalRating(BitStream bs) throws BitStreamException {
            mCountryCore = bs.getString(3);
            mContent = bs.getBits(4);
            mAge = bs.getBits(4);
        }

        public void print(String prefix, int tabs) {
            Logger.p(prefix, tabs, "Country Code", mCountryCore);
            Logger.p(prefix, tabs, "Content", CONTENT_RATING[mContent]);
            Logger.p(prefix, tabs, "Age Code", mAge);
            Logger.p(prefix, tabs, "Age", "" + AgeRating.from(mAge));
        }
    }

    public enum AgeRating {
        NO_RESTRICTION(0x01), AGE_10(0x02), AGE_12(0x03), AGE_14(0x04), AGE_16(0x05), AGE_18(0x06), RESERVED(
                0x00);

        private static final Map<Integer, AgeRating> mMap = new HashMap<Integer, AgeRating>();
        static {
            for (AgeRating legEnum : AgeRating.values()) {
                mMap.put(legEnum.getID(), legEnum);
            }
        }

        public int getID() {
            return mRatingID;
        }

        private final int mRatingID;

        AgeRating(int id) {
            mRatingID = id;
        }

        public static AgeRating from(int id) {
            if (mMap.get(id) != null) {
                return mMap.get(id);
            }

            return RESERVED;
        }

        /**
         * Compares raw ids: AGE_18 (0x06) is stronger than AGE_10 (0x02), while RESERVED (0x00) is
         * weaker than every other rating, NO_RESTRICTION included.
         */
        public boolean isStrongRestrictionThan(AgeRating ratingToCompare) {
            return mRatingID > ratingToCompare.mRatingID;
        }
    }
}
