/*
 * Parses an MPEG-4 AudioSpecificConfig from a BitStream in the constructor, keeping the object
 * type, the sampling frequency index or explicit frequency, the channel configuration and any
 * explicit SBR extension fields. When asked, every field read is written back in order to a
 * BufferBuilder, including the fields GASpecificConfig reads, so toBuffer can return the same
 * configuration as bytes. Only AAC LC (type 2) and the SBR types 5 and 29 are accepted; any other
 * type ends in AudioABNTInconsistence. The getters then work out the effective frequency, channel
 * layout, reported audio type and SBR state from the parsed fields.
 */
package com.motorola.dtv.isdbt.pes.audio;

import com.motorola.dtv.isdbt.exceptions.AudioABNTInconsistence;
import com.motorola.dtv.isdbt.exceptions.ParserException;
import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;
import com.motorola.dtv.parsers.bitstream.BufferBuilder;
import com.motorola.dtv.util.Logger;

public class AudioSpecificConfig {
    private int mAudioObjectType;
    /**
     * Four-bit index into the standard sampling frequency table; 0xF means mSamplingFrequency
     * holds an explicit 24-bit value instead.
     */
    private final int mSamplingFrequencyIndex;
    private int mSamplingFrequency;
    private final int mChannelConfiguration;
    /**
     * Zero when no extension was signalled; set to 5 for explicit SBR, in which case getAudioType
     * reports 5 rather than the underlying object type.
     */
    private int mExtensionObjectType;
    /**
     * Set to 1 for object types 5 and 29; when 1, getAudioSamplingFrequency uses the extension
     * index and frequency instead of the base ones.
     */
    private int mSbrPresentFlag;
    private int mExtensionSamplingFrequencyIndex;
    private int mExtensionSamplingFrequency;
    private GASpecificConfig mGASpecificConfig;
    private int mSyncExtensionType;
    /**
     * Stays null unless generateBuffer was true, in which case toBuffer returns null.
     */
    private BufferBuilder mBufferBuilder;

    public AudioSpecificConfig(BitStream stream, boolean generateBuffer) throws BitStreamException,
            ParserException {
        // MPEG-4 Audio AudioSpecificConfig():
        //     1. ObjectType: 5 bits, value 31 is an escape followed by 6 more bits (+32).
        //     2. SampleRate Index: 4 bits. Index 0xF means the Sampling Frequency
        //        is stored in the next field.
        //     3. Sampling Frequency [24 bits] - only with SampleRate Index = 0xF
        //     4. Channel Configuration: 4 bits.
        //     5. GASpecificConfig for AAC LC (object type 2).
        //     6. Extensions, starting with the 11 bits wide syncExtensionType.
        // When generateBuffer is set, every field read is also written to mBufferBuilder.
        if (generateBuffer) {
            mBufferBuilder = new BufferBuilder();
        }

        // The first object type read may be 5 or 29; it is then overwritten below by the
        // underlying type that follows the extension frequency fields.
        mAudioObjectType = getAudioObjectType(stream, mBufferBuilder);
        mSamplingFrequencyIndex = stream.getBits(4);
        if (mBufferBuilder != null) {
            mBufferBuilder.append(mSamplingFrequencyIndex, 4);
        }
        if (mSamplingFrequencyIndex == 0xF) {
            mSamplingFrequency = stream.getBits(24);
            if (mBufferBuilder != null) {
                mBufferBuilder.append(mSamplingFrequency, 24);
            }
        }
        mChannelConfiguration = stream.getBits(4);
        if (mBufferBuilder != null) {
            mBufferBuilder.append(mChannelConfiguration, 4);
        }
        // Example: base type 5 with index 0x6, extension index 0x3, then a second object type of
        // 2. The result keeps type 2 with a GASpecificConfig and extension type 5, and it reports
        // a sampling frequency of 48000 rather than 24000.
        if (mAudioObjectType == 5 || mAudioObjectType == 29) {
            mExtensionObjectType = 5;
            // Explicit SBR signalling
            mSbrPresentFlag = 1;
            mExtensionSamplingFrequencyIndex = stream.getBits(4);
            if (mBufferBuilder != null) {
                mBufferBuilder.append(mExtensionSamplingFrequencyIndex, 4);
            }
            if (mExtensionSamplingFrequencyIndex == 0xF) {
                mExtensionSamplingFrequency = stream.getBits(24);
                if (mBufferBuilder != null) {
                    mBufferBuilder.append(mExtensionSamplingFrequency, 24);
                }
            }
            // The second object type sits after the extension frequency fields, so it must be read
            // here, and the BufferBuilder receives it in the same position.
            mAudioObjectType = getAudioObjectType(stream, mBufferBuilder);
        } else {
            mExtensionObjectType = 0;
        }

        if (mAudioObjectType == 2) {
            // The channel configuration is passed so GASpecificConfig can reject a value of 0; its
            // bits are appended to the same BufferBuilder.
            mGASpecificConfig = new GASpecificConfig(mChannelConfiguration, stream, mBufferBuilder);
        } else if (mAudioObjectType != 5 && mAudioObjectType != 29) {
            throw new AudioABNTInconsistence();
        }

        if ((mAudioObjectType == 2 && mExtensionObjectType == 0)
                || mExtensionObjectType == 5) {
            return;
        }

        mSyncExtensionType = stream.getBits(11);
        if (mBufferBuilder != null) {
            mBufferBuilder.append(mSyncExtensionType, 11);
        }
        if (mSyncExtensionType != 0x2B7) {
            return;
        }

        mExtensionObjectType = getAudioObjectType(stream, mBufferBuilder);
        if (mExtensionObjectType != 5) {
            return;
        }
        mSbrPresentFlag = stream.getBits(1);
        if (mBufferBuilder != null) {
            mBufferBuilder.append(mSbrPresentFlag, 1);
        }
        if (mSbrPresentFlag != 1) {
            return;
        }
        mExtensionSamplingFrequencyIndex = stream.getBits(4);
        if (mBufferBuilder != null) {
            mBufferBuilder.append(mExtensionSamplingFrequencyIndex, 4);
        }
        if (mExtensionSamplingFrequencyIndex == 0xF) {
            mExtensionSamplingFrequency = stream.getBits(24);
            if (mBufferBuilder != null) {
                mBufferBuilder.append(mExtensionSamplingFrequency, 24);
            }
        }
    }

