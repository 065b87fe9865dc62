/*
 * Serves transport-stream data to one local client at a time over an Android LocalServerSocket.
 * openSocket starts a server thread that accepts connections. The first client gets a
 * communication thread that loops pulling chunks from Bus.Datagram.getTs and writing them out, and
 * clients that connect while one is being served are closed at once. The shared fields
 * mServerThread and mCommThread act as stop signals: closeSocket nulls them, and each thread
 * treats a field that no longer points at itself as an interrupt. Because accept blocks,
 * closeSocket also connects a throwaway client to wake the server thread.
 */
package com.motorola.dtv.mod.tuner.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.api.Bus;
import com.motorola.dtv.mod.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.NoSuchElementException;

class ModTunerSocket {
    private static final String LOG_TAG = ModTunerSocket.class.getSimpleName();

    /**
     * Non-null while a server is running; closeSocket returns false when it is null.
     */
    private Thread mServerThread = null;
    private LocalServerSocket mServerSocket = null;
    /**
     * Thread serving the current client, or null when the server may accept a new client.
     */
    private Thread mCommThread = null;

    // Opens the server socket where TS data will be sent
    public boolean openSocket(String socket) {
        try {
            mServerSocket = new LocalServerSocket(socket);
        } catch (IOException ioe) {
            Logger.e(LOG_TAG, "Exception creating server socket");
            return false;
        }
        ServerThread serverThread = new ServerThread();
        mServerThread = new Thread(serverThread);
        mServerThread.start();
        if (!(mServerThread.isAlive())) {
            Logger.e(LOG_TAG, "Server thread not started");
            mServerThread = null;
            return false;
        }
        return true;
    }

    // Closes the server socket where TS data is sent.
    public boolean closeSocket() {
        // Returns false when no server was started, and ModTunerService then keeps its
        // socket-opened state.
        if (mServerThread == null) {
            return false;
        }
        // An interrupt alone does not end accept, hence the dummy connection; nulling
        // mServerThread makes the server thread's own check fail once accept returns.
        mServerThread.interrupt();
        if (mServerSocket != null) {
            unblockServerSocket();
        }
        mServerThread = null;
        if (mCommThread != null) {
            // Nulling mCommThread makes the client thread's identity check fail, so it stops after
            // its current getTs or write.
            mCommThread.interrupt();
            mCommThread = null;
        }
        return true;
    }

    // Connects to the server socket so a blocked accept() returns
    private void unblockServerSocket() {
        // Connecting and closing at once makes accept return a socket; the server thread sees its
        // stop condition and closes that socket on exit.
        final LocalSocket s = new LocalSocket();
        try {
            s.connect(mServerSocket.getLocalSocketAddress());
            s.close();
        } catch (IOException e) {
            Logger.e(LOG_TAG, "Error while unblocking server socket");
        }
    }

    private class CommunicationThread implements Runnable {
        private OutputStream mOutput;
        private LocalSocket mSocket;
        private Thread mThisThread;

        CommunicationThread(LocalSocket socket) {
            mSocket = socket;
            try {
                mOutput = mSocket.getOutputStream();
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Error getting socket output stream.");
            }
        }

        public void run() {
            Logger.d(LOG_TAG, "Starting communication thread");
            // Fixed 15040-byte buffer reused for every chunk; size[0] receives how many bytes
            // getTs filled.
            final byte[] buffer = new byte[15040];
            final int[] size = new int[1];
            // Captures the Thread object that ServerThread stored before calling start, so later
            // comparisons can detect when it has been cleared or replaced.
            mThisThread = mCommThread;
            while (!isInterrupted()) {
                boolean status = false;
                try {
                    // A false status or an empty chunk just loops again without writing.
                    status = Bus.Datagram.getTs(buffer, size);
                } catch (NoSuchElementException nsee) {
                    Logger.e("Exception found getting TS buffer: " + nsee.getMessage());
                }
                // A write error ends the loop so that a new client can be served.
                if (status && size[0] > 0 && !isInterrupted()) {
                    try {
                        mOutput.write(buffer, 0, size[0]);
                    } catch (IOException ioe) {
                        Logger.e(LOG_TAG, "Error writing buffer to socket: "
                                + ioe.getMessage());
                        break;
                    }
                }
            }
            // Clears the shared field only if it still refers to this thread, so a client thread
            // started by a newer server is not lost. Clearing it lets the server accept the next
            // client.
            if (mCommThread == mThisThread) {
                mCommThread = null;
            }
            try {
                mSocket.close();
            } catch (IOException ioe) {
            }
            Logger.d(LOG_TAG, "Leaving communication thread");
        }

        private boolean isInterrupted() {
            // Stops on a real interrupt, or when closeSocket or this thread's own exit has cleared
            // or replaced mCommThread.
            return Thread.currentThread().isInterrupted() || mCommThread != mThisThread;
        }
    }

    private class ServerThread implements Runnable {

        public void run() {
            Logger.d(LOG_TAG, "Server thread running");
            LocalSocket socket = null;
            // Keeps accepting until stopped; a failed accept is logged and retried.
            while (mServerSocket != null && !isInterrupted()) {
                try {
                    socket = mServerSocket.accept();
                } catch (IOException ioe) {
                    Logger.e(LOG_TAG, "Error accepting socket");
                    socket = null;
                }
                if (socket != null && !isInterrupted()) {
                    // Only one client is streamed at a time, and extra connections are closed
                    // immediately.
                    if (mCommThread == null) {
                        CommunicationThread commThread = new CommunicationThread(socket);
                        mCommThread = new Thread(commThread);
                        mCommThread.start();
                    } else {
                        try {
                            socket.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            }
            // The server thread closes the listening socket itself, after closeSocket has broken
            // the accept.
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                } catch (IOException ioe) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ioe) {
                }
            }
            Logger.d(LOG_TAG, "Leaving server thread");
        }

        private boolean isInterrupted() {
            return Thread.currentThread().isInterrupted() || mServerThread == null;
        }
    }
}
