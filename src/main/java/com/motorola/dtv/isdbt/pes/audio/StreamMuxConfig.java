/*
 * Parses the StreamMuxConfig of a LATM AudioMuxElement, accepting only the restricted layout
 * checked below and throwing AudioABNTInconsistence for anything else. Between the mux header and
 * the trailing buffer fullness, other-data and CRC fields, it delegates to AudioSpecificConfig,
 * whose results the getters pass through. generateBuffer is passed on so that getAudioConfig can
 * return the AudioSpecificConfig bits as bytes.
 */
package com.motorola.dtv.isdbt.pes.audio;

import com.motorola.dtv.isdbt.exceptions.AudioABNTInconsistence;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.util.Logger;

public class StreamMuxConfig {
    private final boolean mAudioMuxVersion;
    private final boolean mAllStreamsSameTimeFraming;
    private final int mNumSubFrames;
    private final int mNumProgram;
    private final int mNumLayer;

    private final AudioSpecificConfig mAudioSpecificConfig;

    private final int mFrameLengthType;
    private int mlatmBufferFullness;
    private int mFrameLength;

    private final boolean mOtherDataPresent;
    private int mOtherDataLenBits;

    private final boolean mCRCPresent;
    private int mCRCCheckSum;


    public StreamMuxConfig(BitStream stream, boolean generateBuffer) throws BitStreamException,
            ParserException {

        /*
         * Note: According to MPEG4 spec, the parser has loops over programs and layers here, but
         * only a single program with a single layer and a single AAC stream is accepted, so this
         * is a specialization for it. Any other configuration throws AudioABNTInconsistence.
         */

        mAudioMuxVersion = stream.getBoolean();
        // Version 1 layouts are rejected outright, before any more bits are read.
        if (mAudioMuxVersion) {
            throw new AudioABNTInconsistence();
        }

        mAllStreamsSameTimeFraming = stream.getBoolean();
        mNumSubFrames = stream.getBits(6);
        mNumProgram = stream.getBits(4);
        mNumLayer = stream.getBits(3);

        // Requires same-time framing and zero in the three count fields; for example, a
        // numSubFrames of 1 throws here before the AudioSpecificConfig is read.
        if (mAllStreamsSameTimeFraming == false || mNumSubFrames != 0
                || mNumProgram != 0 || mNumLayer != 0) {
            throw new AudioABNTInconsistence();
        }

        mAudioSpecificConfig = new AudioSpecificConfig(stream, generateBuffer);

        // Only frame length type 0 is accepted, and that type is followed by the 8-bit buffer
        // fullness.
        mFrameLengthType = stream.getBits(3);
        if (mFrameLengthType != 0) {
            throw new AudioABNTInconsistence();
        } else {
            mlatmBufferFullness = stream.getBits(8);

            // One extra bit is present for audio object type 29; it is skipped.
            if (mAudioSpecificConfig.getAudioType() == 29) {
                stream.getBits(1);
            }

            mOtherDataPresent = stream.getBoolean();
            // The length is read in 8-bit chunks, each preceded by a continue bit, with earlier
            // chunks shifted up. Example: continue 1, chunk 0x01, continue 0, chunk 0x20 gives 0,
            // then 1, then (1 << 8) + 0x20 = 288.
            if (mOtherDataPresent) {
                mOtherDataLenBits = 0;
                boolean isSet = true;
                while (isSet) {
                    mOtherDataLenBits = mOtherDataLenBits << 8;
                    isSet = stream.getBoolean();
                    mOtherDataLenBits += stream.getBits(8);
                }
            }
            mCRCPresent = stream.getBoolean();
            // The 8-bit checksum is only stored and shown by print.
            if (mCRCPresent) {
                mCRCCheckSum = stream.getBits( 8); // 1 byte for CRC
            }
        }
    }

    /**
     * Returns null unless the object was built with generateBuffer set to true.
     */
    public byte[] getAudioConfig() throws BitStreamException {
        return mAudioSpecificConfig.toBuffer();
    }

    /**
     * Worked out by AudioSpecificConfig, so SBR streams report the extension frequency.
     */
    public int getSamplingFrequency() {
        return mAudioSpecificConfig.getAudioSamplingFrequency();
    }

    public int getChannelConfiguration() {
        return mAudioSpecificConfig.getChannelConfiguration();
    }

    public int getAudioType() {
        return mAudioSpecificConfig.getAudioType();
    }

    public int getFrameLengthType() {
        return mFrameLengthType;
    }

    public int getFrameLength() {
        return mFrameLength;
    }

    /**
     * Delegates to AudioSpecificConfig, where a 24000 Hz frequency also counts as SBR.
     */
    public boolean isSBR() {
        return mAudioSpecificConfig.isSBR();
    }

    /**
     * Logs the mux header, then the nested AudioSpecificConfig one level deeper, then the optional
     * fields only when they are present.
     */
    public void print( String tag, int tabs ) {
        Logger.p( tag, tabs, "AudioMuxVersion", mAudioMuxVersion );
        Logger.p( tag, tabs, "AllStreamsSameTimeFraming", mAllStreamsSameTimeFraming );
        Logger.p( tag, tabs, "NumSubFrames", mNumSubFrames );
        Logger.p( tag, tabs, "NumProgram", mNumProgram );
        Logger.p( tag, tabs, "NumLayer", mNumLayer );
        mAudioSpecificConfig.print(tag, tabs + 1);
        Logger.p( tag, tabs, "FrameLengthType", mFrameLengthType );
        if( mFrameLengthType == 0 ) {
            Logger.p( tag, tabs, "latmBufferFullness", mlatmBufferFullness );
        }
        Logger.p( tag, tabs, "OtherDataPresent", mOtherDataPresent );
        if( mOtherDataPresent ){
            Logger.p( tag, tabs, "mOtherDataLenBits", mOtherDataLenBits );
        }
        Logger.p( tag, tabs, "CRCPresent", mCRCPresent );
        if( mCRCPresent ){
            Logger.p( tag, tabs, "mCRCCheckSum", mCRCCheckSum );
        }
    }
}
