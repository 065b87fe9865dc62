/*
 * Base type for DSMCC message bodies. A subclass reads its fields from a bit stream, given the
 * header already parsed, and prints them under a prefix and indent.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;

public abstract class DSMCCMessage {
    public abstract void parse(BitStream bs, DSMCCHeader dsmccHeader)
            throws BitStreamException, ParserException, NonLoggableException;

    public abstract void print(String prefix, int indent);
}
