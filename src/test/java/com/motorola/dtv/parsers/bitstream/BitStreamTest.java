package com.motorola.dtv.parsers.bitstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The BitStream rules the section, PES and carousel parsers rest on.
 */
public class BitStreamTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void appendedPayloadsReadAsOneStream() throws Exception {
        // As SITable does: the window after a pointer field, then the next packets' payloads.
        byte[] first = {0x05, (byte) 0xAB, (byte) 0xCD};
        BitStream bs = new BitStream(first, 1, 2);
        bs.append(new byte[]{(byte) 0xEF, 0x12});
        bs.append(new byte[]{0x00, 0x34, 0x56, 0x00}, 1, 2);

        assertEquals(0xA, bs.getBits(4));
        assertEquals(0xBCDE, bs.getBits(16));          // crosses the first join
        assertEquals(2, bs.getCurrentByte());
        assertEquals(4, bs.getRemainingBufferLength());
        byte[] copy = new byte[4];
        bs.copyToBuffer(1, copy, 1, 3);                 // stream coordinates, cursor unchanged
        assertArrayEquals(new byte[]{0, (byte) 0xCD, (byte) 0xEF, 0x12}, copy);
        assertEquals(0xF, bs.getBits(4));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, bs.getRemainingBuffer());
        assertEquals(3, bs.getRemainingBufferLength()); // getRemainingBuffer does not advance
        assertEquals(0x123456, bs.getBits(24));
        assertEquals(0, bs.getRemainingBufferLength());
    }

    @Test
    public void ringStreamWrapsAndFullWordStaysSigned() throws Exception {
        // Ring of 6 inside a larger array; the frame starts at 4 and wraps to the start.
        byte[] ring = {(byte) 0xFF, (byte) 0xFE, 'z', 0x77, (byte) 0x80, 0x00, 0x55};
        BitStream bs = new BitStream(ring, 4, 5, 6);

        assertEquals(0x8000FFFE, bs.getBits(32));      // raw signed int for a 32-bit read
        assertEquals("z", bs.getString(1));
        assertEquals(5, bs.getCurrentByte());
    }

    @Test
    public void readsPastTheEndThrow() throws Exception {
        BitStream bs = new BitStream(new byte[]{0x41, 0x42, 0x43});
        bs.getBits(20);
        expectThrow(() -> bs.getBits(5));
        expectThrow(() -> bs.getString(2));
        expectThrow(() -> bs.copyToBuffer(2, new byte[4], 0, 2));
        assertEquals(0x3, bs.getBits(4));               // failed reads leave the cursor in place
        expectThrow(bs::getBoolean);
        expectThrow(() -> bs.getString(-1));
    }

    @Test
    public void fileStreamGivesChunksUntilEmpty() throws Exception {
        File file = mFolder.newFile("module");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07});
        }
        FileBitStream fbs = new FileBitStream(file);
        byte[] chunk = new byte[4];

        assertEquals(0x01, fbs.getBits(8));
        assertEquals(4, fbs.getBytes(chunk, 0, 4));
        assertArrayEquals(new byte[]{0x02, 0x03, 0x04, 0x05}, chunk);
        assertEquals(2, fbs.getBytes(chunk, 1, 3));     // a short last chunk
        assertEquals(0x06, chunk[1]);
        assertEquals(0, fbs.getRemainingBufferLength());
        expectThrow(() -> fbs.getBytes(chunk, 0, 4));   // no progress possible: throw, not 0
    }

    private interface Read {
        void run() throws BitStreamException;
    }

    private static void expectThrow(Read read) {
        try {
            read.run();
            fail("BitStreamException expected");
        } catch (BitStreamException expected) {
            // expected
        }
    }
}
