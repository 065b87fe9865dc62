package com.motorola.dtv.parsers.bitstream;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * BitStream over the contents of a file (a DSM-CC module, at most 1 MiB).
 */
public class FileBitStream extends BitStream {

    public FileBitStream(File file) throws IOException, BitStreamException {
        super(readFile(file));
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Reads up to length bytes from the cursor and advances past them.
     *
     * @return number of bytes read, at least 1 when length > 0
     * @throws BitStreamException when nothing is left to read
     */
    public int getBytes(byte[] dst, int offset, int length) throws BitStreamException {
        int count = Math.min(length, getRemainingBufferLength());
        if (length > 0 && count <= 0) {
            throw new BitStreamException();
        }
        copyToBuffer(getCurrentByte(), dst, offset, count);
        skipBytes(count);
        return count;
    }
}
