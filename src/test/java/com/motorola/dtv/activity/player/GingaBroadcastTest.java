package com.motorola.dtv.activity.player;

import static com.motorola.dtv.isdbt.TsPackets.biopMessage;
import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.descriptor;
import static com.motorola.dtv.isdbt.TsPackets.dsmcc;
import static com.motorola.dtv.isdbt.TsPackets.int32;
import static com.motorola.dtv.isdbt.TsPackets.ior;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.isdbt.TsPackets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The broadcast path from TS packets: the file tuner plays channel 27 of ts/27.ts, whose one-seg
 * PMT now also carries an AIT and an object carousel holding a small NCL application. The player
 * screen tunes the channel, the carousel is downloaded, the invitation shows; tapping it starts
 * the application.
 */
@RunWith(RobolectricTestRunner.class)
public class GingaBroadcastTest {

    private static final int PACKET_SIZE = 188;
    private static final int SERVICE_ID = 0x0658;
    private static final int PMT_PID = 8136;
    private static final int AIT_PID = 0x0901;
    private static final int CAROUSEL_PID = 0x0902;
    private static final int COMPONENT_TAG = 0x40;
    private static final int TRANSACTION_ID = 0x80000002;
    private static final int DOWNLOAD_ID = 0x10;
    private static final int MODULE_ID = 1;

