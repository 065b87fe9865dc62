package com.motorola.dtv.isdbt.si.descriptor;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SystemManagementDescriptor extends Descriptor {
	public static final int TAG_VALUE = 0xFE;

	private final int mSystemManagementID;
	private final List<Integer> mAdditionalIdentificationInfo = new ArrayList<Integer>();

	public SystemManagementDescriptor(final int descriptorTag,
			final int descriptorLength, final BitStream bitStream)
			throws BitStreamException {

		super(descriptorTag, descriptorLength);

		mSystemManagementID = bitStream.getBits(16);

		// descriptorLength includes the two ID bytes just read. For example, a length of 4 leaves 2
		// bytes of additional info.
		final int identificationInfoLength = descriptorLength - 2;
		final int offset = bitStream.getCurrentByte();

		// With a length of 0, 1 or 2 the bound does not exceed offset, so no info bytes are read and
		// the list stays empty.
		while (bitStream.getCurrentByte() < offset + identificationInfoLength) {
			mAdditionalIdentificationInfo.add(bitStream.getBits(8));
		}

	}

	@Override
	public void print(final String logTag, final int printIndent) {
		super.print(logTag, printIndent);

		Logger.p(logTag, printIndent, "System Management ID", mSystemManagementID);

		for (final int info : mAdditionalIdentificationInfo) {
			Logger.p(logTag, printIndent + 1, "AdditionalIdentificationInfo", info);
		}
	}
}
