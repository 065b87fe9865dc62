package com.motorola.dtv.isdbt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Test helper: builds MPEG-2 transport stream bytes. Sections get their CRC32, packets get
 * per-PID continuity counters, and the last packet of a PES is filled with adaptation-field
 * stuffing so the PES bytes end exactly at the packet end.
 *
 * <pre>
 * TsPackets ts = new TsPackets();
 * ts.addSection(0x11, TsPackets.section(0x42, tsId, 0, 0, 0, body));
 * ts.addPes(0x111, TsPackets.pes(0xC0, 90000, audio, true));
 * byte[] stream = ts.toByteArray();   // whole 188-byte packets
 * </pre>
 */
public final class TsPackets {
    public static final int PACKET_SIZE = 188;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final int[] mCounters = new int[0x2000];

    /** Splits a section (pointer_field 0) into packets on pid; the last one is padded with 0xFF. */
    public TsPackets addSection(int pid, byte[] section) {
        byte[] payload = concat(new byte[]{0}, section);
        for (int pos = 0; pos < payload.length; pos += 184) {
            byte[] chunk = Arrays.copyOfRange(payload, pos, Math.min(payload.length, pos + 184));
            byte[] packet = header(pid, pos == 0, false);
            Arrays.fill(packet, 4, PACKET_SIZE, (byte) 0xFF);
            System.arraycopy(chunk, 0, packet, 4, chunk.length);
            mOut.write(packet, 0, PACKET_SIZE);
        }
        return this;
    }

    /** Splits a PES into packets on pid; the last one carries adaptation-field stuffing. */
    public TsPackets addPes(int pid, byte[] pes) {
        for (int pos = 0; pos < pes.length; pos += 184) {
            int len = Math.min(184, pes.length - pos);
            byte[] packet = header(pid, pos == 0, len < 184);
            int start = PACKET_SIZE - len;
            if (len < 184) {
                packet[4] = (byte) (start - 5); // adaptation_field_length
                if (start - 5 > 0) {
                    packet[5] = 0; // no adaptation flags
                    Arrays.fill(packet, 6, start, (byte) 0xFF);
                }
            }
            System.arraycopy(pes, pos, packet, start, len);
            mOut.write(packet, 0, PACKET_SIZE);
        }
        return this;
    }

    /** Adds count null packets (PID 0x1FFF); TSParser only locks on buffers of 3 or more packets. */
    public TsPackets addNull(int count) {
        for (int i = 0; i < count; i++) {
            byte[] packet = header(0x1FFF, false, false);
            Arrays.fill(packet, 4, PACKET_SIZE, (byte) 0xFF);
            mOut.write(packet, 0, PACKET_SIZE);
        }
        return this;
    }

    /** Sets the continuity counter the next packet on pid gets (0..15). */
    public TsPackets setCounter(int pid, int counter) {
        mCounters[pid] = counter & 0xF;
        return this;
    }

    public byte[] toByteArray() {
        return mOut.toByteArray();
    }

    private byte[] header(int pid, boolean start, boolean adaptation) {
        byte[] packet = new byte[PACKET_SIZE];
        packet[0] = 0x47;
        packet[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        packet[2] = (byte) pid;
        packet[3] = (byte) ((adaptation ? 0x30 : 0x10) | mCounters[pid]);
        mCounters[pid] = (mCounters[pid] + 1) & 0xF;
        return packet;
    }

    /** Long-form section (section_syntax_indicator 1) with CRC32. */
    public static byte[] section(int tableId, int tableIdExtension, int version, int sectionNumber,
                                 int lastSectionNumber, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] head = bytes(tableId, 0xB0 | (length >> 8), length, tableIdExtension >> 8, tableIdExtension,
                0xC1 | (version << 1), sectionNumber, lastSectionNumber);
        return withCrc(concat(head, body));
    }

    /** Short-form section (section_syntax_indicator 0, e.g. TOT) with CRC32. */
    public static byte[] shortSection(int tableId, byte[] body) {
        int length = body.length + 4;
        return withCrc(concat(bytes(tableId, 0x30 | (length >> 8), length), body));
    }

