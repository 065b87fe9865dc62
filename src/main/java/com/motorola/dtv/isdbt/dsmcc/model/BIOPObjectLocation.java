package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

/**
 * Identifies where an object is carried: carousel id, module id and object key.
 */
public class BIOPObjectLocation
{
	private static final int TAG_OBJECT_LOCATION = 0x49534F50; //"ISOP"

	private int mComponentIdTag;
	private int mComponentDataLength;
	private int mCarouselId;
	private int mModuleId;
	private int mVersionMajor;
	private int mVersionMinor;
	private int mObjectKeyLength;
	private int mObjectKey;


	/**
	 * Parse a bitstream to retrieve a BIOPObjectLocation
	 *
	 * @param bitStream BitStream containing a BIOPObjectLocation
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 */
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		// Every field, including the key, is read before validation. When the tag or version is
		// rejected, the stream has already passed the whole component.
		mComponentIdTag = bitStream.getBits(32);
		// This length is recorded but not used to skip. The fields below are read at fixed sizes.
		mComponentDataLength = bitStream.getBits(8);
		mCarouselId = bitStream.getBits(32);
		mModuleId = bitStream.getBits(16);
		mVersionMajor = bitStream.getBits(8);
		mVersionMinor = bitStream.getBits(8);
		mObjectKeyLength = bitStream.getBits(8);
		// The key is held in an int, so keys longer than 4 bytes are rejected.
		if (mObjectKeyLength > 4)
		{
			throw new ParserException();
		}
		mObjectKey = bitStream.getBits(mObjectKeyLength * 8);

		if ((mComponentIdTag != TAG_OBJECT_LOCATION) ||
			(mVersionMajor != 0x01) ||
			(mVersionMinor != 0x00))
		{
			throw new ParserException();
		}
	}

	/**
	 * @return Carousel ID of the object
	 */
	public int getCarouselId()
	{
		return mCarouselId;
	}

	/**
	 * @return module ID containing the object
	 */
	public int getModuleId()
	{
		return mModuleId;
	}

	/**
	 * @return this object's key
	 */
	public int getObjectKey()
	{
		return mObjectKey;
	}

	/**
	 * Log information about this BIOPObjectLocation
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{BIOPObjectLocation}";

		Logger.chex(prependTag, level, "Component ID tag", mComponentIdTag, 32);

		Logger.c(prependTag, level, "Component data len", mComponentDataLength);

		Logger.chex(prependTag, level, "Carousel Id", mCarouselId, 32);

		Logger.chex(prependTag, level, "Module Id", mModuleId, 16);

		Logger.chex(prependTag, level, "Version Major", mVersionMajor, 8);

		Logger.chex(prependTag, level, "Version Minor", mVersionMinor, 8);

		Logger.c(prependTag, level, "Object key len", mObjectKeyLength);
		// A zero-length key has no hex value to show, so only its length is logged.
		if (mObjectKeyLength > 0)
		{
			Logger.chex(prependTag, level, "Object key", mObjectKey, mObjectKeyLength * 8);
		}
	}
}
