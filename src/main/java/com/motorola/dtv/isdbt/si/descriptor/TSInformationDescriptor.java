/*
 * Parses a transport stream information descriptor: a remote control key, a length-prefixed name
 * and transmission type entries listing 16-bit service values. After the known fields, the
 * constructor skips any bytes left before the descriptor's end so the next descriptor starts
 * aligned. getChannelName and getRemoteControlKey feed the lookups in TransportStream.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TSInformationDescriptor extends Descriptor {
	public static final int TAG_VALUE = 0xCD;

	/**
	 * One transmission type entry is an 8-bit info byte, an 8-bit service count and that many
	 * 16-bit service values, so it takes 2 + 2 × count bytes; a count of 3 uses 8 bytes.
	 */
	private static class TransmissionType {
		private final int mTransmissionTypeInfo;
		private final int mNumOfServices;
		private final List<Integer> mServices = new ArrayList<Integer>();

		public TransmissionType(final BitStream bitStream)
				throws BitStreamException {

			mTransmissionTypeInfo = bitStream.getBits(8);
			mNumOfServices = bitStream.getBits(8);
			for (int i = 0; i < mNumOfServices; i++) {
				mServices.add(bitStream.getBits(16));
			}
		}

		public void print(final String logTag, final int printIndent) {
			Logger.p(logTag, printIndent, "Transmission Type Info",
					mTransmissionTypeInfo);
			Logger.p(logTag, printIndent, "Number of services", mNumOfServices);
			for (final int service : mServices) {
				Logger.p(logTag, printIndent + 1, "Service", service);
			}
		}
	}

	private final int mRemoteControlKey;
	private final int mLengthTSName;
	private final int mTransmissionTypeCount;
	private final String mTSName;
	private final List<TransmissionType> mTransmissionsType = new ArrayList<TransmissionType>();

	public TSInformationDescriptor(final int descriptorTag,
			final int descriptorLength, final BitStream bitStream)
			throws BitStreamException {

		super(descriptorTag, descriptorLength);

		// Taken before any field is read, so offset + descriptorLength marks the descriptor end
		// for the skip loop below.
		final int offset = bitStream.getCurrentByte();

		mRemoteControlKey = bitStream.getBits(8);
		// The 6-bit name length and the 2-bit count share one byte, so the name is at most 63 long
		// and there are at most 3 transmission types.
		mLengthTSName = bitStream.getBits(6);
		mTransmissionTypeCount = bitStream.getBits(2);
		mTSName = bitStream.getString(mLengthTSName);
		for (int i = 0; i < mTransmissionTypeCount; i++) {
			mTransmissionsType.add(new TransmissionType(bitStream));
		}

		while (bitStream.getCurrentByte() < offset + descriptorLength) {
			bitStream.getBits(8);
		}
	}

	@Override
	public void print(final String logTag, final int printIndent) {
		super.print(logTag, printIndent);

		Logger.p(logTag, printIndent, "Remote Control key", mRemoteControlKey);
		Logger.p(logTag, printIndent, "TS Name Length", mLengthTSName);
		Logger.p(logTag, printIndent, "Transmission Type Count",
				mTransmissionTypeCount);
		Logger.p(logTag, printIndent, "TS Name", mTSName);

		for (final TransmissionType transmission : mTransmissionsType) {
			transmission.print(logTag, printIndent + 1);
		}

	}
	
	public String getChannelName() {
		return mTSName;
	}
	
	public int getRemoteControlKey() {
		return mRemoteControlKey;
	}
}