    public static byte[] descriptor(int tag, byte[] body) {
        return concat(bytes(tag, body.length), body);
    }

    /**
     * PES packet with a PTS (in 90 kHz ticks). bounded=false writes PES_packet_length 0, as video
     * streams do.
     */
    public static byte[] pes(int streamId, long pts, byte[] payload, boolean bounded) {
        byte[] header = bytes(0x80, 0x80, 5,
                (int) (0x21 | ((pts >> 29) & 0x0E)), (int) (pts >> 22), (int) (0x01 | ((pts >> 14) & 0xFE)),
                (int) (pts >> 7), (int) (0x01 | ((pts << 1) & 0xFE)));
        int length = bounded ? header.length + payload.length : 0;
        return concat(bytes(0, 0, 1, streamId, length >> 8, length), header, payload);
    }

    /** MPEG-2 CRC32 (polynomial 0x04C11DB7, initial 0xFFFFFFFF, no final xor). */
    public static int crc32(byte[] data, int offset, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    private static byte[] withCrc(byte[] section) {
        int crc = crc32(section, 0, section.length);
        return concat(section, bytes(crc >>> 24, crc >>> 16, crc >>> 8, crc));
    }

    /** DSM-CC section (DSI, DII, DDB): section header, DSM-CC message header, body. */
    public static byte[] dsmcc(int tableId, int messageId, int transactionId, byte[] body) {
        byte[] header = concat(bytes(0x11, 0x03, messageId >> 8, messageId), int32(transactionId),
                bytes(0xFF, 0, body.length >> 8, body.length));
        return section(tableId, transactionId & 0xFFFF, 0, 0, 0, concat(header, body));
    }

    /** BIOP message header for an object of a carousel module, followed by its body. */
    public static byte[] biopMessage(int objectKey, String kind, byte[] body) {
        byte[] rest = concat(bytes(1, objectKey), int32(4), text(kind), bytes(0), body);
        return concat(text("BIOP"), bytes(1, 0, 0, 0), int32(rest.length), rest);
    }

    /**
     * IOR with a BIOP profile: object location in module moduleId of carousel downloadId, tap
     * (association tag 0x40) to the DIIs of transactionId.
     */
    public static byte[] ior(String kind, int objectKey, int downloadId, int moduleId, int transactionId) {
        byte[] objectLocation = concat(int32(0x49534F50), bytes(10), int32(downloadId), bytes(0, moduleId, 1, 0, 1,
                objectKey));
        byte[] connBinder = concat(int32(0x49534F40), bytes(18, 1), bytes(0, 0, 0, 0x16, 0, 0x40, 10, 0, 1),
                int32(transactionId), int32(-1));
        byte[] profile = concat(bytes(0, 2), objectLocation, connBinder);
        return concat(int32(4), text(kind), bytes(0), int32(1), int32(0x49534F06), int32(profile.length), profile);
    }

    public static byte[] int32(int value) {
        return bytes(value >>> 24, value >>> 16, value >>> 8, value);
    }

    /** Each int becomes one byte (low 8 bits). */
    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Latin-1 text bytes. */
    public static byte[] text(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** MSB-first bit writer for payloads that are not byte aligned (LATM, ADTS, SPS). */
    public static final class Bits {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        public Bits put(long value, int nBits) {
            for (int i = nBits - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | (int) ((value >>> i) & 1);
                if (++mCount == 8) {
                    mBytes.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
            return this;
        }

        /** Unsigned Exp-Golomb code (H.264 ue(v)). */
        public Bits ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            put(0, bits - 1);
            return put(value + 1, bits);
        }

        /** Bytes so far, the last one zero-padded. */
        public byte[] toBytes() {
            byte[] out = mBytes.toByteArray();
            if (mCount == 0) {
                return out;
            }
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = (byte) (mCurrent << (8 - mCount));
            return out;
        }
    }
}