    /**
     * Worked example: 5 bits reading 31, then 6 bits reading 10, give 42. Both pieces are echoed
     * to bufferBuilder when it is non-null, so the re-encoded bytes keep the escape form.
     */
    private int getAudioObjectType(BitStream stream, BufferBuilder bufferBuilder) throws BitStreamException{
        int result = stream.getBits(5);
        if (bufferBuilder != null) {
            bufferBuilder.append(result, 5);
        }
        if (result == 31) {
            int extra = stream.getBits(6);
            if (bufferBuilder != null) {
                bufferBuilder.append(extra, 6);
            }
            result = extra + 32;
        }
        return result;
    }

    /**
     * Returns the re-encoded configuration only when the object was built with generateBuffer;
     * otherwise returns null.
     */
    public byte[] toBuffer() throws BitStreamException {
        if (mBufferBuilder != null) {
            return mBufferBuilder.getBuffer();
        }
        return null;
    }

    /**
     * With the SBR flag set, the extension index is used instead of the base one. Indexes 0x0 to
     * 0xC map to the fixed table, and 0xF returns the matching explicit 24-bit frequency. The
     * unlisted indexes 0xD and 0xE fall back to 48000.
     */
    public int getAudioSamplingFrequency() {
        int ifreq = (mSbrPresentFlag != 1) ? mSamplingFrequencyIndex
                : mExtensionSamplingFrequencyIndex;
        switch (ifreq) {
            case 0x0:
                return 96000;
            case 0x1:
                return 88200;
            case 0x2:
                return 64000;
            case 0x3:
                return 48000;
            case 0x4:
                return 44100;
            case 0x5:
                return 32000;
            case 0x6:
                return 24000;
            case 0x7:
                return 22050;
            case 0x8:
                return 16000;
            case 0x9:
                return 12000;
            case 0xA:
                return 11025;
            case 0xB:
                return 8000;
            case 0xC:
                return 7350;
            case 0xF:
                return (mSbrPresentFlag != 1) ? mSamplingFrequency
                        : mExtensionSamplingFrequency;
            default:
                return 48000;
        }
    }

    public int getChannelConfiguration() {
        return mChannelConfiguration;
    }

    /**
     * Returns 5 for explicit SBR streams, even though mAudioObjectType then holds the underlying
     * type; returns the plain object type when no extension was signalled.
     */
    public int getAudioType() {
        return (mExtensionObjectType == 0) ? mAudioObjectType : mExtensionObjectType;
    }

    /**
     * A resolved frequency of 24000 counts as SBR even when the flag is 0; otherwise the flag
     * decides.
     */
    public boolean isSBR() {
        if (getAudioSamplingFrequency() == 24000) {
            return true;
        } else {
            return (mSbrPresentFlag == 1);
        }
    }

    /**
     * Logs the parsed fields indented by tabs; the GASpecificConfig is printed one level deeper
     * and only for type 2, the only case in which it is created.
     */
    public void print(String tag, int tabs) {
        Logger.p( tag, tabs, "Audio Object Type", mAudioObjectType);
        Logger.p( tag, tabs, "Sampling Frequency Index", mSamplingFrequencyIndex);
        if (mSamplingFrequencyIndex == 15) {
            Logger.p( tag, tabs, "Sampling Frequency", mSamplingFrequency);
        }
        Logger.p( tag, tabs, "Extension Object Type", mExtensionObjectType);
        Logger.p( tag, tabs, "Extension Sampling Frequency Index", mExtensionSamplingFrequencyIndex);
        if (mExtensionSamplingFrequencyIndex == 15) {
            Logger.p( tag, tabs, "Extension Sampling Frequency", mExtensionSamplingFrequency);
        }

        Logger.p( tag, tabs, "Channel Configuration", mChannelConfiguration);
        if (mAudioObjectType == 2) {
            mGASpecificConfig.print(tag, tabs + 1);
        }

        if ((mAudioObjectType == 2 && mExtensionObjectType == 0)
                || mExtensionObjectType == 5) {

            if (mExtensionObjectType == 5) {
                Logger.p( tag, tabs, "Extension Object Type", mExtensionObjectType);
                if (mSbrPresentFlag == 1) {
                    Logger.p( tag, tabs, "Extension Sampling Frequency Index",
                                    mExtensionSamplingFrequencyIndex);
                    if (mExtensionSamplingFrequencyIndex == 15) {
                        Logger.p( tag, tabs, "Extension Sampling Frequency",
                                mExtensionSamplingFrequency);
                    }
                }
            }
        } else {
            Logger.p( tag, tabs, "Sync Extension Type", mSyncExtensionType);
            if (mSyncExtensionType == 695) {
                Logger.p( tag, tabs, "Extension Object Type", mExtensionObjectType);
            }
        }
    }
}
