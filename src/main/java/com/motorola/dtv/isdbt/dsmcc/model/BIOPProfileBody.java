package com.motorola.dtv.isdbt.dsmcc.model;

import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A profile body: the base profile fields, then an object location, a connection binder and any
 * further lite components.
 */
public class BIOPProfileBody extends ProfileBody
{
	public static final int TAG_BIOP = 0x49534F06; //"ISO" followed by 0x06

	private int mLiteComponentsCount;
	private BIOPObjectLocation mObjectLocation;
	private DSMConnBinder mConnBinder;
	private List<BIOPLiteComponent> mLiteComponents;

	public BIOPProfileBody()
	{
		super();

		mObjectLocation = new BIOPObjectLocation();
		mConnBinder = new DSMConnBinder();
		mLiteComponents = new ArrayList<BIOPLiteComponent>();
	}

	/**
	 * Parse a bitstream to retrieve a BIOPProfileBody
	 *
	 * @param bitStream BitStream containing a BIOPProfileBody
	 *
	 * @throws BitStreamException
	 * @throws ParserException
	 */
	@Override
	public void parse(BitStream bitStream) throws BitStreamException, ParserException
	{
		// The base class reads its fields first, and this class continues at the lite component
		// count.
		super.parse(bitStream);

		mLiteComponentsCount = bitStream.getBits(8);

		mObjectLocation.parse(bitStream);

		mConnBinder.parse(bitStream);

		// The object location and connection binder count as two of the components
		mLiteComponents.clear();
		// A count of 2 or less reads no extra components, while a count of 5 reads three.
		for (int i=0; i<(mLiteComponentsCount - 2); ++i)
		{
			BIOPLiteComponent component = new BIOPLiteComponent();

			component.parse(bitStream);

			mLiteComponents.add(component);
		}
	}

	/**
	 * @return transaction ID
	 */
	public int getTransactionId()
	{
		return mConnBinder.getTransactionId();
	}

	/**
	 * @return location of object
	 */
	public BIOPObjectLocation getObjectLocation()
	{
		return mObjectLocation;
	}

	/**
	 * Log information about this BIOPProfileBody
	 *
	 * @param prependTag Prepend this String to each line
	 * @param level Debug log level
	 */
	@Override
	public void print(String prependTag, int level)
	{
		super.print(prependTag, level);

		prependTag += "{BIOPProfileBody}";

		Logger.c(prependTag, level, "Lite components count", mLiteComponentsCount);

		mObjectLocation.print(prependTag, level);

		mConnBinder.print(prependTag, level);

		for (BIOPLiteComponent component : mLiteComponents)
		{
			component.print(prependTag, level);
		}
	}
}
