/*
 * Parses one AudioMuxElement from a LATM frame: an optional StreamMuxConfig, then the payload
 * length and the raw AAC payload bytes. When getConfig is true and a new config is present, it
 * wraps the re-encoded AudioSpecificConfig and the derived frequency, channels, type and SBR state
 * into an AudioConfig; otherwise getAudioConfig stays null.
 */
package com.motorola.dtv.isdbt.pes.audio;

import com.motorola.dtv.decoder.audio.AudioConfig;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.parsers.bitstream.BufferBuilder;
import com.motorola.dtv.util.Logger;

public class LOAS {
    private AudioConfig mAudioConfig;
    private byte[] mRawAAC;
    private int mMuxSlotLengthBytes;
    private final boolean mUseSameStream;
    private StreamMuxConfig mStreamMuxConfig;

    private final static String TAG = "LOAS";

    public LOAS(BitStream stream, boolean getConfig) throws BitStreamException, ParserException {
        mUseSameStream = stream.getBoolean();
        if (mUseSameStream == false) {
            // getConfig is also passed as generateBuffer, so the config bytes handed to
            // AudioConfig exist only on this path.
            mStreamMuxConfig = new StreamMuxConfig(stream, getConfig);
            if (getConfig) {
                mAudioConfig = new AudioConfig(mStreamMuxConfig.getAudioConfig(),
                        mStreamMuxConfig.getSamplingFrequency(),
                        mStreamMuxConfig.getChannelConfiguration(),
                        mStreamMuxConfig.getAudioType(),
                        mStreamMuxConfig.isSBR());
            }
        }
        // The length must be read first, because payloadMux copies exactly mMuxSlotLengthBytes
        // bytes.
        payloadLengthInfo(stream);
        payloadMux(stream);
    }

    /**
     * Sums length bytes for as long as each one equals 255; for example, 255, 255, 10 gives 520
     * payload bytes.
     */
    private void payloadLengthInfo(BitStream stream) throws BitStreamException {
        int tmpMuxSlotLengthBytes = 255;
        mMuxSlotLengthBytes = 0;
        while (tmpMuxSlotLengthBytes == 255) {
            tmpMuxSlotLengthBytes = stream.getBits(8);
            mMuxSlotLengthBytes += tmpMuxSlotLengthBytes;
        }
    }

    /**
     * Copies mMuxSlotLengthBytes bytes, one at a time, from the stream position right after the
     * length field into mRawAAC.
     */
    private void payloadMux(BitStream stream) throws BitStreamException {
        BufferBuilder bufferBuilder = new BufferBuilder();
        for (int i = 0; i < mMuxSlotLengthBytes; i++) {
            bufferBuilder.append(stream.getBits(8), 8);
        }
        mRawAAC = bufferBuilder.getBuffer();
    }

    public AudioConfig getAudioConfig() {
        return mAudioConfig;
    }

    public byte[] getRawAAC() {
        return mRawAAC;
    }

    public void print() {
        Logger.p(TAG);
        Logger.p(TAG, "UseSameStream", mUseSameStream);
        if (mUseSameStream == false) {
            mStreamMuxConfig.print(TAG, 1);
        }
        Logger.p(TAG, "Length Bytes:", mMuxSlotLengthBytes);
    }
}