    private static final String NCL = "<ncl id=\"bcast\"><head><regionBase>"
            + "<region id=\"rg\" left=\"5%\" top=\"70%\" width=\"90%\" height=\"20%\"/></regionBase>"
            + "<descriptorBase><descriptor id=\"d\" region=\"rg\"/></descriptorBase></head>"
            + "<body><port id=\"p\" component=\"note\"/>"
            + "<media id=\"note\" src=\"note.txt\" type=\"text/plain\" descriptor=\"d\"/></body></ncl>";
    private static final String NOTE = "from the carousel";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PlayerScreenHost mHost;

    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.close();
        }
    }

    @Test
    public void applicationFromTheCarouselStartsFromTheInvitation() throws Exception {
        File dir = mFolder.newFolder("ts");
        Files.write(new File(dir, "27.ts").toPath(), stream());
        mHost = PlayerScreenHost.watching(dir);
        PlayerActivity activity = mHost.activity();

        View invitation = activity.findViewById(R.id.ginga_invitation_ic);
        assertTrue("invitation", mHost.mod.pumpUntil(() -> invitation.getVisibility() == View.VISIBLE, 60000));
        invitation.performClick();
        View container = activity.findViewById(R.id.ginga_app_container);
        assertTrue("note shown", mHost.mod.pumpUntil(() -> shownText(container), 60000));
    }

    /**
     * ts/27.ts with the AIT and the carousel added to its one-seg PMT, the AIT and carousel
     * sections (DSI, DII twice, DDBs) after its packets.
     */
    private static byte[] stream() throws IOException {
        byte[] aitStream = concat(bytes(0x05, 0xE0 | (AIT_PID >> 8), AIT_PID, 0xF0, 4),
                descriptor(0xFD, bytes(0, 0xA4)));
        byte[] carouselStream = concat(bytes(0x0B, 0xE0 | (CAROUSEL_PID >> 8), CAROUSEL_PID, 0xF0, 7),
                descriptor(0x52, bytes(COMPONENT_TAG)), descriptor(0xFD, bytes(0, 0xA1)));
        // The one-seg PMT of ts/27.ts (PCR and H.264 on 0x181, AAC on 0x183, captions on 0x187), then both.
        byte[] pmt = new TsPackets().addSection(PMT_PID, section(0x02, SERVICE_ID, 0, 0, 0, concat(
                bytes(0xE1, 0x81, 0xF0, 0),
                bytes(0x1B, 0xE1, 0x81, 0xF0, 3), descriptor(0x52, bytes(0x81)),
                bytes(0x11, 0xE1, 0x83, 0xF0, 3), descriptor(0x52, bytes(0x83)),
                bytes(0x06, 0xE1, 0x87, 0xF0, 3), descriptor(0x52, bytes(0x87)),
                aitStream, carouselStream))).toByteArray();
        byte[] channel;
        try (InputStream in = GingaBroadcastTest.class.getResourceAsStream("/ts/27.ts")) {
            channel = in.readAllBytes();
        }
        for (int pos = 0; pos + PACKET_SIZE <= channel.length; pos += PACKET_SIZE) {
            if ((((channel[pos + 1] & 0x1F) << 8) | (channel[pos + 2] & 0xFF)) == PMT_PID) {
                // the packet's header (and continuity counter) stays, its payload is the new PMT
                System.arraycopy(pmt, 4, channel, pos + 4, PACKET_SIZE - 4);
            }
        }
        TsPackets ts = new TsPackets();
        // One NCL application, autostart, in the carousel of COMPONENT_TAG: main.ncl under "/".
        byte[] appDescriptors = concat(descriptor(0x01, concat(text("por"), bytes(5), text("bcast"))),
                descriptor(0x02, bytes(0, 1, 0, 0x7F, COMPONENT_TAG)), descriptor(0x06, new byte[0]),
                descriptor(0x07, concat(bytes(1), text("/"), bytes(0), text("main.ncl"))));
        // Organisation 1, application 1, AUTOSTART, resolution 8 (320x240).
        byte[] application = concat(int32(1), bytes(0, 1, 0x01, 0x80 | (appDescriptors.length >> 8),
                appDescriptors.length), appDescriptors);
        ts.addSection(AIT_PID, section(0x74, 0x0009, 0, 0, 0, concat(bytes(0xF0, 0,
                0xF0 | (application.length >> 8), application.length), application)));

        byte[] gateway = biopMessage(1, "srg", concat(bytes(0, 0, 0), int32(0), bytes(0, 2),
                binding("main.ncl", 2), binding("note.txt", 3)));
        byte[] module = concat(gateway, file(2, text(NCL)), file(3, text(NOTE)));
        byte[] root = ior("srg", 1, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID);
        byte[] dsi = concat(new byte[20], bytes(0, 0), bytes(0, root.length + 4), root, bytes(0, 0, 0, 0));
        ts.addSection(CAROUSEL_PID, dsmcc(0x3B, 0x1006, TRANSACTION_ID, dsi));
        // Each section fits one packet: the file loops without continuing the continuity counters.
        int blockSize = 128;
        byte[] dii = concat(int32(DOWNLOAD_ID), bytes(blockSize >> 8, blockSize, 0, 0), int32(0), int32(0),
                bytes(0, 0, 0, 1), bytes(0, MODULE_ID), int32(module.length), bytes(0, 14), int32(0), int32(0),
                int32(0), bytes(0, 0), bytes(0, 0));
        // The download starts when a DII repeats.
        ts.addSection(CAROUSEL_PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        ts.addSection(CAROUSEL_PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        for (int block = 0; block * blockSize < module.length; block++) {
            byte[] data = Arrays.copyOfRange(module, block * blockSize,
                    Math.min(module.length, (block + 1) * blockSize));
            ts.addSection(CAROUSEL_PID, dsmcc(0x3C, 0x1003, DOWNLOAD_ID,
                    concat(bytes(0, MODULE_ID, 0, 0xFF, 0, block), data)));
        }
        return concat(channel, ts.toByteArray());
    }

    /** A service gateway binding: name, kind "fil", the file object's IOR. */
    private static byte[] binding(String name, int objectKey) {
        return concat(bytes(1, name.length() + 1), text(name), bytes(0, 4), text("fil"), bytes(0, 1),
                ior("fil", objectKey, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID), bytes(0, 0));
    }

    /** A BIOP file object of the module. */
    private static byte[] file(int objectKey, byte[] content) {
        return biopMessage(objectKey, "fil", concat(bytes(0, 0, 0), int32(4 + content.length),
                int32(content.length), content));
    }

    /** Depth first from root: a shown TextView with the note, its parents shown too. */
    private static boolean shownText(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean found = root instanceof TextView && NOTE.equals(((TextView) root).getText().toString().trim());
        for (int i = 0; !found && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = shownText(((ViewGroup) root).getChildAt(i));
        }
        return found;
    }
}
