package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * One binding inside a directory message: a name, a binding type byte and an IOR, then object info
 * bytes that are skipped.
 */
public class BIOPDirectoryEntry
{
	/** A name encapsulated in the structure CosNameName */
	private BIOPName mBIOPName;

	private int mBindingType;
	private int mObjectInfoLength;
	private IOR mIOR;


	public BIOPDirectoryEntry()
	{
		mBIOPName = new BIOPName();
		mIOR = new IOR();
	}


	/**
	 * Parse a bitstream to retrieve a BIOPDirectoryEntry
	 *
	 * @param bitStream BitStream containing a BIOPDirectoryEntry
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 */
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		// The order is fixed by the stream layout: name, then binding type, then IOR, then object
		// info.
		mBIOPName.parse(bitStream);
		mBindingType = bitStream.getBits(8);
		mIOR.parse(bitStream);

		// Object info is counted in bytes and each byte is discarded, so the stream ends at the
		// start of the next entry.
		mObjectInfoLength = bitStream.getBits(16);
		for (int i = 0; i < mObjectInfoLength; ++i)
		{
			bitStream.getBits(8);
		}
	}

	/**
	 * @return BIOP Object location
	 */
	public BIOPObjectLocation getObjectLocation()
	{
		return mIOR.getObjectLocation();
	}

	/**
	 * @return DSM connector binder transaction ID
	 */
	public int getTransactionId()
	{
		return mIOR.getTransactionId();
	}

	/**
	 * @return Name ID
	 */
	public String getId()
	{
		return mBIOPName.getId();
	}

	/**
	 * @return Type name
	 */
	public String getKind()
	{
		return mBIOPName.getKind();
	}

	/**
	 * Log information about this BIOPDirectoryEntry
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPDirectoryEntry}";

		mBIOPName.print(prependTag, level);

		Logger.c(prependTag, level, "Binding type", mBindingType);

		mIOR.print(prependTag, level);

		Logger.c(prependTag, level, "Object info len", mObjectInfoLength);
	}
}
