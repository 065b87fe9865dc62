package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * A name with exactly one component: a length-prefixed id and a fixed 4-byte kind, each ending in
 * a null terminator.
 */
public class BIOPName
{
	/** Name components count (must be one) */
	private int mNameComponentsCount;

	/** Identifier */
	private int mIdLength;
	private String mId;

	/** Kind */
	private int mKindLength;
	private String mKind;

	public BIOPName()
	{
	}

	/**
	 * Parse a bitstream to retrieve a BIOPName
	 *
	 * @param bitStream BitStream containing a BIOPName
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 */
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		mNameComponentsCount = bitStream.getBits(8);
		// Any count other than one throws before the id is read.
		if (mNameComponentsCount != 1)
		{
			throw new ParserException();
		}

		mIdLength = bitStream.getBits(8);
		// The length byte includes the terminator. For example, an id length of 5 gives a
		// 4-character string, and the terminator is read next.
		mId = bitStream.getString(mIdLength - 1);

		// Get the null string terminator
		bitStream.getBits(8);

		mKindLength = bitStream.getBits(8);
		// The kind is always three characters plus the terminator.
		if (mKindLength != 4)
		{
			throw new ParserException();
		}
		mKind = bitStream.getString(3);

		// Get null string terminator
		bitStream.getBits(8);
	}

	/**
	 * @return name ID
	 */
	public String getId()
	{
		return mId;
	}

	/**
	 * @return type name
	 */
	public String getKind()
	{
		return mKind;
	}

	/**
	 * Log information about this BIOPName
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPName}";

		Logger.c(prependTag, level, "Name Components count", mNameComponentsCount);

		Logger.c(prependTag, level, "Id len", mIdLength);

		Logger.c(prependTag, level, "Id", mId);

		Logger.c(prependTag, level, "Kind len", mKindLength);

		Logger.c(prependTag, level, "Kind", mKind);
	}
}
