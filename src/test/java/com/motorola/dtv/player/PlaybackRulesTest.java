package com.motorola.dtv.player;

import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.descriptor;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static com.motorola.dtv.player.WatchServiceTest.FULL_SEG_SERVICE;
import static com.motorola.dtv.player.WatchServiceTest.ONE_SEG_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.isdbt.TsPackets;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The rules playback rests on: which elementary streams of a service are chosen (by component
 * tag), full-seg and one-seg services side by side, and the parental block.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ChannelController mChannels = ChannelController.getInstance();
    private volatile List<Service> mServices = Collections.emptyList();

    @After
    public void tearDown() {
        mChannels.reset();
    }

    @Test
    public void streamsAreChosenByComponentTag() throws Exception {
        // One service whose PMT lists a secondary video before the primary one, and two audios.
        byte[] pmt = concat(bytes(0xE1, 0x00, 0xF0, 0x00),
                es(0x1B, 0x101, 0x01), es(0x1B, 0x100, 0x00),
                es(0x11, 0x110, 0x10), es(0x11, 0x111, 0x11),
                es(0x06, 0x131, 0x31), es(0x06, 0x130, 0x30));
        byte[] sdtService = concat(bytes(0x06, 0x40, 0xFF, 0x80, 0x0C),
                descriptor(0x48, concat(bytes(0x01, 0x00, 0x07), text("Tags TV"))));
        TsPackets ts = new TsPackets();
        for (int i = 0; i < 2; i++) { // tables repeat, as broadcast
            ts.addSection(0x00, section(0x00, 0x0640, 0, 0, 0, bytes(0x06, 0x40, 0xE1, 0xF0)))
                    .addSection(0x1F0, section(0x02, 0x0640, 0, 0, 0, pmt))
                    .addSection(0x11, section(0x42, 0x0640, 0, 0, 0, concat(bytes(0x06, 0x40, 0xFF), sdtService)));
        }
        byte[] stream = ts.addNull(3).toByteArray();
        TSParser parser = tune(true);
        parser.parse(stream, stream.length);
        waitFor(() -> service(0x0640) != null && service(0x0640).getPrimaryVideo() != null);

        // The requested audio tag wins; the primary video and caption do, whatever their order.
        mChannels.playService(service(0x0640), 0x11);
        assertEquals(0x11, mChannels.getCurrentAudioTag());
        assertTrue(parser.hasParser(0x111) && parser.hasParser(0x100) && parser.hasParser(0x130));
        assertFalse(parser.hasParser(0x110) || parser.hasParser(0x101) || parser.hasParser(0x131));

        // Without a requested tag the primary audio is played, and the other parser goes.
        mChannels.resetCurrentService();
        mChannels.playService(service(0x0640), ChannelController.PRIMARY_AUDIO_TAG);
        assertEquals(0x10, mChannels.getCurrentAudioTag());
        assertTrue(parser.hasParser(0x110));
        assertFalse(parser.hasParser(0x111));
    }

    @Test
    public void fullSegAndOneSegServicesStreamSideBySideAndDecodingSwitchesBetweenThem() throws Exception {
        TsFeeder feeder = new TsFeeder(tune(true), "/ts/27.ts");
        feeder.start();
        try {
            waitFor(() -> service(FULL_SEG_SERVICE) != null && service(ONE_SEG_SERVICE) != null
                    && service(FULL_SEG_SERVICE).getPrimaryVideo() != null
                    && service(ONE_SEG_SERVICE).getPrimaryVideo() != null);
            Service full = service(FULL_SEG_SERVICE);
            Service one = service(ONE_SEG_SERVICE);
            assertFalse(full.isOneSeg());
            assertTrue(one.isOneSeg()); // its PMT is on a one-seg PMT PID
            assertEquals(0x81, one.getPrimaryVideo().getComponentTag());

            // An HD device plays the full-seg service and keeps the one-seg one streaming.
            mChannels.playService(full, ChannelController.PRIMARY_AUDIO_TAG);
            mChannels.playOneSegService(one, ChannelController.PRIMARY_AUDIO_TAG);
            assertTrue(mChannels.isFullSegStreaming() && mChannels.isOneSegStreaming());
            assertFalse(mChannels.isCurrentOneSeg());
            assertEquals(FULL_SEG_SERVICE, mChannels.getCurrentService().getServiceID());

            // Switching moves to one-seg and back; switching to where it already is fails.
            assertTrue(mChannels.switchStream(true));
            assertTrue(mChannels.isCurrentOneSeg());
            assertEquals(ONE_SEG_SERVICE, mChannels.getCurrentService().getServiceID());
            assertFalse(mChannels.switchStream(true));
            assertTrue(mChannels.switchStream(false));
            assertFalse(mChannels.isCurrentOneSeg());
        } finally {
            feeder.interrupt();
        }

        // A device without full-seg support decodes the one-seg stream from the start.
        tune(false);
        assertTrue(mChannels.isCurrentOneSeg());
    }

    @Test
    public void aRatingAtOrAboveTheParentalAgeBlocksTheService() throws Exception {
        // ts/27.ts rates the present event of both services 14.
        DTVPreference.setParentalRating(mContext, true);
        DTVPreference.setAge(mContext, 4); // block from 16
        TsFeeder feeder = new TsFeeder(tune(true), "/ts/27.ts");
        final boolean[] blocked = new boolean[1];
        feeder.start();
        try {
            waitFor(() -> service(FULL_SEG_SERVICE) != null);
            mChannels.playService(service(FULL_SEG_SERVICE), ChannelController.PRIMARY_AUDIO_TAG);
            mChannels.registerParentalListener(new ParentalControlListener() {
                @Override
                public void notifyChannelBlocked() {
                    blocked[0] = true;
                }

                @Override
                public void notifyChannelUnblocked() {
                    blocked[0] = false;
                }
            });
            waitFor(() -> mChannels.getEPGEvents() != null && !mChannels.getEPGEvents().isEmpty());
            assertFalse(blocked[0]);

            DTVPreference.setAge(mContext, 3); // block from 14
            waitFor(() -> blocked[0]);
            mChannels.unblockContentByPassword();
            assertFalse(blocked[0]);
        } finally {
            feeder.interrupt();
        }
    }

    @Test
    public void movingFromABlockedServiceToAnUnratedOneUnblocksIt() throws Exception {
        DTVPreference.setParentalRating(mContext, true);
        DTVPreference.setAge(mContext, 3); // block from 14
        TSParser parser = tune(true);
        byte[] stream = ratedServices(0, 0x04).toByteArray(); // 0x0640 rated 14, 0x0641 unrated
        parser.parse(stream, stream.length);
        waitFor(() -> service(0x0640) != null && service(0x0641) != null
                && service(0x0641).getPrimaryVideo() != null);
        final boolean[] blocked = new boolean[1];
        mChannels.registerParentalListener(parentalListener(blocked));

        mChannels.playService(service(0x0640), ChannelController.PRIMARY_AUDIO_TAG);
        waitFor(() -> blocked[0]);
        // As PlayerController does when the user picks another service of the channel.
        mChannels.resetCurrentService();
        mChannels.playService(service(0x0641), ChannelController.PRIMARY_AUDIO_TAG);
        waitFor(() -> !blocked[0]);
    }

    @Test
    public void aRatingThatDropsAndReturnsBlocksTheServiceAgain() throws Exception {
        DTVPreference.setParentalRating(mContext, true);
        DTVPreference.setAge(mContext, 3); // block from 14
        TSParser parser = tune(true);
        byte[] stream = ratedServices(0, 0x04).toByteArray();
        parser.parse(stream, stream.length);
        waitFor(() -> service(0x0640) != null && service(0x0640).getPrimaryVideo() != null);
        final boolean[] blocked = new boolean[1];
        mChannels.registerParentalListener(parentalListener(blocked));
        mChannels.playService(service(0x0640), ChannelController.PRIMARY_AUDIO_TAG);
        waitFor(() -> blocked[0]);

        // The broadcaster lowers the rating to "no restriction", then raises it back to 14: no
        // password was given, so the service blocks again.
        stream = ratedServices(1, 0x01).toByteArray();
        parser.parse(stream, stream.length);
        waitFor(() -> !blocked[0]);
        stream = ratedServices(2, 0x04).toByteArray();
        parser.parse(stream, stream.length);
        waitFor(() -> blocked[0]);
    }

    /** PAT, PMTs and SDT of services 0x0640 (PMT rated with the given age code) and 0x0641 (unrated). */
    private static TsPackets ratedServices(int pmtVersion, int ageCode) {
        byte[] rated = concat(bytes(0xE1, 0x00, 0xF0, 0x06), descriptor(0x55, concat(text("BRA"), bytes(ageCode))),
                es(0x1B, 0x100, 0x00), es(0x11, 0x110, 0x10));
        byte[] unrated = concat(bytes(0xE2, 0x00, 0xF0, 0x00), es(0x1B, 0x200, 0x00), es(0x11, 0x210, 0x10));
        byte[] sdt = bytes(0x06, 0x40, 0xFF);
        for (int id : new int[]{0x40, 0x41}) {
            sdt = concat(sdt, bytes(0x06, id, 0xFF, 0x80, 0x0C),
                    descriptor(0x48, concat(bytes(0x01, 0x00, 0x07), text("Rated " + (id & 1)))));
        }
        TsPackets ts = new TsPackets();
        for (int i = 0; i < 2; i++) { // tables repeat, as broadcast
            ts.addSection(0x00, section(0x00, 0x0640, 0, 0, 0, bytes(0x06, 0x40, 0xE1, 0xF0, 0x06, 0x41, 0xE1, 0xF1)))
                    .addSection(0x1F0, section(0x02, 0x0640, pmtVersion, 0, 0, rated))
                    .addSection(0x1F1, section(0x02, 0x0641, 0, 0, 0, unrated))
                    .addSection(0x11, section(0x42, 0x0640, 0, 0, 0, sdt));
        }
        return ts.addNull(3);
    }

    private static ParentalControlListener parentalListener(final boolean[] blocked) {
        return new ParentalControlListener() {
            @Override
            public void notifyChannelBlocked() {
                blocked[0] = true;
            }

            @Override
            public void notifyChannelUnblocked() {
                blocked[0] = false;
            }
        };
    }

    /** Makes the parser a tune makes, on a device with or without full-seg support. */
    private TSParser tune(boolean supportsHD) {
        AppData.getInstance().setSupportsHD(supportsHD);
        mServices = Collections.emptyList();
        mChannels.setServiceListListener(list -> mServices = list);
        return mChannels.getNewParser(false);
    }

    private Service service(int serviceId) {
        for (Service service : mServices) {
            if (service.getServiceID() == serviceId) {
                return service;
            }
        }
        return null;
    }

    private static byte[] es(int streamType, int pid, int componentTag) {
        return concat(bytes(streamType, 0xE0 | (pid >> 8), pid & 0xFF, 0xF0, 0x03),
                descriptor(0x52, bytes(componentTag)));
    }

    /** Lets the main looper and the clock run until the condition holds, for at most 60 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }


    /** Plays the tuner's part: hands the file to the parser in whole packets at about its bit rate (4 s). */
    static class TsFeeder extends Thread {
        private final TSParser mParser;
        private final byte[] mStream;

        TsFeeder(TSParser parser, String resource) throws IOException {
            super("TsFeeder");
            mParser = parser;
            try (InputStream in = PlaybackRulesTest.class.getResourceAsStream(resource)) {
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
