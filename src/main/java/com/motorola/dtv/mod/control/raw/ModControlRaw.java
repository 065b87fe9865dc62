/*
 * Opens the raw-protocol interface of a mod device as one read/write file descriptor and exchanges
 * command and response bytes with it over two threads. A HandlerThread writes the bytes queued by
 * sendRaw, and a plain thread polls the descriptor together with the read end of a pipe and passes
 * each chunk it reads to onResponseReceived. executeCommand queues a command's bytes and then
 * waits on mWaitObject until the receiving thread, or a send or read error, notifies it or the
 * timeout passes. openRawInterface must succeed before commands get replies. closeRawInterface
 * writes one byte into the pipe to wake and stop the reader, then closes the pipe and the
 * descriptor.
 */
package com.motorola.dtv.mod.control.raw;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.Log;

import com.motorola.dtv.mod.control.commands.ModCommand;
import com.motorola.dtv.mod.util.Logger;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class ModControlRaw {
    private static final String TAG = "ModControlRaw";

    private static final int SEND_RAW_CMD = 1;
    private static final int POLL_TYPE_READ_DATA = 1;
    private static final int POLL_TYPE_EXIT = 2;
    /**
     * Written to the write end of the pipe to stop the reader; the reader consumes one byte and
     * does not compare its value.
     */
    private static final int EXIT_BYTE = 0xFF;
    /**
     * A single read takes at most this many bytes, so a longer reply arrives as several chunks,
     * each delivered on its own.
     */
    private static final int MAX_BYTES = 1024;
    /**
     * Milliseconds that executeCommand passes to Object.wait.
     */
    private static final int MOD_RESPONSE_TIMEOUT = 1000;

    /**
     * Set only after the descriptor opened and both threads were created, and cleared first thing
     * in closeRawInterface.
     */
    private boolean mStarted = false;
    private ModDevice mDevice;
    private ModManager mManager;
    private ParcelFileDescriptor mParcelFD;
    private FileOutputStream mOutputStream;
    private Handler mSendHandler;
    private HandlerThread mSendingThread = null;
    private Thread mReceivingThread = null;
    /**
     * Element 0 is the read end polled by the receiving thread and element 1 the write end; the
     * array is also the lock the reader holds for its whole loop.
     */
    private FileDescriptor[] mPipes;
    private final Object mWaitObject = new Object();
    /**
     * One-slot mailbox: the receiving thread fills it and executeCommand reads and clears it, so a
     * second chunk arriving before that read replaces the first.
     */
    private byte[] mResponse = null;

    void openRawInterface(ModDevice device, ModManager manager) {
        mDevice = device;
        mManager = manager;
        startRawInterface();
    }

    private void startRawInterface() {
        Logger.d(TAG, "Starting MOD RAW Interface");

        // Returning here leaves mStarted false, so isInterfaceReady reports the failure.
        if (mDevice == null || mManager == null) {
            Logger.e(TAG, "Null mod device/manager received");
            return;
        }

        ModInterfaceDelegation mid = null;
        try {
            List<ModInterfaceDelegation> mids = mManager.getModInterfaceDelegationsByProtocol(mDevice,
                            ModProtocol.Protocol.RAW);
            if (mids != null && !mids.isEmpty()) {
                // Only the first delegation for the RAW protocol is opened.
                mid = mids.get(0);
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "MOD remote exception");
        }

        if (mid != null) {
            try {
                mParcelFD = mManager.openModInterface(mid, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (RemoteException e) {
                Logger.e(TAG, "MOD remote exception");
            }
        }

        // Threads are created only when the interface descriptor opened; otherwise the object
        // stays unstarted.
        if (mParcelFD != null) {
            try {
                mPipes = Os.pipe();
            } catch (ErrnoException e) {
                Logger.e(TAG, "Error creating sync pipes");
            }

            createSendingThread();
            createReceivingThread();
            mStarted = true;
        }
    }

    boolean isInterfaceReady() {
        return mStarted;
    }

    private void createSendingThread() {
        if (mSendingThread == null) {
            // The same descriptor is wrapped again for input by the receiving thread.
            FileDescriptor fd = mParcelFD.getFileDescriptor();
            mOutputStream = new FileOutputStream(fd);

            mSendingThread = new HandlerThread("sendingThread");
            mSendingThread.start();
            // The handler is bound to the new thread's looper, so writes run off the caller's
            // thread and in the order they were queued.
            mSendHandler = new SendHandler(mSendingThread.getLooper());
        }
    }

    private class SendHandler extends Handler {
        SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // Messages with any other what value go to the base Handler.
            if (inputMessage.what != SEND_RAW_CMD) {
                super.handleMessage(inputMessage);
                return;
            }

            try {
                if (mOutputStream != null) {
                    mOutputStream.write((byte[]) inputMessage.obj);
                }
            } catch (IOException e) {
                Logger.e(TAG, "IOException while writing to raw file");
                // Wakes a waiting executeCommand early; with mResponse still null it then returns
                // false instead of waiting the full timeout.
                onSendError();
            }
        }
    }

    private boolean sendRaw(byte[] data) {
        if (mSendHandler != null) {
            // Returns true once the message is queued, not once the bytes are written.
            Message m = Message.obtain(mSendHandler, SEND_RAW_CMD);
            m.obj = data;
            mSendHandler.sendMessage(m);
            return true;
        }
        return false;
    }

    private void onSendError() {
        synchronized (mWaitObject) {
            mWaitObject.notify();
        }
    }

    private void createReceivingThread() {
        if (mReceivingThread != null) {
            return;
        }

        mReceivingThread = new Thread() {
            @Override
            public void run() {
                int nBytesRead = 0;
                // Each read fills this buffer; onResponseReceived gets a copy holding only the
                // nBytesRead bytes of that read, so later reads do not touch an earlier response.
                byte[] response = new byte[MAX_BYTES];

                if (mParcelFD == null) {
                    return;
                }

                FileDescriptor descriptor = mParcelFD.getFileDescriptor();
                FileInputStream myFileStream = new FileInputStream(descriptor);

                // The lock is held until the thread ends, so closeRawInterface cannot close the
                // pipe while the reader still uses it.
                synchronized (mPipes) {
                    // The loop ends when read returns -1 at end of stream; an exit result from
                    // blockRead returns directly.
                    while (nBytesRead >= 0) {
                        try {
                            int retVal = blockRead();
                            switch (retVal) {
                                case POLL_TYPE_READ_DATA:
                                    nBytesRead = myFileStream.read(response, 0, MAX_BYTES);
                                    if (nBytesRead > 0) {
                                        onResponseReceived(Arrays.copyOf(response, nBytesRead));
                                    }
                                    break;
                                case POLL_TYPE_EXIT:
                                    mReceivingThread = null;
                                    return;
                            }
                        } catch (IOException e) {
                            Logger.e(TAG, "IOException while reading from raw file");
                            // The loop keeps running after a read error; only the waiting command
                            // is released.
                            onReceiveError();
                        } catch (Exception e) {
                            Logger.e(TAG, "Exception while reading from raw file\n" + Log.getStackTraceString(e));
                        }
                    }
                    mReceivingThread = null;
                }
            }
        };
        mReceivingThread.start();
    }

    private int blockRead() {
        int retVal;
        // Two entries: the interface descriptor and the pipe's read end, so a pipe write can
        // interrupt an otherwise endless poll.
        StructPollfd [] fds = new StructPollfd[2];

        fds[0] = new StructPollfd();
        fds[0].fd = mParcelFD.getFileDescriptor();
        fds[0].events = (short)(OsConstants.POLLIN | OsConstants.POLLHUP);
        fds[1] = new StructPollfd();
        fds[1].fd = mPipes[0];
        fds[1].events = (short)OsConstants.POLLIN;
        try {
            // A timeout of -1 makes poll block until an event arrives.
            retVal = Os.poll(fds, -1);
            if (retVal > 0) {
                //check if mPipe data was written
                if (fds[1].revents == OsConstants.POLLIN) {
                    byte[] eByte = new byte[1];
                    FileInputStream readPipe = new FileInputStream(mPipes[0]);
                    // Consumes the stop byte.
                    readPipe.read(eByte, 0, 1);
                    return POLL_TYPE_EXIT;
                } else if ((fds[0].revents & OsConstants.POLLHUP) != 0) {
                    //remote end hung up: treated as exit
                } else if ((fds[0].revents & OsConstants.POLLIN) != 0) {
                    return POLL_TYPE_READ_DATA;
                } else {
                    Logger.e(TAG, "unexpected events in blockRead" +
                                " rawEvents:" + fds[0].revents + " syncEvents:" + fds[1].revents);
                }
            } else {
                Logger.e(TAG, "Error in blockRead: " + retVal);
            }
        } catch (ErrnoException errno) {
            Logger.e(TAG, "ErrnoException in blockRead: " + errno);
        } catch (IOException ioe) {
            Logger.e(TAG, "IOException in blockRead: " + ioe);
        }
        // Reached on hang-up, unexpected events, a non-positive poll result or an exception; each
        // of these stops the receiving thread.
        return POLL_TYPE_EXIT;
    }

    private void onResponseReceived(byte[] response) {
        synchronized (mWaitObject) {
            mResponse = response;
            mWaitObject.notify();
        }
    }

    private void onReceiveError() {
        synchronized (mWaitObject) {
            mWaitObject.notify();
        }
    }

    void closeRawInterface() {
        Logger.d(TAG, "Closing RAW Interface");
        // Cleared before teardown so isInterfaceReady reports false at once.
        mStarted = false;

        if (mSendingThread != null) {
            // quitSafely lets writes already queued be handled before the looper stops.
            mSendingThread.quitSafely();
            mSendingThread = null;
        }

        if (mReceivingThread != null) {
            // The byte makes poll return POLLIN on the pipe, and blockRead then reports an exit.
            signalReadThreadToExit();
            mReceivingThread = null;
        }

        if(mPipes != null) {
            // Blocks until the reader leaves its loop and releases this lock.
            synchronized(mPipes) {
                try {
                    Os.close(mPipes[0]);
                    Os.close(mPipes[1]);
                } catch (ErrnoException ex) {
                    //do nothing
                }
                mPipes = null;
            }
        }

        if (mParcelFD != null) {
            try {
                // The field is nulled only when close succeeds.
                mParcelFD.close();
                mParcelFD = null;
            } catch (IOException e) {
            }
        }

        mSendingThread = null;
        mReceivingThread = null;
        mManager = null;
        mDevice = null;
    }

    private void signalReadThreadToExit() {
        FileOutputStream writePipe = new FileOutputStream(mPipes[1]);
        try {
            writePipe.write(EXIT_BYTE);
            writePipe.close();
        } catch (IOException e){
            //do nothing
        }
    }

    boolean executeCommand(ModCommand command) {
        if (command == null) {
            return  false;
        }

        Logger.d(TAG, "Executing MOD command (" + command.getClass().getSimpleName() + ")");

        // The result of sendRaw is ignored; with no send handler nothing is written and the wait
        // below times out.
        sendRaw(command.buildCommand());

        Logger.d(TAG, "Command sent, waiting response");

        synchronized (mWaitObject) {
            try {
                // Ends on a notify or after 1000 ms, so a reply arriving 300 ms after sending ends
                // the wait then, while no reply leaves mResponse null and the method returns
                // false.
                mWaitObject.wait(MOD_RESPONSE_TIMEOUT);
            } catch (InterruptedException e) {}
        }

        byte[] response = mResponse;
        if (response != null) {
            boolean ret = command.processResponse(response);
            Logger.d(TAG, "Response received. Success=" + ret);
            // Cleared so the next command does not take this reply as its own.
            mResponse = null;
            return ret;
        }

        Logger.d(TAG, "Error getting response");
        return false;
    }
}
