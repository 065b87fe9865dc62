package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.DSMCCInvalidPacketException;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Download info for a carousel: the download id, the block size and the list of announced modules.
 */
public class DII extends DSMCCMessage
{
	private static final int MAXIMUM_BLOCK_SIZE = 4096;

	private int mDownloadId;
	private int mBlockSize;
	private int mWindowSize;
	private int mAckPeriod;
	private int mTcDownloadWindow;
	private int mTcDownloadScenario;
	private int mCompatibilityLength;
	private int mNumberOfModules;
	private int mPrivateDataLenght;

	private List<Module> mModuleList;


	public DII()
	{
		mModuleList = new ArrayList<Module>();
	}

	/**
	 * Parse a bitstream to retrieve a DII
	 *
	 * @param bitStream BitStream containing a DII
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 * @throws NonLoggableException
	 */
	@Override
	public void parse(BitStream bitStream, DSMCCHeader dsmccHeader) throws BitStreamException, ParserException,
			NonLoggableException
	{
		mDownloadId = bitStream.getBits(32);

		mBlockSize = bitStream.getBits(16);
		// The block size must be 1 to 4096, the same limit as the DDB buffer. It is checked before
		// the modules, which are parsed with this value.
		if (mBlockSize < 1 || mBlockSize > MAXIMUM_BLOCK_SIZE)
		{
			throw new DSMCCInvalidPacketException();
		}

		mWindowSize = bitStream.getBits(8);
		mAckPeriod = bitStream.getBits(8);
		mTcDownloadWindow = bitStream.getBits(32);
		mTcDownloadScenario = bitStream.getBits(32);

		mCompatibilityLength = bitStream.getBits(16);

		for (int i = 0; i < mCompatibilityLength; ++i) // Throw away compat descrip.
		{
			bitStream.getBits(8);
		}

		// Each module is parsed with the block size read above.
		mNumberOfModules = bitStream.getBits(16);
		for (int i = 0; i < mNumberOfModules; ++i)
		{
			Module module = new Module();
			module.parse(bitStream, mBlockSize);
			mModuleList.add(module);
		}

		mPrivateDataLenght = bitStream.getBits(16);
		for (int i = 0; i < mPrivateDataLenght; ++i) // Throw away private data.
		{
			bitStream.getBits(8);
		}

		// Window size, ack period and download window must all be zero. The check runs after the
		// whole message has been read, so the stream is at its end even when this throws.
		if (mWindowSize != 0x00 || mAckPeriod != 0x00 || mTcDownloadWindow != 0x00)
		{
			throw new ParserException();
		}
	}

	/**
	 * Return list of all known modules from parsed DII message.
	 *
	 * @return List of parsed modules
	 */
	public List<Module> getModules()
	{
		// Returns the live list. Modules are only ever added, so parsing one instance twice keeps
		// the first set too.
		return mModuleList;
	}

	/**
	 * @return the download ID
	 */
	public int getDownloadId()
	{
		return mDownloadId;
	}

	/**
	 * Log DII information.
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	@Override
	public void print(String prependTag, int level)
	{
		prependTag += "{DII}";

		Logger.c(prependTag, level, "Download ID", mDownloadId);

		Logger.c(prependTag, level, "Block size", mBlockSize);

		Logger.c(prependTag, level, "Window size", mWindowSize);

		Logger.c(prependTag, level, "Ack period", mAckPeriod);

		Logger.c(prependTag, level, "tc download window", mTcDownloadWindow);

		Logger.c(prependTag, level, "tc download scenario", mTcDownloadScenario);

		Logger.c(prependTag, level, "Compat description len", mCompatibilityLength);

		Logger.c(prependTag, level, "Number of modules", mNumberOfModules);

		for (Module module : mModuleList)
		{
			module.print(prependTag, 0);
		}

		Logger.c(prependTag, level, "Private data len", mPrivateDataLenght);
	}
}
