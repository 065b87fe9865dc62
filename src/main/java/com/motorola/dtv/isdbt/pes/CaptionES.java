/*
 * Parses caption PES payloads: after the parent reads the PES header, pesData reads the data
 * identifier and its private header, and dataGroup reads a group header. dataGroup then either
 * skips a management group or descends into captionData, which loops over data units. Each data
 * unit's text is decoded by CaptionText and sent straight to the stream controller with this
 * packet's PTS. Every field read is kept in a member, so print, which logs them as a nested tree,
 * shows only the last group and the last unit parsed. mRemainingBits is reduced in step with each
 * read.
 */
package com.motorola.dtv.isdbt.pes;

import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.isdbt.pes.caption.CaptionText;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.player.StreamController;
import com.motorola.dtv.util.Logger;

public class CaptionES extends PES
{
	private static final String TAG = "CaptionES";
	// Pes data
	private int mDataIdentifier;
	private int mPrivateStreamID;
	private int mReservedFutureUse;
	private int mPESDataPacketHeaderLength;
	// Data group
	private int mDataGroupID;
	private int mDataGroupVersion;
	private int mDataGroupLinkNumber;
	private int mLastDataGroupLinkNumber;
	private int mDataGroupSize;
	// Caption data
	private int mTMD;
	private int mReserved;
	private int mSTD;
	private int mReserved02;
	private int mDataUnitLoopLength;
	// Data unit
	private int mUnitSeparator;
	private int mDataUnitParameter;
	private int mDataUnitSize;
	// Start of unit data block
	private String mCaptionText;
	// End of unit data block
	// End of data unit
	// End of caption data
	// Pes data end
	private int mCRC;

	public CaptionES(int pid)
	{
		super(pid);
	}

	public CaptionES(int pid, StreamController streamParameters)
	{
		super(pid, streamParameters);
	}

	@Override
	public void parse(BitStream bitStream)
		throws BitStreamException,
			NonLoggableException,
			ParserException
	{
		super.parse(bitStream);
		pesData(bitStream);
	}

	/**
	 * Reads 24 header bits, then skips mPESDataPacketHeaderLength bytes, which is 0 to 15 because
	 * the field is 4 bits wide; for example, a length of 2 consumes 40 bits before the data group
	 * starts.
	 */
	private void pesData(BitStream bitStream) throws BitStreamException
	{

		mDataIdentifier = bitStream.getBits(8);
		mRemainingBits -= 8;

		mPrivateStreamID = bitStream.getBits(8);
		mRemainingBits -= 8;

		mReservedFutureUse = bitStream.getBits(4);
		mRemainingBits -= 4;

		mPESDataPacketHeaderLength = bitStream.getBits(4);

		mRemainingBits -= 4;
		for (int i = 0; i < mPESDataPacketHeaderLength; i++)
		{
			bitStream.getBits(8);
			mRemainingBits -= 8;
		}
		dataGroup(bitStream);
	}

	/**
	 * Reads a 40-bit group header (6+2+8+8+16), then the group body, then a 16-bit CRC that is
	 * only stored for print.
	 */
	private void dataGroup(BitStream bitStream) throws BitStreamException
	{
		mDataGroupID = bitStream.getBits(6);
		mRemainingBits -= 6;
		mDataGroupVersion = bitStream.getBits(2);
		mRemainingBits -= 2;
		mDataGroupLinkNumber = bitStream.getBits(8);
		mRemainingBits -= 8;
		mLastDataGroupLinkNumber = bitStream.getBits(8);
		mRemainingBits -= 8;
		mDataGroupSize = bitStream.getBits(16);
		mRemainingBits -= 16;

		// Groups 0x00 and 0x20 are skipped byte by byte using mDataGroupSize, and any other ID is
		// parsed as caption data.
		if ((mDataGroupID == 0x00) || (mDataGroupID == 0x20))
		{
			// The Data Group includes management information for caption display
			// Skip This
			for (int i = 0; i < mDataGroupSize; i++)
			{
				bitStream.getBits(8);
				mRemainingBits -= 8;
			}
		}
		else
		{
			captionData(bitStream);
		}
		mCRC = bitStream.getBits(16);
		mRemainingBits -= 16;
	}

	private void captionData(BitStream bitStream) throws BitStreamException
	{
		mTMD = bitStream.getBits(2);

		mRemainingBits -= 2;
		mReserved = bitStream.getBits(6);
		mRemainingBits -= 6;
		// For TMD 1 or 2 a 40-bit time block follows: 18 bits are discarded, the next 18 are kept
		// in mSTD and 4 are reserved.
		if ((mTMD == 0x01) || (mTMD == 0x02))
		{
			bitStream.getBits(18);
			mRemainingBits -= 18;
			mSTD = bitStream.getBits(18);
			mRemainingBits -= 18;
			mReserved02 = bitStream.getBits(4);
			mRemainingBits -= 4;
		}
		mDataUnitLoopLength = bitStream.getBits(24);
		mRemainingBits -= 24;

		// Each pass counts the 5-byte unit header plus the size that dataUnit has just read; for
		// example, a loop length of 30 with a first unit of size 20 gives consumed 25, so a second
		// unit is read. A loop length of 0 reads no units.
		for (int consumed = 0; consumed < mDataUnitLoopLength; consumed += 5 + mDataUnitSize)
		{
			dataUnit(bitStream);
		}
	}

