/*
 * Feeds hand-built transport stream packets carrying a PAT, a PMT and PES packets through a
 * TSParser, and checks what a CapturingStreamController gathers for H.264 video, AAC audio in LATM
 * and ADTS, and caption streams. setUp parses a PMT with four streams and keeps its stream list.
 * Each test then selects one of those streams on a new controller before feeding PES packets on
 * the matching PID. Results are awaited by polling with a 60 second limit, and tearDown destroys
 * the parser. The helpers build LATM and ADTS frames bit by bit with TsPackets.Bits.
 */
package com.motorola.dtv.isdbt;

import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.player.ParserTaps;
import com.motorola.dtv.player.ParserTaps.CapturingStreamController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Elementary streams listed in a PMT are selected on a StreamController the way playback does,
 * and their PES packets come out of the TSParser as codec data, access units, audio frames and
 * caption text.
 */
@RunWith(RobolectricTestRunner.class)
public class TSParserPesTest {
    /**
     * Timestamp written into PES headers in 90 kHz ticks; 90000 ticks is one second, which comes
     * out as PTS_US microseconds.
     */
    private static final long PTS_90KHZ = 90000;       // 1 s
    private static final long PTS_US = 1000000;
    /**
     * AudioSpecificConfig bytes the captured config must equal for the AAC LC, 48 kHz stereo
     * frames built by latmFrame and adtsFrame.
     */
    private static final byte[] AAC_LC_48K_STEREO = {0x11, (byte) 0x90};

    /**
     * Filled by the listener's PMT callback; setUp takes the first one to arrive within five
     * seconds.
     */
    private final LinkedBlockingQueue<PMTData> mPmts = new LinkedBlockingQueue<>();
    private TSParser mParser;
    /**
     * Streams in PMT order: index 0 is H.264 on PID 0x111, 1 is LATM on 0x112, 2 is ADTS on 0x113
     * and 3 is captions on 0x114.
     */
    private List<StreamData> mStreams;
    /**
     * Shared builder that each test adds its PES packets to before a single feed call.
     */
    private final TsPackets mPackets = new TsPackets();

    @Before
    public void setUp() throws Exception {
        mParser = ParserTaps.newParser(new ParserListener() {
            @Override public void notify(PMTData data) { mPmts.add(data); }
            @Override public void notify(SDTData data) { }
            @Override public void notify(NITData data) { }
            @Override public void notify(EITData data) { }
            @Override public void notify(TOTData data) { }
            @Override public void notify(int pid, AITData data) { }
        });
        // Maps program 0x0101 to PMT PID 0x100, the PID the PMT section is added on below.
        byte[] pat = section(0x00, 1, 0, 0, 0, bytes(0x01, 0x01, 0xE1, 0x00));
        // Same PMT as in TSParserTablesTest: PCR PID 0x111, no program descriptors, then the four
        // streams.
        byte[] pmt = section(0x02, 0x0101, 0, 0, 0, concat(bytes(0xE1, 0x11, 0xF0, 0x00),
                TSParserTablesTest.stream(0x1B, 0x111, 0x00),
                TSParserTablesTest.stream(0x11, 0x112, 0x10),
                TSParserTablesTest.stream(0x0F, 0x113, 0x11),
                TSParserTablesTest.stream(0x06, 0x114, 0x30)));
        feed(new TsPackets().addSection(0x00, pat).addSection(0x100, pmt));
        // setUp fails if no PMT arrives within five seconds, so no test runs with a null stream
        // list.
        PMTData pmtData = mPmts.poll(5, TimeUnit.SECONDS);
        assertNotNull("PMT not received", pmtData);
        mStreams = pmtData.getStreams();
    }

    @After
    public void tearDown() {
        mParser.destroy();
    }

