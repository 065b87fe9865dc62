package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/*
 * Parsed fields, in order (sizes in bytes):
 * Magic="BIOP" 4, Version major 1, Version minor 1, Byte order 1,
 * Message type 1, Message size 4, Object key len 1, Object key var,
 * Object kind len 4, Object kind 4
 */
public class BIOPMessageHeader
{
	private static final int TAG_BIOP = 0x42494F50; //"BIOP"

	private int mMagic;
	private int mVersionMajor;
	private int mVersionMinor;
	private int mByteOrder;
	private int mMessageType;
	private int mMessageSize;
	private int mObjectKeyLength;
	private int mObjectKey;
	private int mObjectKindLength;
	private String mObjectKind;

		
	/**
	 * Parse a bitstream to retrieve a BIOPMessageHeader
	 * 
	 * @param bitStream BitStream containing a BIOPMessageHeader
	 *
	 * @throws BitStreamException 
	 * @throws ParserException
	 */
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		// The magic is checked before anything else is read, so a stream at the wrong position
		// fails at once.
		mMagic = bitStream.getBits(32);
		if (mMagic != TAG_BIOP)
		{
			throw new ParserException();
		}

		mVersionMajor = bitStream.getBits(8);
		mVersionMinor = bitStream.getBits(8);
		mByteOrder = bitStream.getBits(8);
		mMessageType = bitStream.getBits(8);
		mMessageSize = bitStream.getBits(32);

		// Only version 1.0, byte order 0 and message type 0 are accepted. All four fields and the
		// size are read first, so the stream has moved 12 bytes when this throws.
		if (mVersionMajor != 0x01 ||
			mVersionMinor != 0x00 ||
			mByteOrder != 0x00 ||
			mMessageType != 0x00)
		{
			throw new ParserException();
		}

		mObjectKeyLength = bitStream.getBits(8);
		// The key is held in an int, so at most 4 bytes fit. For example, a length of 3 reads 24
		// bits.
		if (mObjectKeyLength > 4)
		{
			throw new ParserException();
		}
		mObjectKey = bitStream.getBits(mObjectKeyLength * 8);

		mObjectKindLength = bitStream.getBits(32);
		// The kind must be exactly 4 bytes: three characters followed by a terminator.
		if (mObjectKindLength != 4)
		{
			throw new ParserException();
		}
		// Drop the trailing null terminator
		mObjectKind = bitStream.getString(4).substring(0, 3);
	}

	/**
	 * @return Message size: the bytes after the message size field
	 */
	public int getMessageSize()
	{
		return mMessageSize;
	}

	/**
	 * @return Object key length in bytes
	 */
	public int getObjectKeyLength()
	{
		return mObjectKeyLength;
	}

	/**
	 * @return Object key
	 */
	public int getObjectKey()
	{
		return mObjectKey;
	}

	/**
	 * @return Object kind
	 */
	public String getObjectKind()
	{
		return mObjectKind;
	}

	/**
	 * Log information about this BIOPMessageHeader
	 * 
	 * @param prependTag Prepend this String to each line
	 * @param level Desired Debug log handling
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPMessageHeader}";

		Logger.chex(prependTag, level, "Magic", mMagic, 32);

		Logger.chex(prependTag, level, "Version major", mVersionMajor, 8);

		Logger.chex(prependTag, level, "Version minor", mVersionMinor, 8);

		Logger.chex(prependTag, level, "Byte order", mByteOrder, 8);

		Logger.chex(prependTag, level, "Message type", mMessageType, 8);

		Logger.c(prependTag, level, "Message size", mMessageSize);

		Logger.c(prependTag, level, "Object key len", mObjectKeyLength);

		Logger.chex(prependTag, level, "Object key", mObjectKey, mObjectKeyLength * 8);

		Logger.c(prependTag, level, "Object kind len", mObjectKindLength);

		Logger.c(prependTag, level, "Object kind", mObjectKind);
	}
}
