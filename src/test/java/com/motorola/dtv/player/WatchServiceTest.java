package com.motorola.dtv.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Watching a service of ts/27.ts: the stream is fed to the parser ChannelController makes for a
 * tune, at the pace a tuner delivers it, and the service is played and decoded the way
 * PlayerController and the player screen do it. The codecs are the host's (Robolectric's
 * MediaCodec shadow), set up here to keep what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {

    /** ts/27.ts: full-seg service 0x0640 (320x180 H.264, 48 kHz AAC) and one-seg 0x0658 (160x96, 24 kHz). */
    static final int FULL_SEG_SERVICE = 0x0640;
    static final int ONE_SEG_SERVICE = 0x0658;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<byte[]> mVideoUnits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mCaptions = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> mTimes = Collections.synchronizedList(new ArrayList<>());
    private volatile MediaFormat mVideoFormat;
    private volatile MediaFormat mAudioFormat;
    private volatile byte[] mSps;
    private volatile byte[] mPps;
    private volatile byte[] mAudioSpecificConfig;
    private volatile int[] mVideoStarted;
    private volatile List<Service> mServices = Collections.emptyList();
    private TsFeeder mFeeder;

    @Before
    public void setUp() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(256 * 1024, 16, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        mVideoUnits.add(unit);
                        out.put((byte) 0);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        mVideoFormat = format;
                        mSps = bytes(format.getByteBuffer("csd-0"));
                        mPps = bytes(format.getByteBuffer("csd-1"));
                    }
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[1024 * 4]); // one AAC frame of 16-bit stereo PCM
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        mAudioFormat = format;
                        mAudioSpecificConfig = bytes(format.getByteBuffer("csd-0"));
                    }
                }));
    }

    @After
    public void tearDown() {
        if (mFeeder != null) {
            mFeeder.interrupt();
        }
        ChannelController.getInstance().stopDecoding();
        ChannelController.getInstance().reset();
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void watchingAServiceDecodesItsVideoAudioAndCaptionsAndReportsEpgAndTime() throws Exception {
        AppData.getInstance().setSupportsHD(true);
        ChannelController channels = ChannelController.getInstance();
        mFeeder = new TsFeeder(channels.getNewParser(false), "/ts/27.ts");
        channels.setServiceListListener(list -> mServices = list);
        channels.addProgramTimeListener(mTimes::add);
        mFeeder.start();

        waitFor(() -> service(FULL_SEG_SERVICE) != null && service(FULL_SEG_SERVICE).getPrimaryVideo() != null);
        channels.playService(service(FULL_SEG_SERVICE), ChannelController.PRIMARY_AUDIO_TAG);
        channels.setCaptionListener(mCaptions::add);
        channels.setOnVideoStatusListener(new OnVideoStatusListener() {
            @Override
            public void onVideoStarted(int width, int height) {
                mVideoStarted = new int[]{width, height};
            }

            @Override
            public void onVideoFrozen() {
            }
        });
        channels.startDecoding(new SurfaceView(mContext));

        waitFor(() -> mVideoStarted != null && mCaptions.stream().anyMatch(c -> c.startsWith(" LEGENDA ")));

        // The video codec is configured from the stream's SPS/PPS, its size read from the SPS.
        assertEquals(320, mVideoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(180, mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(7, mSps[4] & 0x1F);
        assertEquals(8, mPps[4] & 0x1F);
        assertArrayEquals(new int[]{320, 180}, mVideoStarted);
        // Whole access units reach the codec, the first one a key frame carrying the SPS.
        byte[] first = mVideoUnits.get(0);
        assertEquals(9, first[4] & 0x1F);
        assertTrue(Collections.indexOfSubList(asList(first), asList(mSps)) > 0);

        // The audio codec is configured from the AAC configuration of the LATM stream.
        assertEquals(48000, mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(0, mAudioFormat.getInteger(MediaFormat.KEY_IS_ADTS));
        byte[] asc = mAudioSpecificConfig;
        assertEquals(2, (asc[0] & 0xFF) >> 3); // AAC LC
        assertEquals(3, ((asc[0] & 0x07) << 1) | ((asc[1] & 0xFF) >> 7)); // 48 kHz

        // The EPG holds the present event of the service; the TOT time reached the listener.
        waitFor(() -> channels.getEPGEvents() != null && !channels.getEPGEvents().isEmpty());
        assertEquals("Jornal da Tarde", channels.getEPGEvents().get(0).getEventName());
        Calendar tot = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        tot.setTimeInMillis(mTimes.get(mTimes.size() - 1));
        assertEquals(2021, tot.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, tot.get(Calendar.MONTH));
        assertEquals(10, tot.get(Calendar.DAY_OF_MONTH));
    }

    private Service service(int serviceId) {
        for (Service service : mServices) {
            if (service.getServiceID() == serviceId) {
                return service;
            }
        }
        return null;
    }

    /** Lets the main looper and the clock run until the condition holds, for at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }

    private static List<Byte> asList(byte[] array) {
        List<Byte> list = new ArrayList<>();
        for (byte b : array) {
            list.add(b);
        }
        return list;
    }

    /** Plays the tuner's part: hands the file to the parser in whole packets at about its bit rate (4 s). */
    static class TsFeeder extends Thread {
        private final TSParser mParser;
        private final byte[] mStream;

        TsFeeder(TSParser parser, String resource) throws IOException {
            super("TsFeeder");
            mParser = parser;
            try (InputStream in = WatchServiceTest.class.getResourceAsStream(resource)) {
                assertNotNull(resource, in);
                mStream = in.readAllBytes();
            }
        }

        @Override
        public void run() {
            int chunk = 188 * 12;
            try {
                for (int pos = 0; pos < mStream.length; pos += chunk) {
                    byte[] data = Arrays.copyOfRange(mStream, pos, Math.min(mStream.length, pos + chunk));
                    mParser.parse(data, data.length);
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }
    }
}
