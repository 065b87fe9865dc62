/*
 * Parses a download data block: a 16-bit module id, an 8-bit version, a reserved byte and a 16-bit
 * block number. It then copies the payload into a fixed 4096-byte buffer, taking the payload size
 * from the DSMCC header rather than from the stream.
 */
package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.DSMCCInvalidPacketException;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class DDB extends DSMCCMessage
{
	public static final int MAXIMUM_BLOCK_SIZE = 4096;

	private int mModuleId;
	private int mModuleVersion;
	private int mReserved;
	private int mBlockNumber;

	private byte[] mData;
	private int mBlockSize;


	public DDB()
	{
		mData = new byte[MAXIMUM_BLOCK_SIZE];
	}

	/**
	 * Parse a bitstream to retrieve a DDB
	 *
	 * @param bitStream BitStream containing the DDB
	 *
	 * @throws BitStreamException
	 * @throws NonLoggableException
	 */
	@Override
	public void parse(BitStream bitStream, DSMCCHeader dsmccHeader)
			throws BitStreamException, NonLoggableException
	{
		mModuleId = bitStream.getBits(16);
		mModuleVersion = bitStream.getBits(8);
		mReserved = bitStream.getBits(8);
		mBlockNumber = bitStream.getBits(16);

		// The 6 subtracted here is the bytes just read. For example, a message length of 4102 with
		// adaptation length 0 gives 4096, the largest size accepted. A message length of 4 gives
		// -2, which throws.
		mBlockSize= dsmccHeader.getMessageLength() - dsmccHeader.getAdaptationLength() - 6;
		if (mBlockSize < 0 || mBlockSize > MAXIMUM_BLOCK_SIZE)
		{
			throw new DSMCCInvalidPacketException();
		}

		bitStream.copyToBuffer(bitStream.getCurrentByte(), mData, 0, mBlockSize);
	}

	public int getModuleId()
	{
		return mModuleId;
	}

	public int getBlockNumber()
	{
		return mBlockNumber;
	}

	public int getModuleVersion()
	{
		return mModuleVersion;
	}

	public byte[] getData()
	{
		// The copy is always the full 4096 bytes; only the first getBlockSize bytes come from this
		// block.
		return mData.clone();
	}

	public int getBlockSize()
	{
		return mBlockSize;
	}

	/**
	 * Log DDB information.
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	@Override
	public void print(String prependTag, int level)
	{
		prependTag += "{DDB}";

		Logger.c(prependTag, level, "Module Id", mModuleId);

		Logger.c(prependTag, level, "Module Version", mModuleVersion);

		Logger.c(prependTag, level, "Block Number", mBlockNumber);

		Logger.c(prependTag, level, "Block size", mBlockSize);
	}
}
