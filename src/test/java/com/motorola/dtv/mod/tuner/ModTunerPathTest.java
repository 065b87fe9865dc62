/*
 * Checks the tuner path on the simulated mod: a TS file written to a temporary directory is tuned
 * through TunerController, and a PacketTap added to ChannelController must see all of its packets.
 * Responses from the TunerController singleton collect in mResponses, and waitFor pumps ModHost
 * until a given response is present. A second tune, to a channel with no file, must report one
 * error and leave the mod tuner ready. tearDown shuts the mod service down and waits until ModApi
 * is no longer ready before it unregisters the listener and uninstalls the host.
 */
package com.motorola.dtv.mod.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.isdbt.TSPackage;
import com.motorola.dtv.isdbt.si.SITable;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.player.TunerController.TunerResponseListener;
import com.motorola.dtv.player.TunerController.TunerResponseListener.TunerResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TunerController on the simulated mod and file tuner: it binds ModTunerService, which brings the
 * mod up through ModControlService, tunes a UHF channel and serves its TS over the local socket to
 * the player's stream thread and TSParser.
 */
@RunWith(RobolectricTestRunner.class)
public class ModTunerPathTest {
    private static final long TIMEOUT_MS = 60000;
    private static final int PACKET_SIZE = 188;
    private static final int PID = 0x0100;
    /**
     * Eight packets, so both the continuity counters and the payload values run from 0 to 7.
     */
    private static final int PACKETS = 8;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private ModHost mHost;
    /**
     * Keeps every response in order; the second tune checks that exactly one arrived.
     */
    private final List<TunerResponse> mResponses = new CopyOnWriteArrayList<>();
    private final TunerResponseListener mListener =
            (response, transactionId) -> mResponses.add(response);

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mHost = ModHost.install();
        // Registered on the singleton for each test and removed again in tearDown.
        TunerController.getInstance().registerResponseListener(mListener);
    }

    @After
    public void tearDown() {
        TunerController.getInstance().shutdownModService(mApp);
        mHost.pumpUntil(() -> !ModApi.get().isReady(), TIMEOUT_MS);
        TunerController.getInstance().unregisterResponseListener(mListener);
        mHost.uninstall();
    }

    /** Packets of one PID, each payload filled with its index. */
    private static byte[] packets() {
        ByteBuffer ts = ByteBuffer.allocate(PACKETS * PACKET_SIZE);
        for (int i = 0; i < PACKETS; i++) {
            ts.put((byte) TSPackage.SYNC_BYTE);
            // PID 0x0100 gives header bytes 0x01 and 0x00, without the payload unit start flag.
            ts.put((byte) (PID >> 8));
            ts.put((byte) PID);
            // 0x10 means payload only, with no adaptation field; the low nibble is the continuity
            // counter, equal to the packet index.
            ts.put((byte) (0x10 | i));
            for (int j = 4; j < PACKET_SIZE; j++) {
                ts.put((byte) i);
            }
        }
        return ts.array();
    }

    /** Takes the packets of its PID from the parser and keeps their payload index. */
    private static class PacketTap extends SITable {
        /**
         * A set, so a packet delivered twice counts once; the test needs all eight indexes
         * present.
         */
        final Set<Integer> mSeen = ConcurrentHashMap.newKeySet();

        PacketTap() {
            super(PID);
        }

        @Override
        public void addTSPacket(TSPackage packet) {
            byte[] payload = packet.getPayload();
            // Each built payload is its index repeated, so a matching first and last byte is
            // enough to take the index from payload[0].
            if (payload[0] == payload[payload.length - 1]) {
                mSeen.add((int) payload[0]);
            }
        }
    }

    private boolean waitFor(TunerResponse response) {
        return mHost.pumpUntil(() -> mResponses.contains(response), TIMEOUT_MS);
    }

    @Test
    public void tunesAChannelFileIntoTheParserAndGetsNoLockWhereNoFileIs() throws IOException {
        File dir = mFolder.newFolder("ts");
        // Only 20.ts is written, so channel 21 has no file for the second tune.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "20.ts"))) {
            out.write(packets());
        }
        mHost.setTsDir(dir);

        TunerController.getInstance().tuneChannel(mApp, 20);

        assertTrue(waitFor(TunerResponse.TUNER_RESPONSE_TUNE_OK));
        assertTrue(mHost.mod().isAuthenticated());
        assertTrue(ModApi.get().isModTunerReady());
        PacketTap tap = new PacketTap();
        // Added after TUNE_OK; the wait below needs every index from 0 to 7 to come through the
        // parser.
        ChannelController.getInstance().addParser(PID, tap);
        assertTrue(mHost.pumpUntil(() -> tap.mSeen.size() == PACKETS, TIMEOUT_MS));
        Signal signal = TunerController.getInstance().getSignal();
        assertNotNull(signal);
        assertTrue(signal.getSignalQuality(false) > 0);

        mResponses.clear();
        TunerController.getInstance().tuneChannel(mApp, 21);

        assertTrue(waitFor(TunerResponse.TUNER_RESPONSE_ERROR));
        // Exactly one ERROR and no other response for the failed tune, while the mod tuner stays
        // ready.
        assertEquals(1, mResponses.size());
        assertTrue(ModApi.get().isModTunerReady());
    }
}
