package com.motorola.dtv.isdbt.dsmcc;

import static com.motorola.dtv.isdbt.TsPackets.biopMessage;
import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.dsmcc;
import static com.motorola.dtv.isdbt.TsPackets.int32;
import static com.motorola.dtv.isdbt.TsPackets.ior;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.dtv.isdbt.ParserListener;
import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.isdbt.TsPackets;
import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.player.GingaUpdateListener;
import com.motorola.dtv.player.ParserTaps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An object carousel (DSI, DII, DDB blocks) carried in DSM-CC sections comes out of the TSParser
 * as the files of its service gateway directory.
 */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
    private static final int PID = 0x0200;
    private static final int TRANSACTION_ID = 0x80000002;
    private static final int DOWNLOAD_ID = 0x10;
    private static final int MODULE_ID = 1;
    private static final int BLOCK_SIZE = 100;

    private TSParser mParser;

    @After
    public void tearDown() {
        mParser.destroy();
    }

    @Test
    public void carouselSectionsGiveServiceGatewayFiles() throws Exception {
        mParser = ParserTaps.newParser(new ParserListener() {
            @Override public void notify(PMTData data) { }
            @Override public void notify(SDTData data) { }
            @Override public void notify(NITData data) { }
            @Override public void notify(EITData data) { }
            @Override public void notify(TOTData data) { }
            @Override public void notify(int pid, AITData data) { }
        });
        final CountDownLatch completed = new CountDownLatch(1);
        final String[] rootPath = new String[1];
        final int[] lastPercentage = {-1};
        mParser.addParser(PID, new Carousel(PID, new GingaUpdateListener() {
            @Override
            public void updateDownloadPercentage(int pid, int percentage) {
                lastPercentage[0] = percentage;
            }

            @Override
            public void notifyDownloadCompleted(int pid, String filePath) {
                rootPath[0] = filePath;
                completed.countDown();
            }
        }, 0x40));

        byte[] content = text("<ncl id=\"main\"><body/></ncl> -- carousel file spanning blocks --");
        byte[] gateway = biopMessage(1, "srg", concat(bytes(0, 0, 0), int32(0), bytes(0, 1),
                bytes(1, 10), text("index.ncl"), bytes(0, 4), text("fil"), bytes(0, 1),
                ior("fil", 2, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID), bytes(0, 0)));
        byte[] file = biopMessage(2, "fil", concat(bytes(0, 0, 0), int32(4 + content.length),
                int32(content.length), content));
        byte[] module = concat(gateway, file);
        assertTrue(module.length > 2 * BLOCK_SIZE);

        TsPackets packets = new TsPackets();
        byte[] root = ior("srg", 1, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID);
        byte[] dsi = concat(filled(20, 0xFF), bytes(0, 0), bytes(0, root.length + 4), root, bytes(0, 0, 0, 0));
        packets.addSection(PID, dsmcc(0x3B, 0x1006, TRANSACTION_ID, dsi));
        byte[] dii = concat(int32(DOWNLOAD_ID), bytes(0, BLOCK_SIZE, 0, 0), int32(0), int32(0), bytes(0, 0, 0, 1),
                bytes(0, MODULE_ID), int32(module.length), bytes(0, 14), int32(0), int32(0), int32(0),
                bytes(0, 0), bytes(0, 0));
        // All DIIs of a cycle are collected; the download starts when the first one repeats.
        packets.addSection(PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        packets.addSection(PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        feed(packets);
        // The blocks follow at once: the writer and extractor threads, started on the repeated DII,
        // must not lose the stop that the last block brings before they run.
        packets = new TsPackets().setCounter(PID, 3);
        for (int block = 0; block * BLOCK_SIZE < module.length; block++) {
            byte[] data = Arrays.copyOfRange(module, block * BLOCK_SIZE,
                    Math.min(module.length, (block + 1) * BLOCK_SIZE));
            packets.addSection(PID, dsmcc(0x3C, 0x1003, DOWNLOAD_ID,
                    concat(bytes(0, MODULE_ID, 0, 0xFF, 0, block), data)));
        }
        feed(packets);

        assertTrue("carousel not extracted", completed.await(60, TimeUnit.SECONDS));
        assertEquals(100, lastPercentage[0]);
        assertEquals(new File(CarouselUtils.getAppPath(), PID + "/").getAbsolutePath(), rootPath[0]);
        assertArrayEquals(content, Files.readAllBytes(new File(rootPath[0], "index.ncl").toPath()));
    }

    private void feed(TsPackets packets) {
        byte[] stream = packets.toByteArray();
        mParser.parse(stream, stream.length);
    }

    private static byte[] filled(int length, int value) {
        byte[] out = new byte[length];
        Arrays.fill(out, (byte) value);
        return out;
    }
}
