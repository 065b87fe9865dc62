/*
 * Reads the fixed DSMCC message header and exposes the message id, transaction id and lengths that
 * callers use to choose and parse the body. parse must run before the getters. It checks the first
 * two bytes and throws at the first mismatch. On success it discards the adaptation bytes, so the
 * stream sits at the start of the message body.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.DSMCCInvalidPacketException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.Locale;

public class DSMCCHeader {
    private int mProtocolDiscriminator;
    private int mDsmccType;
    private int mMessageId;
    private int mTransactionId;
    private int mReserved;
    private int mAdaptationLength;
    private int mMessageLength;

    public void parse(BitStream bs)
            throws BitStreamException, ParserException, DSMCCInvalidPacketException {
        mProtocolDiscriminator = bs.getBits(8);
        // Only discriminator 0x11 is accepted. Any other value throws DSMCCInvalidPacketException
        // with the value as two-digit hex, so 0x12 ends the message with "12".
        if (mProtocolDiscriminator != 0x11) {
            throw new DSMCCInvalidPacketException(
                    "DSMCCHeader: Invalid Protocol Discriminator: "
                            + String.format(Locale.ENGLISH, "%02x", mProtocolDiscriminator));
        }
        mDsmccType = bs.getBits(8);
        // Only type 0x03 is accepted, reported the same way.
        if (mDsmccType != 0x03) {
            throw new DSMCCInvalidPacketException("DSMCCHeader: Invalid DSMCC Type: "
                    + String.format(Locale.ENGLISH, "%02x", mDsmccType));
        }
        mMessageId = bs.getBits(16);
        mTransactionId = bs.getBits(32);
        mReserved = bs.getBits(8);
        mAdaptationLength = bs.getBits(8);
        mMessageLength = bs.getBits(16);

        // Adaptation bytes are consumed but not stored, so the next read starts at the message
        // body; a length of 3 skips three bytes.
        for (int i = 0; i < mAdaptationLength; i++) {
            bs.getBits(8);
        }
    }

    public int getMessageId() {
        return mMessageId;
    }

    public int getMessageLength() {
        return mMessageLength;
    }

    public int getAdaptationLength() {
        return mAdaptationLength;
    }

    public int getTransactionId() {
        return mTransactionId;
    }

    /**
     * Logs every field under the prefix extended with "{Header}", hex fields with their bit
     * widths.
     */
    public void print(String prefix, int indent) {
        prefix = prefix + "{Header}";
        Logger.chex(prefix, indent, "Protocol Discriminator", mProtocolDiscriminator, 8);
        Logger.chex(prefix, indent, "DSMCC Type", mDsmccType, 8);
        Logger.chex(prefix, indent, "Message Id", mMessageId, 16);
        Logger.chex(prefix, indent, "Transaction Id", mTransactionId, 32);
        Logger.chex(prefix, indent, "Reserved", mReserved, 8);
        Logger.c(prefix, indent, "Adaptation Length", mAdaptationLength);
        Logger.c(prefix, indent, "Message Length", mMessageLength);
    }
}
