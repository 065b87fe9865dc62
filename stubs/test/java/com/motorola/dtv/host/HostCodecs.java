/*
 * STAND-IN (Robolectric host) for a phone's H.264 and AAC decoders: Robolectric has no codec of its own for them
 * (ShadowMediaCodec runs the ones set up with addDecoder). The video decoder takes each access unit and gives out one
 * frame for the surface; the audio decoder gives out one AAC frame (1024 samples) of 16-bit PCM silence per input, in
 * the channel count it was configured with.
 */
package com.motorola.dtv.host;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

public final class HostCodecs {
    private static final int AAC_FRAME_SAMPLES = 1024;

    private HostCodecs() {
    }

    /** Sets up the phone's decoders; ShadowMediaCodec.clearCodecs() takes them away. */
    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(256 * 1024, 16, (in, out) -> {
                    in.position(in.limit());
                    out.put((byte) 0);
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
                    private int mChannels = 2;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[AAC_FRAME_SAMPLES * 2 * mChannels]);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                    }
                }));
    }
}
