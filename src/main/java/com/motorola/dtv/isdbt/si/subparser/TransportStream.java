/*
 * Parses one transport stream entry: 16-bit stream and original network ids, then a 12-bit
 * descriptor length passed to Descriptor.getDescriptors. The getters search that list for the
 * first TSInformationDescriptor or TerrestrialDeliverySystemDescriptor, returning "" or -1 when
 * none is found, and getPrefix builds a label from the network id alone.
 */
package com.motorola.dtv.isdbt.si.subparser;

import com.motorola.dtv.isdbt.si.descriptor.Descriptor;
import com.motorola.dtv.isdbt.si.descriptor.TSInformationDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.TerrestrialDeliverySystemDescriptor;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

import java.util.List;
import java.util.Locale;

public class TransportStream {
	private final int mTransportStreamID;
	private final int mOriginalNetworkID;
	private final int mReserved01;
	private final int mTransportDescriptorsLength;
	private final List<Descriptor> mTransportStreamDescriptors;

	public TransportStream(final BitStream bitStream)
			throws BitStreamException {
		mTransportStreamID = bitStream.getBits(16);
		mOriginalNetworkID = bitStream.getBits(16);
		// The 4 reserved bits and the 12-bit length share two bytes, giving a six-byte header
		// before the descriptors.
		mReserved01 = bitStream.getBits(4);
		mTransportDescriptorsLength = bitStream.getBits(12);
		mTransportStreamDescriptors = Descriptor.getDescriptors(bitStream,
				mTransportDescriptorsLength);
	}
	
	public void print(final String logTag, final int printIndent) {
		Logger.p(logTag, printIndent, "Transport Stream ID", mTransportStreamID);
		Logger.p(logTag, printIndent, "Original Network ID", mOriginalNetworkID);
		Logger.p(logTag, printIndent, "Reserved", mReserved01);
		Logger.p(logTag, printIndent, "Transport Descriptors Length", mTransportDescriptorsLength);
		
		for (final Descriptor descriptor : mTransportStreamDescriptors) {
			descriptor.print(logTag, printIndent + 1);
		}		
	}
	
	public String getTSName() {
		for (Descriptor descriptor : mTransportStreamDescriptors) {
			if (descriptor instanceof TSInformationDescriptor) {
				return ((TSInformationDescriptor)descriptor).getChannelName();
			}
		}
		
		return "";
	}

	public int getChannelVirtualNumber() {
		for (Descriptor descriptor : mTransportStreamDescriptors) {
			if (descriptor instanceof TSInformationDescriptor) {
				return ((TSInformationDescriptor)descriptor).getRemoteControlKey();
			}
		}
		
		return -1;
	}
	
	public String getPrefix() {
		String prefix = "";
		// The thousands digit picks the letter: 2051 gives 2, so "P", and 51 padded to three
		// digits gives "P051". Ids of 5000 or more match no case and keep the empty prefix, so
		// 5123 gives "123".
		switch (mOriginalNetworkID/1000) {
			case 0:
				prefix = "A";
				break;
			case 1:
				prefix = "B";
				break;
			case 2:
				prefix = "P";
				break;
			case 3:
				prefix = "Q";
				break;
			case 4:
				prefix = "T";
				break;
		}
		// Locale.US fixes the digit formatting whatever the default locale is.
		return String.format (Locale.US, "%s" + "%03d", prefix, mOriginalNetworkID%1000);
	}
	
	public int getAreaCode() {
		for (Descriptor descriptor : mTransportStreamDescriptors) {
			if (descriptor instanceof TerrestrialDeliverySystemDescriptor) {
				return ((TerrestrialDeliverySystemDescriptor)descriptor).getAreaCode();
			}
		}
		
		return -1;
	}
}
