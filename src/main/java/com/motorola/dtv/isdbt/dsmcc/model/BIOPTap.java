package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * A tap whose selector bytes are skipped; only an id of zero is accepted.
 */
public class BIOPTap
{
	private int mId;
	private int mUse;
	private int mAssociationTag;
	private int mSelectorLength;


	/**
	 * Parse a bitstream to retrieve a BIOPTap
	 *
	 * @param bitStream BitStream containing an BIOPTap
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

		// Selector bytes are consumed before the id check, so the stream is past the whole tap
		// even when parse throws.
		for (int i=0; i<mSelectorLength; ++i)
		{
			bitStream.getBits(8);
		}

		if (mId != 0x0000)
		{
			throw new ParserException();
		}
	}

	/**
	 * Log information about this BIOPTap Association Tag
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPTap}";

		Logger.chex(prependTag, level, "Id", mId, 16);

		Logger.chex(prependTag, level, "Use", mUse, 16);

		Logger.chex(prependTag, level, "Association tag", mAssociationTag, 16);

		Logger.chex(prependTag, level, "Selector length", mSelectorLength, 8);
	}
}