    @Test
    public void h264PesGivesSpsPpsAndAccessUnits() throws Exception {
        CapturingStreamController controller = newController();
        // Selects stream 0, the H.264 stream on PID 0x111.
        controller.setVideo(mStreams.get(0));

        byte[] aud = bytes(0, 0, 0, 1, 0x09, 0xF0);
        // The size fields count 16-pixel macroblocks minus one: (19 + 1) × 16 = 320 wide and (14 +
        // 1) × 16 = 240 high.
        byte[] sps = concat(bytes(0, 0, 0, 1, 0x67, 66, 0xC0, 0x1E), new TsPackets.Bits()
                .ue(0).ue(0).ue(2).ue(1).put(0, 1)      // sps id, frame num, POC type 2, 1 ref frame
                .ue(19).ue(14).put(1, 1).put(1, 1)      // 320x240, frame MBs only, direct 8x8
                .put(0, 1).put(0, 1).put(1, 1)          // no cropping, no VUI, stop bit
                .toBytes());
        byte[] pps = bytes(0, 0, 0, 1, 0x68, 0xCE, 0x38, 0x80);
        // NAL header 0x65 marks an IDR slice, which makes its unit a key frame; the 0x41 slice
        // below is not IDR.
        byte[] idr = concat(bytes(0, 0, 0, 1, 0x65), filler(300, 0x88));
        byte[] slice = concat(bytes(0, 0, 0, 1, 0x41), filler(40, 0x9A));
        // Each access unit starts at an access unit delimiter, so the payload splits into
        // firstUnit and aud + slice.
        byte[] firstUnit = concat(aud, sps, pps, idr);
        byte[] pes = TsPackets.pes(0xE0, PTS_90KHZ, concat(firstUnit, aud, slice), false);
        // The PES is complete when the next one starts on its PID.
        mPackets.addPes(0x111, pes).addPes(0x111, pes);
        feed(mPackets);

        waitFor(() -> controller.videoUnits.size() >= 2);
        // The SPS and PPS are captured exactly as sent, start code included.
        assertArrayEquals(sps, controller.sps);
        assertArrayEquals(pps, controller.pps);
        // The first unit is passed on whole, with its parameter sets still inside.
        assertArrayEquals(firstUnit, controller.videoUnits.get(0));
        assertArrayEquals(concat(aud, slice), controller.videoUnits.get(1));
        assertEquals(Arrays.asList(true, false), controller.videoKeyFrames);
        // Units after the first step by the default frame interval (the SPS has no timing).
        assertEquals(Arrays.asList(PTS_US, PTS_US + 33367), controller.videoPts);
    }

    @Test
    public void aacLatmAndAdtsPesGiveConfigAndFrames() throws Exception {
        CapturingStreamController latm = newController();
        // Stream 1 is LATM and stream 2 is ADTS, each on its own controller so their captures stay
        // apart.
        latm.setAudio(mStreams.get(1));
        CapturingStreamController adts = newController();
        adts.setAudio(mStreams.get(2));

        byte[][] payloads = {filler(20, 0x21), filler(30, 0x22), filler(25, 0x23)};
        // Only the first LATM frame carries the StreamMuxConfig; the later ones reuse it.
        byte[] latmFrames = concat(latmFrame(true, payloads[0]), latmFrame(false, payloads[1]),
                latmFrame(false, payloads[2]));
        byte[] adtsFrames = concat(adtsFrame(payloads[0]), adtsFrame(payloads[1]), adtsFrame(payloads[2]));
        // The empty PES packets at two seconds complete the first PES on each PID.
        mPackets.addPes(0x112, TsPackets.pes(0xC0, PTS_90KHZ, latmFrames, true))
                .addPes(0x113, TsPackets.pes(0xC0, PTS_90KHZ, adtsFrames, true))
                .addPes(0x112, TsPackets.pes(0xC0, 2 * PTS_90KHZ, new byte[0], true))
                .addPes(0x113, TsPackets.pes(0xC0, 2 * PTS_90KHZ, new byte[0], true));
        feed(mPackets);

        // A frame goes out once the header after it has arrived: two of the three here.
        waitFor(() -> latm.audioFrames.size() >= 2 && adts.audioFrames.size() >= 2);
        // Both containers must give the same config and timing: 1024 samples at 48 kHz last
        // 21333.3 µs, kept as 21333.
        for (CapturingStreamController controller : new CapturingStreamController[]{latm, adts}) {
            assertArrayEquals(AAC_LC_48K_STEREO, controller.audioConfig.getAudioConfig());
            assertEquals(48000, controller.audioConfig.getSamplingFrequency());
            assertFalse(controller.audioConfig.isSBR());
            // Frames sharing one PES timestamp step by 1024 samples at 48 kHz.
            assertEquals(Arrays.asList(PTS_US, PTS_US + 21333), controller.audioPts);
        }
        // isADTS reports the container of the selected stream.
        assertFalse(latm.isADTS);
        // LATM frames come out as their bare payload, while ADTS frames keep their 7-byte header,
        // as the check below shows.
        assertArrayEquals(payloads[1], latm.audioFrames.get(1));
        assertTrue(adts.isADTS);
        assertArrayEquals(adtsFrame(payloads[1]), adts.audioFrames.get(1));
    }

