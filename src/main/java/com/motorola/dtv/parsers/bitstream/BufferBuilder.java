/*
 * Packs values into bytes one bit at a time. Full bytes go to a byte stream, and up to seven
 * leftover bits wait in a pending byte until getBuffer pads them out.
 */
package com.motorola.dtv.parsers.bitstream;

import java.io.ByteArrayOutputStream;

/**
 * MSB-first bit writer. getBuffer() pads the last byte with zero bits.
 */
public class BufferBuilder {
    /**
     * mPendingByte holds mPendingBits bits (0 to 7 between calls), right-aligned; the oldest bit
     * is the highest.
     */
    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
    private int mPendingByte;
    private int mPendingBits;

    /**
     * Appends the nBits (0 to 32) lowest bits of value, MSB first.
     */
    public void append(int value, int nBits) throws BitStreamException {
        if (nBits < 0 || nBits > 32) {
            throw new BitStreamException();
        }
        for (int i = nBits - 1; i >= 0; i--) {
            // Takes bits of value from bit nBits-1 down to bit 0; the unsigned shift keeps bit 31
            // of a 32-bit value from sign-extending. For value 5 and nBits 3, the bits 1, 0, 1 go
            // in that order.
            mPendingByte = (mPendingByte << 1) | ((value >>> i) & 1);
            mPendingBits++;
            if (mPendingBits == 8) {
                mBytes.write(mPendingByte);
                mPendingByte = 0;
                mPendingBits = 0;
            }
        }
    }

    public void append(boolean bit) throws BitStreamException {
        append(bit ? 1 : 0, 1);
    }

    public byte[] getBuffer() {
        byte[] bytes = mBytes.toByteArray();
        if (mPendingBits == 0) {
            return bytes;
        }
        byte[] buffer = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        // Left-aligns the leftover bits and fills the rest with zeros, so the pending bits 101
        // become 10100000. The pending state is kept, so later appends continue the same byte.
        buffer[bytes.length] = (byte) (mPendingByte << (8 - mPendingBits));
        return buffer;
    }
}
