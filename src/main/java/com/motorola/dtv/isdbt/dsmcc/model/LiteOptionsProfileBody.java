/*
 * Extends the base profile body with a component count, a service location and a list of lite
 * components, read in that order after the base length and byte order. The service location is
 * read before the loop. The loop reads one fewer component than the count, so a count of 3 yields
 * two list entries.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LiteOptionsProfileBody extends ProfileBody {
    public static final int TAG_LITE_OPTIONS = 0x49534F05;

    private int mComponentCount;
    private DSMServiceLocation mServiceLocation = new DSMServiceLocation();
    private List<BIOPLiteComponent> mLiteComponents = new ArrayList<BIOPLiteComponent>();

    @Override
    public void parse(BitStream bs) throws BitStreamException, ParserException {
        // Reads and checks the base fields first; a non-zero byte order throws before this class
        // reads anything.
        super.parse(bs);
        mComponentCount = bs.getBits(8);

        mServiceLocation.parse(bs);

        // Cleared so repeated parses do not pile up components.
        mLiteComponents.clear();
        for(int i = 0; i < mComponentCount - 1; i++) {
            BIOPLiteComponent liteComponent = new BIOPLiteComponent();
            liteComponent.parse(bs);
            mLiteComponents.add(liteComponent);
        }
    }

    @Override
    public void print(String prefix, int indent) {
        super.print(prefix, indent);
        prefix = prefix + "{LiteOptionsProfileBody}";
        Logger.c(prefix, indent, "Component count", mComponentCount);
        mServiceLocation.print(prefix, indent);
        for (BIOPLiteComponent component : mLiteComponents) {
            component.print(prefix, indent);
        }
    }

}
