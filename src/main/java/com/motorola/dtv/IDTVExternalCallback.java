/*
 * Defines a binder interface through which another process reports tuner results, mod attach and
 * detach, USB tuner conflicts and audio or video codec configuration. Stub receives incoming
 * transactions, checks the interface token, unpacks the arguments and calls the matching abstract
 * method. Proxy wraps a remote IBinder and packs each call into a Parcel with the same transaction
 * code and argument order. asInterface chooses between the local object and a new Proxy. When the
 * remote side does not handle a transaction, Proxy falls back to a process-wide default
 * implementation registered through setDefaultImpl.
 */
package com.motorola.dtv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDTVExternalCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDTVExternalCallback {
        /**
         * Every Proxy call writes this as the interface token, and enforceInterface checks it in
         * onTransact. Both processes must use this exact string, or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.motorola.dtv.IDTVExternalCallback";

        /**
         * The codes are fixed offsets 0 to 9 from FIRST_CALL_TRANSACTION. Caller and receiver must
         * share this numbering, because inserting or reordering a code would send calls to the
         * wrong method.
         */
        static final int TRANSACTION_onTuneSuccess = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onTuneFailed = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onTunerClosed = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onTunerBusy = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onModAttach = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onModDetach = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onEnterModUSBTunerConflict = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onLeaveModUSBTunerConflict = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onAudioConfigAvailable = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onVideoConfigAvailable = (IBinder.FIRST_CALL_TRANSACTION + 9);

        /**
         * attachInterface registers this object under DESCRIPTOR, which lets queryLocalInterface
         * in asInterface return it directly to callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.os.IInterface generic 
         * interface.
         */
        public static IDTVExternalCallback asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface rather than a Proxy wrapping null.
            if ((obj == null)) {
                return null;
            }
            // In the same process, queryLocalInterface returns the Stub itself, so calls reach it
            // directly with no parceling. Across processes it returns null, and a Proxy is built
            // around the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IDTVExternalCallback))) {
                return ((IDTVExternalCallback) iin);
            }
            return new IDTVExternalCallback.Stub.Proxy(obj);
        }

        /**
         * The Stub is its own binder, unlike Proxy, which returns the remote binder it wraps.
         */
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the receiving process. Each case checks the token, reads the arguments in the
         * order Proxy wrote them, calls the implementation and writes a success reply. Returning
         * true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This is the framework's descriptor query. It carries no token, so the reply is
                // just DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onTuneSuccess: {
                    // enforceInterface consumes the token Proxy wrote first, so it must run before
                    // any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    this.onTuneSuccess();
                    // Writes the success header that the caller's readException expects to find.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onTuneFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onTuneFailed();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onTunerClosed: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onTunerClosed();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onTunerBusy: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onTunerBusy();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onModAttach: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onModAttach();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onModDetach: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onModDetach();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onEnterModUSBTunerConflict: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onEnterModUSBTunerConflict();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onLeaveModUSBTunerConflict: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onLeaveModUSBTunerConflict();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onAudioConfigAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    // Values are matched by position only: the first int read is the first one
                    // Proxy wrote (numChannels there), whatever the local name. The implementation
                    // therefore receives the ints in their original order.
                    byte[] bytes = data.createByteArray();
                    int rate = data.readInt();
                    int channel = data.readInt();
                    int bit = data.readInt();
                    this.onAudioConfigAvailable(bytes, rate, channel, bit);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onVideoConfigAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same positional rule: sps, then pps, then the two ints in the order Proxy
                    // wrote them, color before pixelAspectRatio.
                    byte[] sps = data.createByteArray();
                    byte[] pps = data.createByteArray();
                    int width = data.readInt();
                    int height = data.readInt();
                    this.onVideoConfigAvailable(sps, pps, width, height);
                    reply.writeNoException();
                    return true;
                }

                // Binder.onTransact returns false for codes it does not know. That false reaches
                // the caller as the transact status that triggers the default-implementation
                // fallback.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDTVExternalCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onTuneSuccess() throws RemoteException {
                // Parcels come from a pool, so both are returned in the finally block even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call, and the thread waits until the remote
                    // onTransact returns. status is false when the remote side did not handle the
                    // code. In that case a registered default implementation runs locally instead,
                    // and the reply is not read.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onTuneSuccess, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onTuneSuccess();
                        return;
                    }
                    // readException rethrows any exception the remote side wrote into the reply.
                    // After writeNoException it returns normally.
                    reply.readException();
                } finally {
                    // Recycled in reverse order of obtaining, and only after the reply has been
                    // fully read.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTuneFailed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onTuneFailed, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onTuneFailed();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTunerClosed() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onTunerClosed, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onTunerClosed();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTunerBusy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onTunerBusy, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onTunerBusy();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onModAttach() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onModAttach, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onModAttach();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onModDetach() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onModDetach, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onModDetach();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEnterModUSBTunerConflict() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onEnterModUSBTunerConflict, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onEnterModUSBTunerConflict();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLeaveModUSBTunerConflict() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onLeaveModUSBTunerConflict, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onLeaveModUSBTunerConflict();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The header array is written before the three ints, matching the read order in
             * onTransact. writeByteArray accepts null, which createByteArray on the other side
             * reads back as null.
             */
            @Override
            public void onAudioConfigAvailable(byte[] adtsHeader, int numChannels, int sampleRateIndex, int profile)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(adtsHeader);
                    data.writeInt(numChannels);
                    data.writeInt(sampleRateIndex);
                    data.writeInt(profile);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onAudioConfigAvailable, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onAudioConfigAvailable(adtsHeader, numChannels, sampleRateIndex, profile);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two arrays, then two ints. The receiver must read them in this same order.
             */
            @Override
            public void onVideoConfigAvailable(byte[] sps, byte[] pps, int color, int pixelAspectRatio)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(sps);
                    data.writeByteArray(pps);
                    data.writeInt(color);
                    data.writeInt(pixelAspectRatio);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onVideoConfigAvailable, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().onVideoConfigAvailable(sps, pps, color, pixelAspectRatio);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every Proxy in the process. It is set at most once through setDefaultImpl
             * and read through getDefaultImpl.
             */
            public static IDTVExternalCallback sDefaultImpl;
        }

        /**
         * Returns true only for the call that installs impl. A null argument, or any call after
         * one is installed, returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IDTVExternalCallback impl) {
            // Only the first non-null implementation is kept.
            if (Stub.Proxy.sDefaultImpl != null) {
                return false;
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * May return null, and each Proxy method checks for that before falling back.
         */
        public static IDTVExternalCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method is empty, so an instance acts as a no-op implementation, for example as the
     * argument to setDefaultImpl.
     */
    class Default implements IDTVExternalCallback {
        @Override
        public void onTuneSuccess() throws RemoteException {
        }

        @Override
        public void onTuneFailed() throws RemoteException {
        }

        @Override
        public void onTunerClosed() throws RemoteException {
        }

        @Override
        public void onTunerBusy() throws RemoteException {
        }

        @Override
        public void onModAttach() throws RemoteException {
        }

        @Override
        public void onModDetach() throws RemoteException {
        }

        @Override
        public void onEnterModUSBTunerConflict() throws RemoteException {
        }

        @Override
        public void onLeaveModUSBTunerConflict() throws RemoteException {
        }

        @Override
        public void onAudioConfigAvailable(byte[] adtsHeader, int numChannels, int sampleRateIndex, int profile)
                throws RemoteException {
        }

        @Override
        public void onVideoConfigAvailable(byte[] sps, byte[] pps, int color, int pixelAspectRatio)
                throws RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            // No binder stands behind this object, so it only handles calls made in the local
            // process.
            return null;
        }
    }

    /**
     * Through a Proxy, each method below is a blocking binder call that may throw RemoteException
     * when the remote process fails.
     */
    public void onTuneSuccess() throws android.os.RemoteException;

    public void onTuneFailed() throws android.os.RemoteException;

    public void onTunerClosed() throws android.os.RemoteException;

    public void onTunerBusy() throws android.os.RemoteException;

    public void onModAttach() throws android.os.RemoteException;

    public void onModDetach() throws android.os.RemoteException;

    public void onEnterModUSBTunerConflict() throws android.os.RemoteException;

    public void onLeaveModUSBTunerConflict() throws android.os.RemoteException;

    /**
     * Carries a header byte array plus three ints, and Stub delivers them to the implementation in
     * the same positional order.
     */
    public void onAudioConfigAvailable(byte[] adtsHeader, int numChannels, int sampleRateIndex, int profile)
            throws android.os.RemoteException;

    public void onVideoConfigAvailable(byte[] sps, byte[] pps, int color, int pixelAspectRatio)
            throws android.os.RemoteException;
}
