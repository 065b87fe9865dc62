package com.motorola.dtv.parsers.bitstream;

import java.nio.charset.StandardCharsets;

/**
 * MSB-first bit reader over a byte buffer. Byte positions (getCurrentByte, copyToBuffer) count
 * from the start of this stream, not of the array it was built from. The stream can grow with
 * append() while sections or PES packets span several TS packets.
 */
public class BitStream {
    private static final byte[] EMPTY = new byte[0];

    private byte[] mBuffer;
    private int mLength;
    private int mBitPosition;

    /**
     * @param data whole array to read
     */
    public BitStream(byte[] data) throws BitStreamException {
        this(data, 0, data == null ? 0 : data.length);
    }

    /**
     * @param data   array holding the stream
     * @param offset first byte of the stream
     * @param length stream length in bytes
     */
    public BitStream(byte[] data, int offset, int length) throws BitStreamException {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new BitStreamException();
        }
        mBuffer = new byte[length];
        System.arraycopy(data, offset, mBuffer, 0, length);
        mLength = length;
    }

    /**
     * Reads a cyclic buffer: byte i of the stream is ring[(offset + i) % ringSize].
     *
     * @param ring     cyclic buffer
     * @param offset   position of the first byte in the ring
     * @param length   stream length in bytes
     * @param ringSize size of the ring
     */
    public BitStream(byte[] ring, int offset, int length, int ringSize) throws BitStreamException {
        if (ring == null || ringSize <= 0 || ringSize > ring.length || offset < 0 || offset >= ringSize
                || length < 0 || length > ringSize) {
            throw new BitStreamException();
        }
        mBuffer = new byte[length];
        int firstPart = Math.min(length, ringSize - offset);
        System.arraycopy(ring, offset, mBuffer, 0, firstPart);
        System.arraycopy(ring, 0, mBuffer, firstPart, length - firstPart);
        mLength = length;
    }

    /**
     * @param nBits 0 to 32 bits; a 32-bit read returns the raw (possibly negative) int
     * @return the bits read, MSB first
     */
    public int getBits(int nBits) throws BitStreamException {
        if (nBits < 0 || nBits > 32 || (long) mBitPosition + nBits > (long) mLength * 8) {
            throw new BitStreamException();
        }
        int value = 0;
        while (nBits > 0) {
            int bitInByte = mBitPosition & 7;
            int take = Math.min(8 - bitInByte, nBits);
            int bits = ((mBuffer[mBitPosition >> 3] & 0xFF) >> (8 - bitInByte - take)) & ((1 << take) - 1);
            value = (value << take) | bits;
            mBitPosition += take;
            nBits -= take;
        }
        return value;
    }

    public boolean getBoolean() throws BitStreamException {
        return getBits(1) == 1;
    }

    /**
     * @return byte index of the cursor from the start of the stream
     */
    public int getCurrentByte() {
        return mBitPosition >> 3;
    }

    /**
     * Reads nBytes bytes as Latin-1 text.
     */
    public String getString(int nBytes) throws BitStreamException {
        if (nBytes < 0) {
            throw new BitStreamException();
        }
        byte[] text = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            text[i] = (byte) getBits(8);
        }
        return new String(text, StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies bytes from stream position srcPos (same coordinates as getCurrentByte) without moving
     * the cursor.
     */
    public void copyToBuffer(int srcPos, byte[] dst, int dstOffset, int length) throws BitStreamException {
        if (dst == null || srcPos < 0 || length < 0 || srcPos + length > mLength
                || dstOffset < 0 || dstOffset + length > dst.length) {
            throw new BitStreamException();
        }
        System.arraycopy(mBuffer, srcPos, dst, dstOffset, length);
    }

    /**
     * @return bytes from the cursor byte to the end of the stream
     */
    public int getRemainingBufferLength() {
        return mLength - getCurrentByte();
    }

    /**
     * @return a copy of the bytes from the cursor byte to the end; the cursor does not move
     */
    public byte[] getRemainingBuffer() {
        byte[] remaining = new byte[getRemainingBufferLength()];
        System.arraycopy(mBuffer, getCurrentByte(), remaining, 0, remaining.length);
        return remaining;
    }

    public void append(byte[] data) throws BitStreamException {
        if (data != null) {
            append(data, 0, data.length);
        }
    }

    public void append(byte[] data, int offset, int length) throws BitStreamException {
        if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
            throw new BitStreamException();
        }
        if (mLength + length > mBuffer.length) {
            byte[] grown = new byte[Math.max(mLength + length, mBuffer.length * 2)];
            System.arraycopy(mBuffer, 0, grown, 0, mLength);
            mBuffer = grown;
        }
        System.arraycopy(data, offset, mBuffer, mLength, length);
        mLength += length;
    }

    /**
     * Moves the cursor nBytes forward.
     */
    protected void skipBytes(int nBytes) throws BitStreamException {
        if (nBytes < 0 || (long) mBitPosition + 8L * nBytes > (long) mLength * 8) {
            throw new BitStreamException();
        }
        mBitPosition += 8 * nBytes;
    }

    /**
     * Releases the buffer; later reads throw BitStreamException.
     */
    public void recycle() {
        mBuffer = EMPTY;
        mLength = 0;
        mBitPosition = 0;
    }
}