    @Test
    public void heAacV2LatmGivesTheOutputRateAndItsFrameStep() throws Exception {
        CapturingStreamController latm = newController();
        latm.setAudio(mStreams.get(1));

        // Its AudioSpecificConfig: object type 29, 24 kHz, mono, SBR at 48 kHz, AAC LC, GA flags
        byte[] config = new TsPackets.Bits().put(29, 5).put(6, 4).put(1, 4).put(3, 4).put(2, 5)
                .put(0, 3).toBytes();
        byte[][] payloads = {filler(20, 0x21), filler(30, 0x22), filler(25, 0x23)};
        // Only the first frame carries the HE-AAC v2 config; the plain frames after it reuse that
        // config, so the captured config must still be the one from the first frame.
        byte[] frames = concat(heAacV2LatmFrame(payloads[0]), latmFrame(false, payloads[1]),
                latmFrame(false, payloads[2]));
        mPackets.addPes(0x112, TsPackets.pes(0xC0, PTS_90KHZ, frames, true))
                .addPes(0x112, TsPackets.pes(0xC0, 2 * PTS_90KHZ, new byte[0], true));
        feed(mPackets);

        waitFor(() -> latm.audioFrames.size() >= 2);
        assertArrayEquals(config, latm.audioConfig.getAudioConfig());
        // The rate reported is the SBR output rate of 48 kHz, not the 24 kHz core rate.
        assertEquals(48000, latm.audioConfig.getSamplingFrequency());
        assertTrue(latm.audioConfig.isSBR());
        // 2048 output samples per frame at 48 kHz
        assertEquals(Arrays.asList(PTS_US, PTS_US + 42666), latm.audioPts);
        assertArrayEquals(payloads[1], latm.audioFrames.get(1));
    }

    @Test
    public void captionPesWithTwoDataUnitsGivesBothTexts() throws Exception {
        CapturingStreamController controller = newController();
        // Stream 3 is the caption stream on PID 0x114.
        controller.setCaption(mStreams.get(3));

        byte[] first = TsPackets.text("Ola");
        byte[] second = TsPackets.text("mundo");
        // Two data units back to back; each length fills only the last byte of its unit header, so
        // these builders assume texts under 256 bytes.
        byte[] units = concat(bytes(0x1F, 0x20, 0, 0, first.length), first,
                bytes(0x1F, 0x20, 0, 0, second.length), second);
        byte[] captionData = concat(bytes(0x3F, 0, 0, units.length), units);
        byte[] dataGroup = concat(bytes(0x04, 0, 0, 0, captionData.length), captionData, bytes(0, 0));
        byte[] pesData = concat(bytes(0x80, 0xFF, 0xF0), dataGroup);
        // The same PES is added twice so that the second start on PID 0x114 completes the first.
        mPackets.addPes(0x114, TsPackets.pes(0xBD, PTS_90KHZ, pesData, true))
                .addPes(0x114, TsPackets.pes(0xBD, PTS_90KHZ, pesData, true));
        feed(mPackets);

        waitFor(() -> controller.captions.size() >= 2);
        // Only the first two captions are compared, since the repeated PES may add more.
        assertEquals(Arrays.asList(" Ola ", " mundo "), controller.captions.subList(0, 2));
    }

