/*
 * Decodes the fixed and variable parts of an ADTS audio frame header from a BitStream and turns
 * them into an AudioConfig for the audio decoder. The constructor reads the header fields in
 * stream order. It then derives a sampling rate from the frequency index and builds a packed
 * codec-specific config from the profile, frequency index and channel configuration. After
 * construction the fields only feed getAudioConfig and print.
 */
package com.motorola.dtv.isdbt.pes.audio.adts;

import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.isdbt.exceptions.NonLoggableException;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.parsers.bitstream.BufferBuilder;
import com.motorola.dtv.util.Logger;

public class ADTSFrame
{
	public static final String TAG = "ADTSFrame";

	private int mSyncWord;
	private boolean mID;
	private int mLayer;
	private boolean mProtectionAbsent;
	private int mProfile;
	private int mSampleFrequencyIndex;
	private boolean mPrivateBit;
	private int mChannelConfiguration;
	private boolean mOriginal;
	private boolean mHome;

	private boolean mCopyrightIdentificationBit;
	private boolean mCopyrightIdentificationStart;
	private int mFrameLength;
	private int mADTSBufferFullness;
	private int mNumberOfRawDataBlocksInFrame;

	private AudioConfig mAudioConfig;

	/**
	 * Parsing runs in the constructor, so every ADTSFrame is fully populated. If a read fails, the
	 * exception propagates and no object exists. The stream is left positioned just past the 56
	 * header bits.
	 */
	public ADTSFrame(final BitStream data) throws NonLoggableException, ParserException, BitStreamException
	{
		parse(data);
	}

	private void parse(final BitStream data) throws BitStreamException, NonLoggableException, ParserException
	{
		// The fixed header must be read before the variable header because the fields are consumed
		// strictly in bit order from the same stream.
		adtsFixedHeader(data);
		adtsVariableHeader(data);

		// Built last because it needs every parsed field. The 2-bit ADTS profile is passed as
		// profile + 1, the same offset getSpecificConfig writes as its first field.
		mAudioConfig = new AudioConfig(getSpecificConfig(), getAudioSamplingFrequency(), mChannelConfiguration, mProfile + 1, false);

	}

	/**
	 * Reads 12+1+2+1+2+4+1+3+1+1 = 28 bits, so each width here must stay in step with the bit
	 * layout or every later field shifts.
	 */
	private void adtsFixedHeader(final BitStream data) throws BitStreamException
	{
		mSyncWord = data.getBits(12);
		mID = data.getBoolean();
		mLayer = data.getBits(2);
		mProtectionAbsent = data.getBoolean();
		mProfile = data.getBits(2);
		mSampleFrequencyIndex = data.getBits(4);
		mPrivateBit = data.getBoolean();
		mChannelConfiguration = data.getBits(3);
		mOriginal = data.getBoolean();
		mHome = data.getBoolean();
	}

	/**
	 * Reads another 1+1+13+11+2 = 28 bits immediately after the fixed header, giving 56 header
	 * bits in total.
	 */
	private void adtsVariableHeader(final BitStream data) throws BitStreamException
	{
		mCopyrightIdentificationBit = data.getBoolean();
		mCopyrightIdentificationStart = data.getBoolean();
		mFrameLength = data.getBits(13);
		mADTSBufferFullness = data.getBits(11);
		mNumberOfRawDataBlocksInFrame = data.getBits(2);
	}

	private void printADTSFixedHeader(final String indent)
	{
		// The last argument of phex is the field's bit width, matching the width read in
		// adtsFixedHeader.
		Logger.phex(indent, "Sync Word", mSyncWord, 12);
		Logger.p(indent, "ID (MPEG Version)", mID);
		Logger.phex(indent, "Layer", mLayer, 2);
		Logger.p(indent, "Protection Absent", mProtectionAbsent);
		Logger.phex(indent, "Profile", mProfile, 2);
		Logger.phex(indent, "Sample Frequency Index", mSampleFrequencyIndex, 4);
		Logger.p(indent, "Private Bit", mPrivateBit);
		Logger.phex(indent, "Channel Configuration", mChannelConfiguration, 3);
		Logger.p(indent, "Original", mOriginal);
		Logger.p(indent, "Home", mHome);
	}

	private void printADTSVariableHeader(final String indent)
	{
		Logger.p(indent, "Copyright Identification Bit", mCopyrightIdentificationBit);
		Logger.p(indent, "Copyright Identification Start", mCopyrightIdentificationStart);
		Logger.p(indent, "Frame Length", mFrameLength);
		Logger.phex(indent, "ADTS Buffer Fullness", mADTSBufferFullness, 11);
		Logger.p(indent, "Number Of Raw Data Blocks In Frame", mNumberOfRawDataBlocksInFrame);
	}

	public void print(final String indent)
	{
		printADTSFixedHeader(indent);
		printADTSVariableHeader(indent);
	}

	public AudioConfig getAudioConfig()
	{
		return mAudioConfig;
	}

	/**
	 * Maps the 4-bit index to Hz by switch. Index 3 yields 48000 through its case. Indexes 0xD and
	 * 0xE match no case and keep the initial 48000.
	 */
	private int getAudioSamplingFrequency()
	{
		int samplingFrequency = 48000;
		switch (mSampleFrequencyIndex)
		{
			case 0x0:
				samplingFrequency = 96000;
				break;
			case 0x1:
				samplingFrequency = 88200;
				break;
			case 0x2:
				samplingFrequency = 64000;
				break;
			case 0x3:
				samplingFrequency = 48000;
				break;
			case 0x4:
				samplingFrequency = 44100;
				break;
			case 0x5:
				samplingFrequency = 32000;
				break;
			case 0x6:
				samplingFrequency = 24000;
				break;
			case 0x7:
				samplingFrequency = 22050;
				break;
			case 0x8:
				samplingFrequency = 16000;
				break;
			case 0x9:
				samplingFrequency = 12000;
				break;
			case 0xA:
				samplingFrequency = 11025;
				break;
			case 0xB:
				samplingFrequency = 8000;
				break;
			case 0xC:
				samplingFrequency = 7350;
				break;
			case 0xF:
				samplingFrequency = 48000;
				break;
		}

		return samplingFrequency;
	}

	/**
	 * Packs 5 bits of object type (profile + 1), 4 bits of frequency index and 4 bits of channel
	 * configuration, 13 bits so far. For example, profile 1 gives object type 2, which adds three
	 * more flag bits for 16 in total.
	 */
	private byte[] getSpecificConfig() throws BitStreamException
	{
		final BufferBuilder specificConfig = new BufferBuilder();
		specificConfig.append(mProfile + 1, 5);
		specificConfig.append(mSampleFrequencyIndex, 4);
		specificConfig.append(mChannelConfiguration, 4);

		// Only object type 2 gets the extra GA-specific flags. Other profiles stop after the 13
		// common bits.
		if (mProfile + 1 == 2)
		{
			buildGASpecificConfig(specificConfig);
		}

		return specificConfig.getBuffer();
	}

	private void buildGASpecificConfig(final BufferBuilder specificConfig) throws BitStreamException
	{
		specificConfig.append(false); // frameLengthFlag
		specificConfig.append(false); // dependsOnCoreCoder
		specificConfig.append(false); // extensionFlag
	}
}
