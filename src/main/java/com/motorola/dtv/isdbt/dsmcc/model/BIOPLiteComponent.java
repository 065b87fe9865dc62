package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * A tagged component whose data is skipped; only the tag and the data length are kept.
 */
public class BIOPLiteComponent
{
	private int mComponentIdTag;
	private int mComponentDataLength;


	/**
	 * Parse a bitstream to retrieve a BIOPLiteComponent
	 *
	 * @param bitStream BitStream containing a BIOPLiteComponent
	 *
	 * @throws BitStreamException
	 */
	public void parse(BitStream bitStream) throws BitStreamException
	{
		mComponentIdTag = bitStream.getBits(32);

		// The data length is a single byte, so at most 255 bytes are skipped.
		mComponentDataLength = bitStream.getBits(8);
		for (int i=0; i<mComponentDataLength; ++i)
		{
			bitStream.getBits(8);
		}
	}

	/**
	 * Log information about this BIOPLiteComponent
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPLiteComponent}";

		Logger.chex(prependTag, level, "Component Id Tag", mComponentIdTag, 32);

		Logger.c(prependTag, level, "Component data length", mComponentDataLength);
	}
}
