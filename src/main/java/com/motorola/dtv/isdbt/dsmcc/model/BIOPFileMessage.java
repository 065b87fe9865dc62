package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * Fields of a file message up to the content length; the content bytes themselves stay in the
 * stream for the caller.
 */
public class BIOPFileMessage
{
	private int mObjectInfoLength;
	private int mServiceContextListCount;
	private int mMessageBodyLength;
	private int mContentLength;

	/**
	 * Parse a bitstream to retrieve a BIOPFileMessage
	 *
	 * @param bitStream BitStream containing a BIOPFileMessage
	 *
	 * @throws BitStreamException
	 */
	public void parse(BitStream bitStream) throws BitStreamException
	{
		// This follows the same skip pattern as the directory message: object info bytes, then
		// service contexts made of an id, a length and data.
		mObjectInfoLength = bitStream.getBits(16);
		for (int i=0; i<mObjectInfoLength; ++i)
		{
			bitStream.getBits(8);
		}

		mServiceContextListCount = bitStream.getBits(8);
		for (int i=0; i<mServiceContextListCount; ++i)
		{
			bitStream.getBits(32);

			int dataLength = bitStream.getBits(16);
			for (int j=0; j<dataLength; ++j)
			{
				bitStream.getBits(8);
			}
		}

		mMessageBodyLength = bitStream.getBits(32);

		// After this read, the stream is positioned at the first content byte.
		mContentLength = bitStream.getBits(32);
	}

	/**
	 * @return length of the content of the document
	 */
	public int getContentLength()
	{
		return mContentLength;
	}

	/**
	 * Log information about this BIOPFileMessage
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPFileMessage}";

		Logger.c(prependTag, level, "Object Info Length", mObjectInfoLength);

		Logger.c(prependTag, level, "Service Context List Count", mServiceContextListCount);

		Logger.c(prependTag, level, "Message Body length", mMessageBodyLength);

		Logger.c(prependTag, level, "Content length", mContentLength);
	}
}