    @Test
    public void captionPesGivesText() throws Exception {
        CapturingStreamController controller = newController();
        controller.setCaption(mStreams.get(3));

        byte[] text = TsPackets.text("Ola mundo");
        byte[] dataUnit = concat(bytes(0x1F, 0x20, 0, 0, text.length), text);
        byte[] captionData = concat(bytes(0x3F, 0, 0, dataUnit.length), dataUnit);
        byte[] dataGroup = concat(bytes(0x04, 0, 0, 0, captionData.length), captionData, bytes(0, 0));
        byte[] pesData = concat(bytes(0x80, 0xFF, 0xF0), dataGroup);
        mPackets.addPes(0x114, TsPackets.pes(0xBD, PTS_90KHZ, pesData, true))
                .addPes(0x114, TsPackets.pes(0xBD, PTS_90KHZ, pesData, true));
        feed(mPackets);

        waitFor(() -> !controller.captions.isEmpty());
        assertEquals(" Ola mundo ", controller.captions.get(0));
        // the PTS of the PES header (prefix '0010', marker bits set)
        assertEquals(Long.valueOf(PTS_US), controller.captionPts.get(0));
    }

    /** LOAS AudioSyncStream frame; the first carries the StreamMuxConfig (AAC LC, 48 kHz, stereo). */
    private static byte[] latmFrame(boolean withConfig, byte[] payload) {
        // The leading bit is useSameStreamMux: 0 means a StreamMuxConfig follows, and 1 reuses the
        // last one.
        TsPackets.Bits element = new TsPackets.Bits().put(withConfig ? 0 : 1, 1);
        if (withConfig) {
            element.put(0, 1).put(1, 1).put(0, 6).put(0, 4).put(0, 3)   // one program, one layer
                    .put(2, 5).put(3, 4).put(2, 4).put(0, 3)           // AudioSpecificConfig + GA flags
                    .put(0, 3).put(0xFF, 8).put(0, 1).put(0, 1);       // frame length type 0, no other data/CRC
        }
        // With frame length type 0 the payload length is written as one byte here, so payloads
        // must be shorter than 255 bytes.
        element.put(payload.length, 8);
        for (byte b : payload) {
            element.put(b, 8);
        }
        byte[] body = element.toBytes();
        // The body length fills the low 13 bits of the three-byte LOAS header, with its top 5 bits
        // ORed into the second byte; for example, a 22-byte body gives 0x56, 0xE0, 0x16.
        return concat(bytes(0x56, 0xE0 | (body.length >> 8), body.length), body);
    }

    /** LOAS AudioSyncStream frame with a StreamMuxConfig for HE-AAC v2 (24 kHz mono core, SBR to 48 kHz). */
    private static byte[] heAacV2LatmFrame(byte[] payload) {
        // Same layout as latmFrame with a config; only the AudioSpecificConfig differs.
        TsPackets.Bits element = new TsPackets.Bits().put(0, 1)
                .put(0, 1).put(1, 1).put(0, 6).put(0, 4).put(0, 3)          // one program, one layer
                .put(29, 5).put(6, 4).put(1, 4).put(3, 4).put(2, 5).put(0, 3) // AudioSpecificConfig
                .put(0, 3).put(0xFF, 8).put(0, 1).put(0, 1);               // frame length type 0, no other data/CRC
        element.put(payload.length, 8);
        for (byte b : payload) {
            element.put(b, 8);
        }
        byte[] body = element.toBytes();
        return concat(bytes(0x56, 0xE0 | (body.length >> 8), body.length), body);
    }

    /** ADTS frame without CRC: AAC LC, 48 kHz, stereo. */
    private static byte[] adtsFrame(byte[] payload) {
        // The frame length counts the 7-byte header too, so a 30-byte payload gives 37.
        int length = 7 + payload.length;
        // The 13-bit length field must hold the whole frame, which keeps payloads at 8184 bytes or
        // less.
        return concat(new TsPackets.Bits().put(0xFFF, 12).put(0, 1).put(0, 2).put(1, 1)
                .put(1, 2).put(3, 4).put(0, 1).put(2, 3).put(0, 4)
                .put(length, 13).put(0x7FF, 11).put(0, 2).toBytes(), payload);
    }

    private static byte[] filler(int length, int value) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) value);
        return out;
    }

    private static CapturingStreamController newController() {
        // Built on the Robolectric application context; tests make one per selected stream.
        return new CapturingStreamController(RuntimeEnvironment.getApplication());
    }

    private void feed(TsPackets packets) {
        // TSParser only locks on buffers of three packets or more.
        byte[] data = packets.addNull(3).toByteArray();
        // The whole stream goes to the parser in one parse call.
        mParser.parse(data, data.length);
    }

    /**
     * Polls every 20 ms for up to 60 seconds; the final check after the loop is the one that fails
     * with "timed out".
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
