/*
 * Parses the body of a directory message from a bit stream. It reads and discards the object info
 * bytes and each service context's bytes, and keeps only their lengths and counts for logging. It
 * then parses the counted bindings into directory entries. Each entry reads from the stream
 * position left by the one before it.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BIOPDirectoryMessage
{
	private int mObjectInfoLength;
	private int mServiceContextListCount;
	private int mMessageBodyLength;
	private int mBindingsCount;
	private List<BIOPDirectoryEntry> mEntries;


	public BIOPDirectoryMessage()
	{
		// parse appends to this list and never clears it.
		mEntries = new ArrayList<BIOPDirectoryEntry>();
	}

	/**
	 * Parse a bitstream to retrieve a BIOPDirectoryMessage
	 *
	 * @param bitStream BitStream containing a BIOPDirectoryMessage
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 */
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		mObjectInfoLength = bitStream.getBits(16);
		for (int i = 0; i < mObjectInfoLength; ++i)
		{
			bitStream.getBits(8);
		}

		mServiceContextListCount = bitStream.getBits(8);
		for (int i = 0; i < mServiceContextListCount; ++i)
		{
			// Each service context is a 32-bit identifier, then a 16-bit length, then that many
			// data bytes; all of them are skipped.
			bitStream.getBits(32);

			int dataLength = bitStream.getBits(16);
			for (int j = 0; j < dataLength; ++j)
			{
				bitStream.getBits(8);
			}
		}

		// The body length is only logged; the loop below is driven by the bindings count, not by
		// this length.
		mMessageBodyLength = bitStream.getBits(32);

		mBindingsCount = bitStream.getBits(16);
		for (int i = 0; i < mBindingsCount; ++i)
		{
			BIOPDirectoryEntry entry = new BIOPDirectoryEntry();

			// If an entry throws a ParserException, parsing stops and the entries added before it
			// stay in the list.
			entry.parse(bitStream);

			mEntries.add(entry);
		}
	}

	public List<BIOPDirectoryEntry> getDirectoryEntries()
	{
		// Returns the live list, not a copy.
		return mEntries;
	}

	/**
	 * Log information about this BIOPDirectoryMessage parent
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPDirectoryMessage}";

		Logger.c(prependTag, level, "Object Info len", mObjectInfoLength);

		Logger.c(prependTag, level, "Service Context List count", mServiceContextListCount);

		Logger.c(prependTag, level, "Message Body len", mMessageBodyLength);

		Logger.c(prependTag, level, "Bindings count", mBindingsCount);

		for (BIOPDirectoryEntry entry : mEntries)
		{
			entry.print(prependTag, level);
		}
	}
}
