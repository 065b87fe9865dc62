/*
 * Decodes an H.264 sequence parameter set into a VideoInfo and also offers two playback helpers.
 * extractVideoInfo walks the SPS fields in bitstream order using parseUE, parseSE and
 * skipScalingList, keeping only what it needs. From these it derives the cropped picture size and,
 * when VUI timing is present, the frame rate. Every field must be consumed in order, because
 * skipping one misaligns all later reads. awaitUninterruptibly waits on a CountDownLatch through
 * interrupts, and flushOnPauseNeeded checks the platform release.
 */
package com.motorola.dtv.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

import com.motorola.dtv.parsers.bitstream.BitStream;
import com.motorola.dtv.parsers.bitstream.BitStreamException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoUtils {

    /**
     * Expects sps to begin with a 00 00 01 or 00 00 00 01 start code followed by the NAL header
     * byte; any NAL type other than 7 throws BitStreamException.
     */
    public static VideoInfo extractVideoInfo(byte[] sps) throws BitStreamException {

        BitStream bitStream = new BitStream(sps);

        // Skip the first two bytes of the start code
        bitStream.getBits(16);

        // skip one more byte of the start code if it's a 4 byte start code
        if (bitStream.getBits(8) == 0) {
            // The third byte read above is 0 only for a 4-byte start code. For a 3-byte code that
            // byte was the 01, and the NAL header comes next.
            bitStream.getBits(8);
        }

        // nal_unit_type must be 7 (SPS)
        if ((bitStream.getBits(8) & 0x1f) != 7) {
            throw new BitStreamException();
        }

        // profile_idc decides whether the chroma, bit-depth and scaling fields below are present.
        int profileIdc = bitStream.getBits(8);

        // skip constraint flags and level_idc
        bitStream.getBits(16);

        // sps id (ranging 0-31) seq_parameter_set_id
        parseUE(bitStream);

        // Profiles outside the list below do not carry chroma_format_idc, and 1 is the value
        // assumed for them.
        int chromaFormatIdc = 1;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 ||
                profileIdc == 44 || profileIdc == 83 || profileIdc == 86) {
            chromaFormatIdc = parseUE(bitStream);
            if (chromaFormatIdc == 3) {
                // This is separate_colour_plane_flag, present only when chroma_format_idc is 3.
                bitStream.getBits(1);
            }
            // bit_depth_luma_minus8
            parseUE(bitStream);

            // bit_depth_chroma_minus8
            parseUE(bitStream);

            // qpprime_y_zero_transform_bypass_flag
            bitStream.getBits(1);
            // seq_scaling_matrix_present_flag
            // Skip sequence scaling matrices if they exist
            boolean seq_scaling_present_flag = bitStream.getBoolean();
            if (seq_scaling_present_flag) {
                // The first six lists are 4x4 with 16 entries; the rest are 8x8 with 64.
                for (byte i = 0; i < ((chromaFormatIdc != 3) ? 8 : 12); i++) {
                    // seq_scaling_list_present_flag
                    boolean seq_scaling_list_present_flag = bitStream.getBoolean();
                    if (seq_scaling_list_present_flag) {
                        if (i < 6) {
                            skipScalingList(bitStream, 16);
                        } else {
                            skipScalingList(bitStream, 64);
                        }
                    }
                }
            }
        }

        // log2_max_frame_num_minus4
        parseUE(bitStream);

        // pic_order_cnt_type
        long picOrderCntType = parseUE(bitStream);

        // Type 2 has no extra fields here.
        if (picOrderCntType == 0) {
            // log2_max_pic_order_cnt_lsb_minus4
            parseUE(bitStream);
        } else if (picOrderCntType == 1) {
            // delta_pic_order_always_zero_flag
            bitStream.getBits(1);
            // offset_for_non_ref_pic
            parseUE(bitStream);
            // offset_for_top_to_bottom_field
            parseUE(bitStream);
            // num_ref_frames_in_pic_order_cnt_cycle
            int num_ref_frames_in_pic_order_cnt_cycle = parseUE(bitStream);
            // The signed offsets are read with parseUE. A signed Exp-Golomb code has the same bit
            // length as an unsigned one, so the stream stays aligned, and the values are discarded
            // anyway. The loop count comes from the stream.
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                // offset_for_ref_frame
                parseUE(bitStream);
            }
        }
        // max_num_ref_frames
        parseUE(bitStream);
        // gaps_in_frame_num_value_allowed_flag
        bitStream.getBits(1);

        /*
         * pic_width_in_mbs_minus1 pic_height_in_map_units_minus1 "a.k.a. Width"
         * (a.k.a. height in mbs - 1)
         */
        int picWidthInMbsMinus1 = parseUE(bitStream);
        // The height is counted in map units, which are field-pair rows when frame_mbs_only_flag
        // is 0.
        int picHeightInMapUnitsMinus1 = parseUE(bitStream);


        // frame_mbs_only_flag
        int frameMbsOnlyFlag = bitStream.getBits(1);

        // Example: picWidthInMbsMinus1 119 gives 1920. With frameMbsOnlyFlag 1 and
        // picHeightInMapUnitsMinus1 67, the height is 1088 before cropping.
        int width = (picWidthInMbsMinus1 + 1) * 16;
        int height = (2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16;

        if (frameMbsOnlyFlag == 0) {
            // mb_adaptive_frame_field_flag
            bitStream.getBits(1);
        }
        // direct_8x8_inference_flag
        bitStream.getBits(1);
        // frame_cropping_flag 1 bit
        boolean frameCroppingFlag = bitStream.getBoolean();
        // Crop offsets are given in crop units, not pixels, so they are scaled by cropUnitX and
        // cropUnitY below.
        if (frameCroppingFlag) {
            int frameCropLeftOffset = parseUE(bitStream);
            int frameCropRightOffset = parseUE(bitStream);
            int frameCropTopOffset = parseUE(bitStream);
            int frameCropBottomOffset = parseUE(bitStream);

            int cropUnitX;
            int cropUnitY;

            if (chromaFormatIdc == 0) {
                cropUnitY = 2 - frameMbsOnlyFlag;
                cropUnitX = 1;
            } else {
                cropUnitX = (chromaFormatIdc == 3) ? 1 : 2;
                // For 4:2:0 progressive video cropUnitY is 2, so a bottom offset of 4 takes 1088
                // down to 1080.
                cropUnitY = (2 - frameMbsOnlyFlag) * ((chromaFormatIdc == 1) ? 2 : 1);
            }
            width -= (frameCropLeftOffset + frameCropRightOffset) * cropUnitX;
            height -= (frameCropTopOffset + frameCropBottomOffset) * cropUnitY;
        }

        // Stays 0 when the VUI parameters or their timing info are absent.
        float fps = 0;

        // vui_parameters_present_flag
        if (bitStream.getBoolean()) {
            fps = getFpsFromVuiParameters(bitStream);
        }

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.width = width;
        videoInfo.height = height;
        videoInfo.fps = fps;

        bitStream.recycle();
        return videoInfo;
    }

    /**
     * Reads VUI fields only up to timing_info and returns 0 if that is absent. Later VUI fields
     * are left unread; extractVideoInfo reads nothing after this call.
     */
    private static float getFpsFromVuiParameters(BitStream bitStream) throws BitStreamException {
        float fps = 0;

        // aspect_ratio_info_present_flag
        if (bitStream.getBoolean()) {
            int aspectRatioIdc = bitStream.getBits(8);
            // 255 means an explicit sample aspect ratio follows as two 16-bit values.
            if (aspectRatioIdc == 255) {
                bitStream.getBits(16);
                bitStream.getBits(16);
            }
        }
        // overscan_info_present_flag
        if (bitStream.getBoolean()) {
            bitStream.getBoolean();
        }
        // video_signal_type_present_flag
        if (bitStream.getBoolean()) {
            // These are video_format (3 bits) and video_full_range_flag.
            bitStream.getBits(3);
            bitStream.getBoolean();
            // colour_description_present_flag
            if (bitStream.getBoolean()) {
                // Skip color_primaries, transfer_characteristics,
                // matrix_coefficients
                bitStream.getBits(8);
                bitStream.getBits(8);
                bitStream.getBits(8);
            }
        }
        // chroma_loc_info_present_flag
        if (bitStream.getBoolean()) {
            // These are chroma_sample_loc_type_top_field and chroma_sample_loc_type_bottom_field.
            parseUE(bitStream);
            parseUE(bitStream);
        }

        // timing_info_present_flag
        if (bitStream.getBoolean()) {
            long num_units_in_tick = bitStream.getBits(32);
            // getBits returns an int, so a value with the top bit set widens to a negative long;
            // the mask restores the unsigned 32-bit value.
            num_units_in_tick &= 0x00000000FFFFFFFFL;

            long time_scale = bitStream.getBits(32);
            time_scale &= 0x00000000FFFFFFFFL;

            // fixed_frame_rate_flag
            bitStream.getBoolean();
            // Guards against division by zero. Each frame spans two ticks: time_scale 60000 and
            // num_units_in_tick 1001 give 29.97.
            if (num_units_in_tick > 0) {
                fps = (float) time_scale / (2 * num_units_in_tick);
            }
        }
        return fps;
    }

    /**
     * Consumes a scaling list's delta_scale codes without keeping them. Once nextScale becomes 0,
     * no more bits are read for the rest of the list.
     */
    private static void skipScalingList(BitStream bitStream, int sizeOfScalingList)
            throws BitStreamException {
        int lastScale = 8;
        int nextScale = 8;
        for (byte j = 0; j < sizeOfScalingList; j++) {
            if (nextScale != 0) {
                // delta_scale
                int deltaScale = parseSE(bitStream);
                // Adding 256 keeps the modulo non-negative. For example, lastScale 8 and
                // deltaScale -8 give 0, which ends reading.
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            if (nextScale != 0) {
                lastScale = nextScale;
            }
        }
    }

    /**
     * Maps the unsigned code to a signed value: codes 0, 1, 2, 3, 4 become 0, 1, -1, 2, -2.
     */
    private static int parseSE(BitStream bitStream) throws BitStreamException {
        int ue = parseUE(bitStream);
        int value;
        if ((ue & 1) == 1) {
            value = (ue + 1) / 2;
        } else {
            value = -(ue / 2);
        }
        return value;
    }

    // Exp-Golomb unsigned decoding
    private static int parseUE(BitStream bitStream) throws BitStreamException {
        // Counts the zeros before the first 1 bit, which the loop consumes, then reads that many
        // suffix bits. For bits 00101, two zeros and suffix 01 give 4 - 1 + 1 = 4.
        int leadingZeroBits = 0;
        while (bitStream.getBits(1) == 0) {
            leadingZeroBits++;
        }

        int value = 0;
        // With no leading zeros, the single 1 bit decodes to 0.
        if (leadingZeroBits > 0 && leadingZeroBits <= 32) {
            value = bitStream.getBits(leadingZeroBits);
        }
        return (1 << leadingZeroBits) + value - 1;
    }

    /**
     * True only on releases below API 24 whose codename is not "N".
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean flushOnPauseNeeded() {
        return Build.VERSION.SDK_INT < 24 && !Build.VERSION.CODENAME.equals("N");
    }

    /**
     * Waits up to timeoutMs for the latch to reach zero. After each interrupt it resumes with the
     * time left until a fixed deadline, so an interrupt 300 ms into a 1000 ms wait resumes with
     * about 700 ms. Returns true only if the latch released; an interrupt at or after the deadline
     * returns false.
     */
    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
        long endMs = SystemClock.elapsedRealtime() + timeoutMs;
        long remainingMs = timeoutMs;
        boolean released = false;
        boolean interrupted = false;
        while (true) {
            try {
                released = latch.await(remainingMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                interrupted = true;
                remainingMs = endMs - SystemClock.elapsedRealtime();
                if (remainingMs > 0) {
                    continue;
                }
            }
            // Restore the interrupt status swallowed while waiting
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return released;
        }
    }
}
