/*
 * Describes one elementary stream from a Program Map Table by PID, stream type and component tag,
 * and classifies it. The classification methods test the stream type first, then the component tag
 * against single constants and the full-seg ranges held in three arrays that a static block fills
 * once; primary checks accept fewer tags than the general ones. getComponentTagDescription looks
 * at the tag alone, while isVideoStreamType and isAudioStreamType look at the stream type alone.
 */
package com.motorola.dtv.isdbt.si.data;

import com.motorola.dtv.util.Logger;

/*
 * StreamData
 *
 * <p>
 * Container for PMT stream data.
 */
public class StreamData {

    /**
     * Stream type values compared with mStreamType: 6 is used for captions, 27 for video, and 15
     * and 17 for audio.
     */
    private static final int PACKET_PES = 6;
    private static final int VIDEO_ITU_H264_ISO_IEC_14496_10 = 27;
    private static final int AUDIO_ISO_IEC_13818_7 = 15;
    private static final int AUDIO_ISO_IEC_14496_3 = 17;

    /**
     * Component tag values matched exactly; the full-seg ranges beside the primary tags live in
     * the arrays below.
     */
    private static final int PRIMARY_VIDEO_ES_FULL_SEG = 0x00;
    private static final int PRIMARY_AUDIO_ES_FULL_SEG = 0x10;
    private static final int PRIMARY_CAPTION_ES_FULL_SEG = 0x30;
    private static final int PRIMARY_VIDEO_ES_ONE_SEG = 0x81;
    private static final int SECONDARY_VIDEO_ES_ONE_SEG = 0x82;
    private static final int PRIMARY_AUDIO_ES_ONE_SEG_24k = 0x83;
    private static final int SECONDARY_AUDIO_ES_ONE_SEG_24k = 0x84;
    private static final int PRIMARY_AUDIO_ES_ONE_SEG_22k = 0x85;
    private static final int SECONDARY_AUDIO_ES_ONE_SEG_22k = 0x86;
    private static final int CAPTION_ES_ONE_SEG = 0x87;
    private static final int PRIMARY_AUDIO_ES_ONE_SEG_16k = 0x90;
    private static final int SECONDARY_AUDIO_ES_ONE_SEG_16k = 0x91;

    /**
     * Sized to hold every tag of their ranges: 0x01 to 0x0F is 15 values, 0x11 to 0x2F is 31 and
     * 0x31 to 0x37 is 7; widening a range without resizing makes the static block throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] VIDEO_ES_FULL_SEG = new int[15];
    private static final int[] AUDIO_ES_FULL_SEG = new int[31];
    private static final int[] CAPTION_ES_FULL_SEG = new int[7];

    static {
        for (int i = 0x01; i <= 0x0F; i++) {
            // Slot i - 0x01, so slot 0 holds 0x01 and slot 14 holds 0x0F.
            VIDEO_ES_FULL_SEG[i - 0x01] = i;
        }
        for (int i = 0x11; i <= 0x2F; i++) {
            AUDIO_ES_FULL_SEG[i - 0x11] = i;
        }
        for (int i = 0x31; i <= 0x37; i++) {
            CAPTION_ES_FULL_SEG[i - 0x31] = i;
        }
    }

    private final int mPID;
    private final int mStreamType;
    private final int mComponentTag;

    /**
     * Package-private: instances come from code in this package, such as PMTData's addStream and
     * insertCarouselPID.
     */
    StreamData(int pid, int streamType, int componentTag) {
        mPID = pid;
        mStreamType = streamType;
        mComponentTag = componentTag;
    }

