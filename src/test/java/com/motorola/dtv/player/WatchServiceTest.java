/*
 * Watches channel 27 from tune to decode. A simulated mod host's file tuner plays ts/27.ts, copied
 * into a temporary folder, and tuning goes through ChannelController. Decoding starts on a
 * SurfaceView only once onTuneSuccess fires. setUp registers two Robolectric MediaCodec shadow
 * decoders whose callbacks store the configured formats, codec-specific data and input units. The
 * test thread polls these through pumpUntil and checks them. tearDown stops decoding, closes the
 * tuner, shuts down the mod service and waits for it before uninstalling the host and clearing the
 * codecs.
 */
package com.motorola.dtv.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;

import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.util.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Watching a service: channel 27 is tuned through ChannelController, PlayerController and
 * TunerController on the simulated mod, whose file tuner plays ts/27.ts; once the service is
 * tuned, decoding starts on a surface as the player screen does. The codecs are the host's
 * (Robolectric's MediaCodec shadow), set up here to keep what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchServiceTest {

    /** ts/27.ts: full-seg service 0x0640 (320x180 H.264, 48 kHz AAC) and one-seg 0x0658 (160x96, 24 kHz). */
    static final int FULL_SEG_SERVICE = 0x0640;
    /**
     * Package-private so PlaybackRulesTest picks the same two services out of ts/27.ts.
     */
    static final int ONE_SEG_SERVICE = 0x0658;

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Codec and listener callbacks fill these while the test reads them through pumpUntil, so the
     * lists are synchronized and the single values volatile.
     */
    private final List<byte[]> mVideoUnits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mCaptions = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> mTimes = Collections.synchronizedList(new ArrayList<>());
    private volatile MediaFormat mVideoFormat;
    private volatile MediaFormat mAudioFormat;
    private volatile byte[] mSps;
    private volatile byte[] mPps;
    private volatile byte[] mAudioSpecificConfig;
    /**
     * Stays null until onVideoStarted reports the size, which is why its non-null value serves as
     * a wait condition.
     */
    private volatile int[] mVideoStarted;
    private final PlayerStatus mStatus = new PlayerStatus() {
        @Override
        public void onTuneSuccess() {
            // as the player screen does once the service is tuned
            ChannelController channels = ChannelController.getInstance();
            // The caption and program-time listeners are attached here, on the tune-success
            // callback, just before decoding starts on a new surface.
            channels.setCaptionListener(mCaptions::add);
            channels.addProgramTimeListener(mTimes::add);
            channels.startDecoding(new SurfaceView(mContext));
        }

        @Override
        public void onVideoStarted(int width, int height) {
            mVideoStarted = new int[]{width, height};
        }
    };
    private ModHost mHost;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Robolectric's shadow takes the input and output buffer sizes, here 256 KiB in and 16
        // bytes out, and the codec callbacks to run.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(256 * 1024, 16, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Each input buffer is kept whole, so the test can check that complete
                        // access units reach the codec.
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        mVideoUnits.add(unit);
                        out.put((byte) 0);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        mVideoFormat = format;
                        // csd-0 holds the SPS and csd-1 the PPS; bytes() reads each from its start
                        // without moving the format's buffer.
                        mSps = bytes(format.getByteBuffer("csd-0"));
                        mPps = bytes(format.getByteBuffer("csd-1"));
                    }
                }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16 * 1024, 16 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Consumes all input and emits 1024 samples × 2 channels × 2 bytes = 4096
                        // bytes, the PCM size of one AAC frame.
                        in.position(in.limit());
                        out.put(new byte[1024 * 4]); // one AAC frame of 16-bit stereo PCM
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        mAudioFormat = format;
                        // csd-0 of an AAC format is the AudioSpecificConfig, decoded bit by bit in
                        // the assertions below.
                        mAudioSpecificConfig = bytes(format.getByteBuffer("csd-0"));
                    }
                }));
    }

    @After
    public void tearDown() {
        // Decoding stops before the tuner closes and the mod service shuts down; the host is only
        // uninstalled after it reports not ready.
        ChannelController.getInstance().stopDecoding();
        if (mHost != null) {
            ChannelController.getInstance().closeTuner();
            TunerController.getInstance().shutdownModService(mContext);
            // Gives the mod service up to 60 s to stop before its host is removed.
            mHost.pumpUntil(() -> !ModApi.get().isReady(), 60000);
            mHost.uninstall();
        }
        // Clears the shadow decoders so the next test registers its own.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void watchingAServiceDecodesItsVideoAudioAndCaptionsAndReportsEpgAndTime() throws Exception {
        // The simulated mod's file tuner plays ts/27.ts as UHF channel 27.
        mHost = ModHost.install();
        // The host reads its TS files from this directory, and the file name ties it to channel
        // 27.
        File dir = mFolder.newFolder("ts");
        try (InputStream ts = getClass().getResourceAsStream("/ts/27.ts")) {
            Files.copy(ts, new File(dir, "27.ts").toPath());
        }
        mHost.setTsDir(dir);
        // With HD support the full-seg service 0x0640 is the one decoded.
        AppData.getInstance().setSupportsHD(true);
        ChannelController channels = ChannelController.getInstance();
        channels.setPlayerStatusListener(mStatus);

        channels.tuneChannel(new ServiceEntry().setChannelNumber(27).setServiceId(FULL_SEG_SERVICE), false,
                TuneType.TUNE_TYPE_AUTOMATIC, CheckinChannelChange.SELF_TUNE);

        // Pumps the host until video has started and a caption beginning " LEGENDA " arrived,
        // failing after 60 s.
        assertTrue(mHost.pumpUntil(() -> mVideoStarted != null
                && mCaptions.stream().anyMatch(c -> c.startsWith(" LEGENDA ")), 60000));
        assertEquals(PlayerTuneState.PLAYING, channels.getTuneState());
        // The video codec is configured from the stream's SPS/PPS, its size read from the SPS.
        assertEquals(320, mVideoFormat.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(180, mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT));
        // Byte 4 follows the 4-byte start code, and its low 5 bits are the H.264 NAL unit type: 7
        // for SPS, 8 for PPS.
        assertEquals(7, mSps[4] & 0x1F);
        assertEquals(8, mPps[4] & 0x1F);
        assertArrayEquals(new int[]{320, 180}, mVideoStarted);
        // Whole access units reach the codec, the first one a key frame carrying the SPS.
        byte[] first = mVideoUnits.get(0);
        // Type 9 is an access unit delimiter, so the first unit starts at an access unit boundary.
        assertEquals(9, first[4] & 0x1F);
        // An index above 0 means the SPS lies inside the unit after its delimiter, as a key frame
        // carries it.
        assertTrue(Collections.indexOfSubList(asList(first), asList(mSps)) > 0);

        // The audio codec is configured from the AAC configuration of the LATM stream.
        assertEquals(48000, mAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // The audio is LATM, not ADTS, so the format flag is 0.
        assertEquals(0, mAudioFormat.getInteger(MediaFormat.KEY_IS_ADTS));
        byte[] asc = mAudioSpecificConfig;
        // For example, asc[0] = 0x11 gives 0x11 >> 3 = 2, object type AAC LC.
        assertEquals(2, (asc[0] & 0xFF) >> 3); // AAC LC
        // The frequency index spans both bytes: with 0x11 0x90 it is ((0x11 & 7) << 1) | (0x90 >>
        // 7) = 2 | 1 = 3, the index for 48 kHz.
        assertEquals(3, ((asc[0] & 0x07) << 1) | ((asc[1] & 0xFF) >> 7)); // 48 kHz

        // The EPG holds the present event of the service; the TOT time reached the listener.
        assertTrue(mHost.pumpUntil(() -> !channels.getEPGEvents().isEmpty() && year(mTimes) == 2021, 60000));
        assertEquals("Jornal da Tarde", channels.getEPGEvents().get(0).getEventName());
        Calendar tot = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The last reported value is used, the most recent TOT from the stream.
        tot.setTimeInMillis(mTimes.get(mTimes.size() - 1)); // the TOT of the stream, not the clock
        assertEquals(Calendar.MARCH, tot.get(Calendar.MONTH));
        assertEquals(10, tot.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Takes the GMT year of the newest time in the list.
     */
    private static int year(List<Long> times) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(times.get(times.size() - 1));
        return calendar.get(Calendar.YEAR);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // A rewound duplicate reads the buffer from position 0 to its limit, leaving the
        // original's position and limit as they were.
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }

    /**
     * Boxes the bytes so Collections.indexOfSubList can search one array inside another.
     */
    private static List<Byte> asList(byte[] array) {
        List<Byte> list = new ArrayList<>();
        for (byte b : array) {
            list.add(b);
        }
        return list;
    }

    /** Keeps only the callbacks a test needs. */
    abstract static class PlayerStatus implements OnPlayerStatusListener {
        /**
         * Every callback here is empty, so a subclass such as mStatus overrides only the ones it
         * watches.
         */
        @Override
        public void onTuneSuccess() {
        }

        @Override
        public void onTuneFail() {
        }

        @Override
        public void onChannelSwitch(boolean success) {
        }

        @Override
        public void onChannelSwitchFailed() {
        }

        @Override
        public void onTuneFailedNoRawPermission() {
        }

        @Override
        public void onTuneStopped() {
        }

        @Override
        public void onVideoStarted(int width, int height) {
        }

        @Override
        public void onVideoFrozen() {
        }

        @Override
        public void onVideoTimeout() {
        }

        @Override
        public void onTuneExternalRevoked() {
        }
    }
}
