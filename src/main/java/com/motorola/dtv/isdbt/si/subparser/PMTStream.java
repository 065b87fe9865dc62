/*
 * Parses one elementary stream entry of a program map table: an 8-bit stream type, a 13-bit PID
 * between reserved bits, then a 12-bit descriptor length passed to Descriptor.getDescriptors.
 */
package com.motorola.dtv.isdbt.si.subparser;

import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.List;

public class PMTStream {

	private final int mStreamType;
	private final int mReserved01;
	private final int mPID;
	private final int mReserved02;
	private final int mESInfoLength;
	private final List<Descriptor> mESInfoDescriptors;

	public PMTStream(final BitStream bitStream) throws BitStreamException {
		mStreamType = bitStream.getBits(8);
		mReserved01 = bitStream.getBits(3);
		// The 3 reserved bits and the 13-bit PID fill two bytes, as do the 4 reserved bits and the
		// 12-bit length, so the header is five bytes.
		mPID = bitStream.getBits(13);
		mReserved02 = bitStream.getBits(4);
		mESInfoLength = bitStream.getBits(12);
		mESInfoDescriptors = Descriptor.getDescriptors(bitStream,
				mESInfoLength);
	}
	
	public void print(final String logTag, final int printIndent) {
		Logger.phex(logTag, printIndent, "Stream Type", mStreamType, 8);
		Logger.p(logTag, printIndent, "Reserved", mReserved01);
		Logger.phex(logTag, printIndent, "PID", mPID, 13);
		Logger.p(logTag, printIndent, "Reserved", mReserved02);
		Logger.p(logTag, printIndent, "ES Info Length", mESInfoLength);
		
		for (final Descriptor descriptor : mESInfoDescriptors) {
			descriptor.print(logTag, printIndent + 1);
		}
	}
	
	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Descriptor> getESInfoDescriptors() {
		return mESInfoDescriptors;
	}
	
	public int getPid() {
		return mPID;
	}
	
	public int getStreamType() {
		return mStreamType;
	}
}