    /**
     * Validate stream as a video stream
     *
     * @return boolean indicating if the stream is a video stream.
     */
    public boolean isVideoStream() {
        // Needs stream type 27, then a tag of 0x00, 0x81, 0x82 or any of 0x01 to 0x0F; e.g. type
        // 27 with tag 0x05 passes through the loop, while tag 0x10 or type 15 gives false.
        if (mStreamType == VIDEO_ITU_H264_ISO_IEC_14496_10) {
            if ((mComponentTag == PRIMARY_VIDEO_ES_FULL_SEG)
                    || (mComponentTag == PRIMARY_VIDEO_ES_ONE_SEG)
                    || (mComponentTag == SECONDARY_VIDEO_ES_ONE_SEG)) {
                return true;
            } else {
                for (int i = 0; i < VIDEO_ES_FULL_SEG.length; i++) {
                    if (mComponentTag == VIDEO_ES_FULL_SEG[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validate stream as a PRIMARY video stream.
     *
     * @return boolean indicating if stream is a primary video stream.
     */
    public boolean isPrimaryVideoStream() {
        // Narrower than isVideoStream: only tags 0x00 and 0x81 count, so 0x82 and 0x01 to 0x0F are
        // video but not primary.
        if (mStreamType == VIDEO_ITU_H264_ISO_IEC_14496_10) {
            if ((mComponentTag == PRIMARY_VIDEO_ES_FULL_SEG)
                    || (mComponentTag == PRIMARY_VIDEO_ES_ONE_SEG))
                return true;
        }
        return false;
    }

    /**
     * Validate stream as a audio stream
     *
     * @return boolean indicating if the stream is a audio stream.
     */
    public boolean isAudioStream() {
        // Either audio stream type qualifies, with a tag of 0x10, 0x83 to 0x86, 0x90, 0x91, or any
        // of 0x11 to 0x2F from the array.
        if ((mStreamType == AUDIO_ISO_IEC_14496_3) || (mStreamType == AUDIO_ISO_IEC_13818_7)) {
            if ((mComponentTag == PRIMARY_AUDIO_ES_FULL_SEG)
                    || (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_24k)
                    || (mComponentTag == SECONDARY_AUDIO_ES_ONE_SEG_24k)
                    || (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_22k)
                    || (mComponentTag == SECONDARY_AUDIO_ES_ONE_SEG_22k)
                    || (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_16k)
                    || (mComponentTag == SECONDARY_AUDIO_ES_ONE_SEG_16k))
                return true;
            else {
                for (int i = 0; i < AUDIO_ES_FULL_SEG.length; i++) {
                    if (mComponentTag == AUDIO_ES_FULL_SEG[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Validate stream as a primary audio stream.
     *
     * @return boolean indicating if stream is a primary audio stream.
     */
    public boolean isPrimaryAudioStream() {
        // Checks stream type 17 only, so a type 15 stream with tag 0x10 passes isAudioStream but
        // not this test; the secondary tags 0x84, 0x86 and 0x91 never count.
        if (mStreamType == AUDIO_ISO_IEC_14496_3) {
            if ((mComponentTag == PRIMARY_AUDIO_ES_FULL_SEG)
                    || (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_24k)
                    || (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_22k)
                    || (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_16k))
                return true;
        }
        return false;
    }

    /**
     * Validate stream as a caption stream
     *
     * @return boolean indicating if the stream is a close caption stream.
     */
    public boolean isCaptionStream() {
        // Needs stream type 6; tags 0x87 and 0x30 return true at once, any other tag is looked up
        // in the 0x31 to 0x37 range, e.g. 0x33 gives true and 0x38 false.
        if (mStreamType == PACKET_PES) {
            if ((mComponentTag != CAPTION_ES_ONE_SEG)
                    && (mComponentTag != PRIMARY_CAPTION_ES_FULL_SEG)) {
                for (int i = 0; i < CAPTION_ES_FULL_SEG.length; i++) {
                    if (mComponentTag == CAPTION_ES_FULL_SEG[i]) {
                        return true;
                    }
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate stream as a primary caption stream.
     *
     * @return boolean indicating if stream is a primary close caption stream.
     */
    public boolean isPrimaryCaptionStream() {
        // Only 0x87 and 0x30 count as primary; tags 0x31 to 0x37 are captions but not primary.
        if (mStreamType == PACKET_PES) {
            if (mComponentTag == CAPTION_ES_ONE_SEG
                    || mComponentTag == PRIMARY_CAPTION_ES_FULL_SEG) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the Packet Identifier of the stream.
     *
     * @return PID.
     */
    public int getPID() {
        return mPID;
    }

    public void print(String streamName) {
        Logger.phex(streamName + " Stream", "PID", mPID, 13);
        Logger.phex(streamName + " Stream", "StreamType", mStreamType, 8);
        Logger.phex(streamName + " Stream", "Component Tag", mComponentTag, 8);
    }

    public int getComponentTag() {
        return mComponentTag;
    }

    /**
     * Uses the tag alone, ignoring stream type, so tag 0x05 reads VIDEO ES FULL-SEG even on an
     * audio stream type; any tag outside all listed values, such as 0x40 or 0x88, gives UNDEFINED.
     */
    public String getComponentTagDescription() {
        if (mComponentTag == PRIMARY_VIDEO_ES_FULL_SEG) return "PRIMARY VIDEO ES FULL-SEG";
        for (int i : VIDEO_ES_FULL_SEG) {
            if (mComponentTag == i) {
                return "VIDEO ES FULL-SEG";
            }
        }
        if (mComponentTag == PRIMARY_AUDIO_ES_FULL_SEG) return "PRIMARY AUDIO ES FULL-SEG";
        for (int i : AUDIO_ES_FULL_SEG) {
            if (mComponentTag == i) {
                return "AUDIO ES FULL-SEG";
            }
        }
        if (mComponentTag == PRIMARY_CAPTION_ES_FULL_SEG) return "PRIMARY CAPTION ES FULL-SEG";
        for (int i : CAPTION_ES_FULL_SEG) {
            if (mComponentTag == i) {
                return "CAPTION ES FULL-SEG";
            }
        }
        if (mComponentTag == PRIMARY_VIDEO_ES_ONE_SEG) return "PRIMARY VIDEO ES ONE-SEG";
        if (mComponentTag == SECONDARY_VIDEO_ES_ONE_SEG) return "SECONDARY VIDEO ES ONE-SEG";
        if (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_24k)
            return "PRIMARY AUDIO ES ONE-SEG 24k";
        if (mComponentTag == SECONDARY_AUDIO_ES_ONE_SEG_24k)
            return "SECONDARY AUDIO ES ONE-SEG 24k";
        if (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_22k)
            return "PRIMARY AUDIO ES ONE-SEG 22k";
        if (mComponentTag == SECONDARY_AUDIO_ES_ONE_SEG_22k)
            return "SECONDARY AUDIO ES ONE-SEG 22k";
        if (mComponentTag == CAPTION_ES_ONE_SEG) return "CAPTION ES ONE-SEG";
        if (mComponentTag == PRIMARY_AUDIO_ES_ONE_SEG_16k)
            return "PRIMARY AUDIO ES ONE-SEG 16k";
        if (mComponentTag == SECONDARY_AUDIO_ES_ONE_SEG_16k)
            return "SECONDARY AUDIO ES ONE-SEG 16k";

        return "UNDEFINED";

    }

    public boolean hasADTSHeader() {

        // Only stream type 15 reports an ADTS header; type 17 audio and every other type return
        // false.
        if (mStreamType == AUDIO_ISO_IEC_13818_7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stream type only, unlike isVideoStream, which also demands a known component tag.
     */
    public boolean isVideoStreamType() {
        return mStreamType == VIDEO_ITU_H264_ISO_IEC_14496_10;
    }

    /**
     * True for type 15 or 17 whatever the component tag, so it can hold where isAudioStream is
     * false.
     */
    public boolean isAudioStreamType() {
        return (mStreamType == AUDIO_ISO_IEC_14496_3) || (mStreamType == AUDIO_ISO_IEC_13818_7);
    }
}
