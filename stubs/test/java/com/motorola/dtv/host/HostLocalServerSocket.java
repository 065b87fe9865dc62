/*
 * STAND-IN (Robolectric host) for android.net.LocalServerSocket, which fails under Robolectric
 * ("socket not created"). A server name is bound in this process only; HostLocalSocket connects
 * to it with a pair of in-memory byte pipes. The tuner service (dtv/mod/tuner/service/
 * ModTunerSocket) serves the TS to the player (dtv/player/TunerStreamRunnable) this way.
 */
package com.motorola.dtv.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(LocalServerSocket.class)
public class HostLocalServerSocket {
    private static final Object CLOSED = new Object();
    /** Server names bound in this process. */
    static final Map<String, HostLocalServerSocket> BOUND = new ConcurrentHashMap<>();

    private final LinkedBlockingQueue<Object> mPending = new LinkedBlockingQueue<>();
    private String mName;
    private volatile boolean mClosed;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        mName = name;
        if (BOUND.putIfAbsent(name, this) != null) {
            throw new IOException("Address already in use: " + name);
        }
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return new LocalSocketAddress(mName);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        if (mClosed) {
            throw new IOException("socket closed");
        }
        Object socket;
        try {
            socket = mPending.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new java.io.InterruptedIOException();
        }
        if (socket == CLOSED) {
            throw new IOException("socket closed");
        }
        return (LocalSocket) socket;
    }

    @Implementation
    protected void close() {
        mClosed = true;
        BOUND.remove(mName, this);
        mPending.offer(CLOSED);
    }

    void enqueue(LocalSocket socket) throws IOException {
        if (mClosed) {
            throw new IOException("Connection refused");
        }
        mPending.offer(socket);
    }

    @Resetter
    public static void reset() {
        BOUND.clear();
    }
}
