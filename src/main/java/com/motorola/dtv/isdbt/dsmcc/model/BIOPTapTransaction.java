package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * A tap with a fixed-format selector that carries a transaction id and a timeout.
 */
public class BIOPTapTransaction
{
	private int mId;
	private int mUse;
	private int mAssociationTag;
	private int mSelectorLength;
	private int mSelectorType;
	private int mTransactionId;
	private int mTimeout;

	/**
	 * Parse a bitstream to retrieve a BIOPTapTransation
	 *
	 * @param bitStream BitStream containing the BIOPTapTransation
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 */
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		mId = bitStream.getBits(16);
		mUse = bitStream.getBits(16);
		mAssociationTag = bitStream.getBits(16);
		mSelectorLength = bitStream.getBits(8);
		// The selector is read at fixed sizes rather than by its length. The check below requires
		// a length of 10, which is the 2 + 4 + 4 bytes of type, transaction id and timeout.
		mSelectorType = bitStream.getBits(16);
		mTransactionId = bitStream.getBits(32);
		mTimeout = bitStream.getBits(32);

		// Only id 0, use 0x0016, selector length 10 and selector type 1 are accepted; all fields
		// are read before the check.
		if (mId != 0x0000 ||
			mUse != 0x0016 ||
			mSelectorLength != 0x000A ||
			mSelectorType != 0x0001)
		{
			throw new ParserException();
		}
	}

	/**
	 * @return transaction ID
	 */
	public int getTransactionId()
	{
		return mTransactionId;
	}

	/**
	 * Log information about this BIOPTapTransaction Association Tag
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPTapTransaction}";

		Logger.chex(prependTag, level, "Id", mId, 16);

		Logger.chex(prependTag, level, "Use", mUse, 16);

		Logger.chex(prependTag, level, "Association tag", mAssociationTag, 16);

		Logger.chex(prependTag, level, "Selector length", mSelectorLength, 8);

		Logger.chex(prependTag, level, "Selector type", mSelectorType, 16);

		Logger.chex(prependTag, level, "Transaction ID", mTransactionId, 32);

		Logger.c(prependTag, level, "Timeout", mTimeout);
	}
}
