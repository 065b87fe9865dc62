/*
 * Checks how StreamReceiver turns bytes written into a pipe back into packets handed to a
 * MediaDecodingCallback. Each test builds frames with frame(), joins them with concat() and writes
 * them to the pipe's write end, while the receiver reads the other end on its own thread. The
 * callback queues what it gets, and assertPacket takes packets off with a timeout, so the test
 * waits for the receiver. The streams include a cut mid-header, a payload larger than one read, an
 * empty payload and a frame of an unknown type.
 */
package com.motorola.dtv.dtvexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.ParcelFileDescriptor;

import com.motorola.dtv.dtvexternal.decoder.AudioConfig;
import com.motorola.dtv.dtvexternal.decoder.VideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The client library's reading of the stream the DTV app writes into the pipe: frames of a
 * 13-byte header (type, pts, payload size) and the payload, however the reads cut them.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamReceiverTest {

    /** One packet handed on by the receiver. */
    private static class Packet {
        /**
         * "key" or "video" depending on the keyFrame flag, or "audio".
         */
        final String mKind;
        final byte[] mData;
        final long mPts;

        Packet(String kind, byte[] data, long pts) {
            mKind = kind;
            mData = data;
            mPts = pts;
        }
    }

    /**
     * A blocking queue, because the callback runs on the receiver's thread while assertPacket
     * polls from the test thread.
     */
    private final BlockingQueue<Packet> mPackets = new LinkedBlockingQueue<>();

    private final MediaDecodingCallback mCallback = new MediaDecodingCallback() {
        @Override
        public void onAudioPacketReceived(byte[] audioData, long pts) {
            mPackets.add(new Packet("audio", audioData, pts));
        }

        @Override
        public void onVideoPacketReceived(byte[] videoData, long pts, boolean keyFrame) {
            mPackets.add(new Packet(keyFrame ? "key" : "video", videoData, pts));
        }

        @Override
        public void onAudioConfigAvailable(AudioConfig audioConfig) {
        }

        @Override
        public void onVideoConfigAvailable(VideoConfig videoConfig) {
        }
    };

    /**
     * The layout is one type byte, an eight-byte pts and a four-byte payload length, in
     * ByteBuffer's default big-endian order, then the payload; 1 + 8 + 4 = 13 bytes of header, as
     * allocated through STREAM_HEADER_SIZE.
     */
    private static byte[] frame(byte type, long pts, byte[] payload) {
        return ByteBuffer.allocate(DTVExt.Stream.STREAM_HEADER_SIZE + payload.length)
                .put(type).putLong(pts).putInt(payload.length).put(payload).array();
    }

    /**
     * Byte i is seed + i cut to a byte, so payloads with different seeds differ, and data taken
     * from the wrong offset fails the comparison.
     */
    private static byte[] payload(int size, int seed) {
        byte[] payload = new byte[size];
        for (int i = 0; i < size; i++) {
            payload[i] = (byte) (seed + i);
        }
        return payload;
    }

    private void assertPacket(String kind, long pts, byte[] data) throws InterruptedException {
        // poll returns null after five seconds without a packet, which turns into a failure naming
        // the kind expected.
        Packet packet = mPackets.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + kind + " packet", packet);
        assertEquals(kind, packet.mKind);
        assertEquals(pts, packet.mPts);
        assertArrayEquals(data, packet.mData);
    }

    @Test
    public void framesAreRebuiltWhereverTheReadsCutThem() throws Exception {
        // Index 0 is the read end given to the receiver; index 1 is the write end the test writes
        // to.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        StreamReceiver receiver = new StreamReceiver(pipe[0], mCallback);
        receiver.startReceiver();

        byte[] key = payload(5000, 1);
        byte[] audio = payload(300, 2);
        byte[] empty = new byte[0];
        byte[] video = payload(100 * 1024, 3); // more than one 40 KiB read
        byte[] stream = concat(frame(DTVExt.Stream.STREAM_TYPE_VIDEO_KEY_FRAME, 1000L, key),
                frame(DTVExt.Stream.STREAM_TYPE_AUDIO, 1010L, audio),
                frame(DTVExt.Stream.STREAM_TYPE_AUDIO, 1020L, empty),
                frame(DTVExt.Stream.STREAM_TYPE_VIDEO_NON_KEY_FRAME, 1033L, video));
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
            // The first write ends inside the second frame's header.
            int cut = DTVExt.Stream.STREAM_HEADER_SIZE + key.length + 5;
            out.write(stream, 0, cut);
            out.flush();
            // Gives the receiver time to read the first part on its own before the rest arrives.
            Thread.sleep(100);
            out.write(stream, cut, stream.length - cut);
            out.flush();

            assertPacket("key", 1000L, key);
            assertPacket("audio", 1010L, audio);
            // A zero-length frame still yields an audio packet carrying an empty array.
            assertPacket("audio", 1020L, empty);
            assertPacket("video", 1033L, video);
        } finally {
            // Stopping in finally ends the receiver even when an assertion fails.
            receiver.stopReceiver();
        }
    }

    /** A frame of a type the receiver does not know is passed over, not the rest of the read. */
    @Test
    public void aFrameOfAnotherTypeIsSkippedAndTheFrameAfterItArrives() throws Exception {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        StreamReceiver receiver = new StreamReceiver(pipe[0], mCallback);
        byte[] audio = payload(300, 2);
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
            // Written before the receiver starts, so its first read holds both frames.
            out.write(concat(frame((byte) 0x33, 990L, payload(200, 4)),
                    frame(DTVExt.Stream.STREAM_TYPE_AUDIO, 1010L, audio)));
            out.flush();
            receiver.startReceiver();

            // Only the audio packet is expected, arriving whole with its own pts after the unknown
            // frame.
            assertPacket("audio", 1010L, audio);
        } finally {
            receiver.stopReceiver();
        }
    }

    /**
     * At least one part is needed: the first is copied into an array of the total size, and the
     * rest are appended after it in order.
     */
    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        byte[] all = Arrays.copyOf(parts[0], size);
        int pos = parts[0].length;
        for (int i = 1; i < parts.length; i++) {
            System.arraycopy(parts[i], 0, all, pos, parts[i].length);
            pos += parts[i].length;
        }
        return all;
    }
}
