package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A name with any number of components, each an id and a kind with 32-bit lengths.
 */
public class CosNamingName
{
	private int mNameComponentsCount;
	private List<Name> mNameList;


	public CosNamingName()
	{
		mNameList = new ArrayList<Name>();
	}

	/**
	 * Parse a bitstream to retrieve a CosNamingName
	 *
	 * @param bitStream BitStream containing an CosNamingName
	 *
	 * @throws BitStreamException
	 */
	public void parse(BitStream bitStream) throws BitStreamException
	{
		// Components are only ever appended, so parsing the same instance twice keeps the earlier
		// ones.
		mNameComponentsCount = bitStream.getBits(32);
		for (int i=0; i<mNameComponentsCount; ++i)
		{
			Name curName = new Name();

			int idLength = bitStream.getBits(32);
			// Unlike BIOPName, the full length goes to getString and no terminator byte is read
			// separately.
			curName.id = bitStream.getString(idLength);

			int kindLength = bitStream.getBits(32);
			curName.kind = bitStream.getString(kindLength);

			mNameList.add(curName);
		}
	}

	/**
	 * Log information about this CosNamingName
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	public void print(String prependTag, int level)
	{
		prependTag += "{CosNamingName}";

		Logger.c(prependTag, level, "Name components count", mNameComponentsCount);

		for (Name name : mNameList)
		{
			Logger.c(prependTag, level, "id", name.id);

			Logger.c(prependTag, level, "kind", name.kind);
		}
	}

	private static class Name
	{
		private String id;
		private String kind;
	}
}
