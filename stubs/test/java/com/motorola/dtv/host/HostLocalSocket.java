/*
 * STAND-IN (Robolectric host) for android.net.LocalSocket, which fails under Robolectric ("socket
 * not created"). Connecting to a name bound by HostLocalServerSocket in this process gives a pair
 * of in-memory byte pipes. The tuner service (dtv/mod/tuner/service/
 * ModTunerSocket) serves the TS to the player (dtv/player/TunerStreamRunnable) this way.
 */
package com.motorola.dtv.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each connect() crosses two BytePipes, so what one end writes the other end reads, and queues the
 * accepted end on the server for accept(). A read blocks until bytes arrive and gives -1 once the
 * peer's writer closes; a write blocks while its pipe holds the full 1 MiB.
 */
@Implements(LocalSocket.class)
public class HostLocalSocket {
    private InputStream mInput;
    private OutputStream mOutput;
    private BytePipe mIn;
    private BytePipe mOut;
    private boolean mConnected;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (mConnected) {
            throw new IOException("already connected");
        }
        HostLocalServerSocket server = HostLocalServerSocket.BOUND.get(endpoint.getName());
        if (server == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        BytePipe toServer = new BytePipe();
        BytePipe toClient = new BytePipe();
        LocalSocket accepted = new LocalSocket();
        HostLocalSocket acceptedShadow = Shadow.extract(accepted);
        acceptedShadow.attach(toServer, toClient);
        attach(toClient, toServer);
        server.enqueue(accepted);
    }

    private void attach(BytePipe in, BytePipe out) {
        mIn = in;
        mOut = out;
        mInput = in.input;
        mOutput = out.output;
        mConnected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return mConnected;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mInput == null) {
            throw new IOException("socket not connected");
        }
        return mInput;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mOutput == null) {
            throw new IOException("socket not connected");
        }
        return mOutput;
    }

    @Implementation
    protected void close() {
        // Marking the reader closed makes the peer's next write throw, and marking the writer
        // closed lets the peer read what is buffered and then -1; an unconnected socket only
        // clears mConnected.
        if (mIn != null) {
            mIn.closeReader();
            mOut.closeWriter();
        }
        mConnected = false;
    }

    /** One direction of a connection: a bounded in-memory byte queue. */
    static final class BytePipe {
        private static final int CAPACITY = 1 << 20;
        private final byte[] mBuffer = new byte[CAPACITY];
        private int mHead;
        private int mCount;
        private boolean mWriterClosed;
        private boolean mReaderClosed;

        final InputStream input = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return BytePipe.this.read(b, off, len);
            }

            @Override
            public int available() {
                synchronized (BytePipe.this) {
                    return mCount;
                }
            }

            @Override
            public void close() {
                closeReader();
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                BytePipe.this.write(b, off, len);
            }

            @Override
            public void close() {
                closeWriter();
            }
        };

        synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (mCount == 0) {
                if (mWriterClosed) {
                    return -1;
                }
                if (mReaderClosed) {
                    throw new IOException("socket closed");
                }
                waitQuietly();
            }
            int n = Math.min(len, mCount);
            for (int i = 0; i < n; i++) {
                b[off + i] = mBuffer[(mHead + i) % CAPACITY];
            }
            mHead = (mHead + n) % CAPACITY;
            mCount -= n;
            notifyAll();
            return n;
        }

        synchronized void write(byte[] b, int off, int len) throws IOException {
            while (len > 0) {
                if (mWriterClosed || mReaderClosed) {
                    throw new IOException("Broken pipe");
                }
                if (mCount == CAPACITY) {
                    waitQuietly();
                    continue;
                }
                int n = Math.min(len, CAPACITY - mCount);
                for (int i = 0; i < n; i++) {
                    mBuffer[(mHead + mCount + i) % CAPACITY] = b[off + i];
                }
                mCount += n;
                off += n;
                len -= n;
                notifyAll();
            }
        }

        synchronized void closeReader() {
            mReaderClosed = true;
            notifyAll();
        }

        synchronized void closeWriter() {
            mWriterClosed = true;
            notifyAll();
        }

        private void waitQuietly() throws IOException {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException();
            }
        }
    }
}
