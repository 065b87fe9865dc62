/*
 * Parses an extended event descriptor from a BitStream in the constructor and logs it through
 * Logger in print. The constructor reads a 4-bit descriptor number, a 4-bit last descriptor
 * number, a three-byte language code and then an item-loop length in bytes. It then reads
 * ItemDescription entries back to back until that many bytes are used, and finally a
 * length-prefixed text. The fields must be read in exactly this order, because each read advances
 * the shared stream.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
* 
* Extended Event Descriptor: a list of item descriptions followed by free text.
*
*/
public class ExtendedEventDescriptor extends Descriptor {

    public final static int TAG_VALUE = 0x4e;

    private final int mDescriptorNumber;
    private final int mLastDescriptorNumber;
    private final String mLanguageCode;
    private final int mItemLength;

    private final List<ItemDescription> mItens = new ArrayList<ItemDescription>();

    private final int mTextLength;
    private final String mText;

    public ExtendedEventDescriptor(int tag, int length, BitStream bs) throws BitStreamException {
        super(tag, length);

        mDescriptorNumber = bs.getBits(4);
        mLastDescriptorNumber = bs.getBits(4);

        mLanguageCode = bs.getString(3);
        mItemLength = bs.getBits(8);
        // The loop is bounded by byte position rather than by item count. With an item length of
        // 10 and a first item taking 4 bytes, a second item is read, and the loop stops once the
        // position reaches start plus 10. An item length of 0 reads no items.
        int startByte = bs.getCurrentByte();
        while (bs.getCurrentByte() < startByte + mItemLength) {
            mItens.add(new ItemDescription(bs));
        }

        mTextLength = bs.getBits(8);
        mText = bs.getString(mTextLength);
    }

    @Override
    public void print(String prefix, int tabs) {
        super.print(prefix, tabs);
        Logger.p(prefix, tabs, "Descriptor Number", mDescriptorNumber);
        Logger.p(prefix, tabs, "Last Descriptor Number", mLastDescriptorNumber);
        Logger.p(prefix, tabs, "Language Code", mLanguageCode);
        Logger.p(prefix, tabs, "Item Length", mItemLength);

        for (ItemDescription item : mItens) {
            item.print(prefix, tabs + 1);
        }

        Logger.p(prefix, tabs, "Text Length", mTextLength);
        Logger.p(prefix, tabs, "Text", mText);
    }

    /**
     * Each item is two strings, a description and its value, and each is preceded by an 8-bit byte
     * count, so one item takes 2 plus both counts in bytes.
     */
    private static class ItemDescription {
        private final int mItemDescriptionLength;
        private final String mItemDescription;
        private final int mItemLength2;
        private final String mItem;

        public ItemDescription(BitStream bs) throws BitStreamException {
            mItemDescriptionLength = bs.getBits(8);
            mItemDescription = bs.getString(mItemDescriptionLength);
            mItemLength2 = bs.getBits(8);
            mItem = bs.getString(mItemLength2);
        }

        public void print(String prefix, int tabs) {
            Logger.p(prefix, tabs, "Item Description Length", mItemDescriptionLength);
            Logger.p(prefix, tabs, "Item Description", mItemDescription);
            Logger.p(prefix, tabs, "Item Length", mItemLength2);
            Logger.p(prefix, tabs, "Item", mItem);
        }
    }
}
