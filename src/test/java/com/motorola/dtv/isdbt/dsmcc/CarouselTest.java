/*
 * Builds a DSM-CC object carousel byte by byte with TsPackets, feeds it to a TSParser through a
 * Carousel on PID 0x0200, and checks the files it writes. Each test builds its modules and calls
 * extract. extract sends a DSI whose IOR names the service gateway and the DII listing the modules
 * twice in one buffer, then the DDB blocks in a second buffer, and blocks on a latch until
 * notifyDownloadCompleted fires. The listener fields mRootPath and mLastPercentage are set by the
 * carousel callbacks and read by the assertions afterwards. tearDown destroys the parser that
 * extract created.
 */
package com.motorola.dtv.isdbt.dsmcc;

import static com.motorola.dtv.isdbt.TsPackets.biopMessage;
import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.descriptor;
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
    /**
     * The extraction directory is named after this PID in decimal, so 0x0200 gives "512".
     */
    private static final int PID = 0x0200;
    /**
     * dsmcc also writes its low 16 bits, 0x0002, as the section's table_id_extension, and every
     * IOR taps the DIIs of this id.
     */
    private static final int TRANSACTION_ID = 0x80000002;
    /**
     * The same value goes into the DII header, each IOR's object location and the id field of
     * every DDB header.
     */
    private static final int DOWNLOAD_ID = 0x10;
    private static final int MODULE_ID = 1;
    /**
     * Cuts each module into DDBs; it must fit one byte because the DII writes it as bytes(0,
     * BLOCK_SIZE).
     */
    private static final int BLOCK_SIZE = 100;

    private static final byte[] CONTENT =
            text("<ncl id=\"main\"><body/></ncl> -- carousel file spanning blocks --");
    /**
     * File object with key 2: after three zero bytes comes a length counting the 4-byte content
     * length plus the content, then that content length and the content.
     */
    private static final byte[] FILE = biopMessage(2, "fil", concat(bytes(0, 0, 0), int32(4 + CONTENT.length),
            int32(CONTENT.length), CONTENT));

    private TSParser mParser;
    private final CountDownLatch mCompleted = new CountDownLatch(1);
    /**
     * Volatile because the GingaUpdateListener callbacks set these while the test thread reads
     * them after the latch.
     */
    private volatile String mRootPath;
    /**
     * Starts at -1, so "never reported" differs from a reported 0.
     */
    private volatile int mLastPercentage = -1;

    @After
    public void tearDown() {
        // mParser is only assigned in extract, so every test has to call it.
        mParser.destroy();
    }

    @Test
    public void carouselSectionsGiveServiceGatewayFiles() throws Exception {
        byte[] module = concat(gateway(MODULE_ID), FILE);
        // Over two blocks, so the module arrives as at least three DDBs and has to be reassembled.
        assertTrue(module.length > 2 * BLOCK_SIZE);

        extract(bytes(), module);

        assertEquals(100, mLastPercentage);
        // PID + "/" gives "512/"; File drops the trailing slash, so the absolute path matches the
        // reported root.
        assertEquals(new File(CarouselUtils.getAppPath(), PID + "/").getAbsolutePath(), mRootPath);
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(mRootPath, "index.ncl").toPath()));
    }

    /** A binding to an object of another carousel (lite options profile) comes before index.ncl. */
    @Test
    public void serviceLocationBindingLeavesDirectoryWhole() throws Exception {
        byte[] nsap = concat(bytes(0, 0), int32(0x20), bytes(1, 0, 0, 0), bytes(0, 1, 0, 2, 0, 3), int32(-1));
        byte[] name = concat(int32(1), int32(10), text("index.ncl"), bytes(0), int32(4), text("fil"), bytes(0));
        // bytes(20) is the length of nsap (2 + 4 + 4 + 6 + 4 = 20 bytes); the name path to
        // index.ncl of kind fil and a 2-byte object key follow it.
        byte[] data = concat(bytes(20), nsap, name, int32(2), bytes(1, 2));
        byte[] profile = concat(bytes(0, 1), int32(0x49534F46), bytes(data.length), data);
        byte[] liteIor = concat(int32(4), text("dir"), bytes(0), int32(1), int32(0x49534F05),
                int32(profile.length), profile);

        // The extra binding names "other" of kind dir with binding type 2 and liteIor; gateway
        // puts the index.ncl binding after it.
        extract(bytes(), concat(gateway(MODULE_ID, concat(bytes(1, 6), text("other"), bytes(0, 4), text("dir"),
                bytes(0, 2), liteIor, bytes(0, 0))), FILE));

        assertArrayEquals(CONTENT, Files.readAllBytes(new File(mRootPath, "index.ncl").toPath()));
        // A single entry shows that the "other" binding left nothing on disk besides index.ncl.
        assertEquals(1, new File(mRootPath).list().length);
    }

    /** The first module's user info holds two descriptors; the second module holds the file. */
    @Test
    public void moduleUserInfoOfTwoDescriptorsLeavesNextModule() throws Exception {
        // The descriptors add 5 + 6 = 11 bytes to module 1's info length; module 1 holds the
        // gateway, whose index.ncl IOR points at module 2, which holds FILE.
        extract(concat(descriptor(0x02, text("srg")), descriptor(0x07, int32(1))), gateway(MODULE_ID + 1),
                FILE);

        assertArrayEquals(CONTENT, Files.readAllBytes(new File(mRootPath, "index.ncl").toPath()));
    }

    /** A stream event object sits between the service gateway and the file in one module. */
    @Test
    public void streamEventObjectIsSkipped() throws Exception {
        // Key 3 with a body length of 2 and two zero bytes; nothing binds to it, and only the file
        // after it is checked.
        byte[] streamEvent = biopMessage(3, "ste", concat(bytes(0, 0, 0), int32(2), bytes(0, 0)));

        extract(bytes(), concat(gateway(MODULE_ID), streamEvent, FILE));

        assertArrayEquals(CONTENT, Files.readAllBytes(new File(mRootPath, "index.ncl").toPath()));
    }

    /** Service gateway (object key 1): the given bindings, then index.ncl (object key 2 in fileModuleId). */
    private static byte[] gateway(int fileModuleId, byte[]... bindings) {
        // bindings.length + 1 counts the caller's bindings plus the index.ncl binding; each
        // binding ends with bytes(0, 0).
        return biopMessage(1, "srg", concat(bytes(0, 0, 0), int32(0), bytes(0, bindings.length + 1),
                concat(bindings), bytes(1, 10), text("index.ncl"), bytes(0, 4), text("fil"), bytes(0, 1),
                ior("fil", 2, DOWNLOAD_ID, fileModuleId, TRANSACTION_ID), bytes(0, 0)));
    }

    /**
     * Feeds a carousel of the given modules (ids MODULE_ID, MODULE_ID + 1, ...; the first with
     * firstUserInfo in its DII entry, the root object in the first) and waits for its extraction.
     */
    private void extract(byte[] firstUserInfo, byte[]... modules) throws Exception {
        // A new parser per call; the SI callbacks do nothing because only the carousel output is
        // checked.
        mParser = ParserTaps.newParser(new ParserListener() {
            @Override public void notify(PMTData data) { }
            @Override public void notify(SDTData data) { }
            @Override public void notify(NITData data) { }
            @Override public void notify(EITData data) { }
            @Override public void notify(TOTData data) { }
            @Override public void notify(int pid, AITData data) { }
        });
        // 0x40 is the association tag that ior writes into every tap.
        mParser.addParser(PID, new Carousel(PID, new GingaUpdateListener() {
            @Override
            public void updateDownloadPercentage(int pid, int percentage) {
                mLastPercentage = percentage;
            }

            @Override
            public void notifyDownloadCompleted(int pid, String filePath) {
                mRootPath = filePath;
                mCompleted.countDown();
            }
        }, 0x40));

        TsPackets packets = new TsPackets();
        byte[] root = ior("srg", 1, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID);
        // DSI body: a 20-byte server id of 0xFF, an empty compatibility descriptor, then a private
        // data length of root.length + 4 covering the IOR and the four zero bytes after it.
        byte[] dsi = concat(filled(20, 0xFF), bytes(0, 0), bytes(0, root.length + 4), root, bytes(0, 0, 0, 0));
        packets.addSection(PID, dsmcc(0x3B, 0x1006, TRANSACTION_ID, dsi));
        // DII header: download id, 2-byte block size, zero fields, an empty compatibility
        // descriptor and a 2-byte module count.
        byte[] dii = concat(int32(DOWNLOAD_ID), bytes(0, BLOCK_SIZE, 0, 0), int32(0), int32(0),
                bytes(0, 0, 0, modules.length));
        for (int i = 0; i < modules.length; i++) {
            byte[] userInfo = i == 0 ? firstUserInfo : bytes();
            // Each entry: 2-byte id, 4-byte size, version 0, then an info length of 14 + user
            // info, where 14 is the three zero int32 fields plus the tap count and user info
            // length bytes.
            dii = concat(dii, bytes(0, MODULE_ID + i), int32(modules[i].length), bytes(0, 14 + userInfo.length),
                    int32(0), int32(0), int32(0), bytes(0, userInfo.length), userInfo);
        }
        dii = concat(dii, bytes(0, 0));
        // All DIIs of a cycle are collected; the download starts when the first one repeats.
        packets.addSection(PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        packets.addSection(PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        // The DSI section is 113 bytes with its pointer field and each DII is smaller, so this
        // buffer holds three packets with counters 0 to 2; that is why the block buffer below
        // starts at counter 3.
        feed(packets);
        // The blocks follow at once: the writer and extractor threads, started on the repeated DII,
        // must not lose the stop that the last block brings before they run.
        packets = new TsPackets().setCounter(PID, 3);
        for (int i = 0; i < modules.length; i++) {
            // Yields ceil(length / BLOCK_SIZE) blocks; a 230-byte module gives blocks 0, 1 and 2
            // of 100, 100 and 30 bytes.
            for (int block = 0; block * BLOCK_SIZE < modules[i].length; block++) {
                byte[] data = Arrays.copyOfRange(modules[i], block * BLOCK_SIZE,
                        Math.min(modules[i].length, (block + 1) * BLOCK_SIZE));
                // DDB header: module id, version 0, a 0xFF byte and the 2-byte block number, then
                // the block data.
                packets.addSection(PID, dsmcc(0x3C, 0x1003, DOWNLOAD_ID,
                        concat(bytes(0, MODULE_ID + i, 0, 0xFF, 0, block), data)));
            }
        }
        feed(packets);

        // Fails if notifyDownloadCompleted has not fired within 60 seconds.
        assertTrue("carousel not extracted", mCompleted.await(60, TimeUnit.SECONDS));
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