	/**
	 * The fields of each unit overwrite those of the previous one, and the controller is notified
	 * once per unit, so three units give three callbacks with the same PTS.
	 */
	private void dataUnit(BitStream bitStream) throws BitStreamException
	{
		mUnitSeparator = bitStream.getBits(8);
		mRemainingBits -= 8;
		mDataUnitParameter = bitStream.getBits(8);
		mRemainingBits -= 8;
		mDataUnitSize = bitStream.getBits(24);
		mRemainingBits -= 24;
		mCaptionText = CaptionText.getCaption(bitStream, mDataUnitSize);
		// CaptionText consumes mDataUnitSize bytes, so the counter drops by that many times 8; a
		// size of 12 subtracts 96.
		mRemainingBits -= (mDataUnitSize * 8);

		mStreamController.newCaptionAvailable(mPID, getPTS(), mCaptionText);
	}

	private void printPesData(String indentation, int level)
	{
		Logger.phex(indentation, level, "Data Identifier", mDataIdentifier, 8);
		Logger.phex(indentation, level, "Private Stream ID", mPrivateStreamID, 8);
		Logger.phex(indentation, level, "Reserved Future Use", mReservedFutureUse, 4);
		Logger.phex(indentation, level, "PES Data Packet Length",
			mPESDataPacketHeaderLength, 4);
		// Each nested block is logged one level deeper, which indents the data group under the PES
		// data and the caption data under the group.
		printDataGroup(indentation, level + 1);
	}

	private void printDataGroup(String indentation, int level)
	{
		Logger.phex(indentation, level, "Data Group ID", mDataGroupID, 6);
		Logger.phex(indentation, level, "Data Group Version", mDataGroupVersion, 2);
		Logger.phex(indentation, level, "Data Group Link Number",
			mDataGroupLinkNumber, 8);
		Logger.phex(indentation, level, "Last Data Group Link Number",
			mLastDataGroupLinkNumber, 8);
		Logger.phex(indentation, level, "Data Group Size", mDataGroupSize, 16);
		printCaptionData(indentation, level + 1);
		Logger.phex(indentation, level, "CRC", mCRC, 16);

	}

	private void printCaptionData(String indentation, int level)
	{
		Logger.phex(indentation, level, "TMD", mTMD, 2);
		Logger.phex(indentation, level, "Reserved", mReserved, 6);
		if ((mTMD == 0x01) || (mTMD == 0x02))
		{
			// Only the second 18-bit STD field is kept.
			Logger.phex(indentation, level, "STD <incomplete>", mSTD, 18);
			Logger.phex(indentation, level, "Reserved02", mReserved02, 4);
		}
		Logger.phex(indentation, level, "Data Unit Loop Length", mDataUnitLoopLength,
			24);
		// Unit fields are printed only when the loop length was nonzero, and they show the last
		// unit parsed.
		if (mDataUnitLoopLength != 0)
		{
			printDataUnit(indentation, level + 1);
		}
	}

	private void printDataUnit(String indentation, int level)
	{
		Logger.phex(indentation, level, "Unit Separator", mUnitSeparator, 8);
		Logger.phex(indentation, level, "Data Unit Parameter",
			mDataUnitParameter, 8);
		Logger.phex(indentation, level, "Data Unit Size", mDataUnitSize, 24);
		Logger.p(indentation, level, "Caption Text", mCaptionText);
	}

	@Override
	public void print(String indentation)
	{
		super.print(indentation);
		printPesData(indentation, 1);
	}

	/**
	 * Returns the PTS or -1 if not present or not marker bits not ok.
	 * 
	 * @return long
	 */
	@Override
	public long getPTS()
	{
		// -1 when there is no PTS, its marker bits fail or the PES header's prefix is not '0010'/'0011'
		// (super.mReserved02: this class's own mReserved02 is the caption time field's).
		if (mPTS == null || !mPTS.isMarkerBitsOk() || (hasPTS && !hasDTS && (super.mReserved02 != 2))
			|| (hasPTS && hasDTS && (super.mReserved02 != 3)))
		{
			return -1;
		}
		// This is the value dataUnit passes to newCaptionAvailable for every unit in the packet.
		return mPTS.getMicroseconds();
	}

}
