/*
 * Parses a transport protocol descriptor: a 16-bit protocol id and an 8-bit label, then either a
 * fixed layout when the id is 1 or raw selector bytes otherwise. print and getComponentTag branch
 * on the same id test, so fields of the unused branch keep their defaults.
 */
package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class TransportProtocolDescriptor extends Descriptor {
	public static final int TAG_VALUE = 2;
	
	private short mProtocolId;
	private byte mTransportProtocolLabel;
	private byte[] mSelectorByteList;
	
	// only if protocol id == 1
	private boolean mRemoteConnection;
	private int mReserved;
	private int mOriginalNetworkID;
	private int mTransportStreamID;
	private int mServiceID;
	private int mComponentTag;

	public TransportProtocolDescriptor(final int descriptorTag,
			final int descriptorLength, final BitStream bitStream)
			throws BitStreamException {
		super(descriptorTag, descriptorLength);

		mProtocolId = (short) bitStream.getBits(16);
		mTransportProtocolLabel = (byte) bitStream.getBits(8);
		// Three bytes of the length are the id and label, so the rest is selector bytes; Math.max
		// keeps a length below 3 from giving a negative array size.
		mSelectorByteList = new byte[Math.max(0, descriptorLength - 3)];
		
		if (mProtocolId == 1) {
			// The flag and the 7 reserved bits together fill one byte.
			mRemoteConnection = bitStream.getBoolean();
			mReserved = bitStream.getBits(7);
			if (mRemoteConnection) {
				mOriginalNetworkID = bitStream.getBits(16);
				mTransportStreamID = bitStream.getBits(16);
				mServiceID = bitStream.getBits(16);
			}
			mComponentTag = bitStream.getBits(8);
		} else {
			final int offset = bitStream.getCurrentByte();
			int index = 0;
			// offset is taken after the three header bytes, so both conditions stop at the
			// descriptor end; a length of 5 reads two selector bytes.
			while (bitStream.getCurrentByte() < offset + descriptorLength - 3
					&& index < mSelectorByteList.length) {
				mSelectorByteList[index] = (byte) bitStream.getBits(8);
				index++;
			}
		}
	}
	
	@Override
	public void print(String logTag, int printIndent) {
		super.print(logTag, printIndent);
		
		Logger.p(logTag, printIndent, "Protocol Id", mProtocolId);
		Logger.p(logTag, printIndent, "Transport Protocol Label",mTransportProtocolLabel);
		
		if (mProtocolId == 1) {
			Logger.p(logTag, printIndent, "Remote Connection", mRemoteConnection);
			Logger.phex(logTag, printIndent, "Reserved", mReserved, 7);
			if (mRemoteConnection) {
				Logger.phex(logTag, printIndent, "Original Network ID", mOriginalNetworkID, 16);
				Logger.phex(logTag, printIndent, "Transport Stream ID", mTransportStreamID, 16);
				Logger.phex(logTag, printIndent, "Service ID", mServiceID, 16);
			}
			Logger.phex(logTag, printIndent, "Component Tag", mComponentTag, 8);
		} else {
			Logger.p(logTag, printIndent, "Selector Byte", Logger.bytesToHex(mSelectorByteList));
		}
	}

	/**
	 * Returns -1 when the id is not 1, since only that path reads a component tag.
	 */
	public int getComponentTag() {
		if (mProtocolId == 1) {
			return mComponentTag;
		} else {
			return -1;
		}
	}
}
