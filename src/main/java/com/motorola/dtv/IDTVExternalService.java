/*
 * Carries twelve service calls across processes over Binder. On the client side a Proxy packs each
 * call into a Parcel: the interface token, then the caller's byte-array token, then any arguments.
 * Stub.onTransact on the service side reads them back in the same order, calls the abstract
 * method, and writes a no-exception marker followed by the result. Every call except getToken
 * passes a token as its first argument. asInterface chooses between the local object and a Proxy,
 * and a process-wide default implementation answers Proxy calls whose code the remote side did not
 * handle.
 */
package com.motorola.dtv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder interface of the app's external service (ExternalService), used by client apps through
 * dtvexternal.DTVExt. The Stub receives calls and the Proxy sends them, and both must agree on
 * DESCRIPTOR, the transaction codes and the argument order.
 */
public interface IDTVExternalService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDTVExternalService {
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface on
         * receipt; a mismatch makes the call fail with a SecurityException.
         */
        private static final String DESCRIPTOR = "com.motorola.dtv.IDTVExternalService";

        /**
         * Codes are positional, in the order ExternalService implements the methods, so
         * reordering or inserting one changes the wire protocol for every client app.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_hasModSupport = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isReadyForUse = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getChannelList = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_tune = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getSignalLevel = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_startStreaming = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_stopStreaming = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_stopTuner = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getToken = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_revokeToken = (IBinder.FIRST_CALL_TRANSACTION + 10);
        /**
         * The highest code is FIRST_CALL_TRANSACTION + 11. Any other code, except
         * INTERFACE_TRANSACTION, falls through to Binder's own handling at the end of onTransact.
         */
        static final int TRANSACTION_isOneSegOnly = (IBinder.FIRST_CALL_TRANSACTION + 11);

        /**
         * Attaching this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when the caller is in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.os.IInterface generic 
         * interface.
         */
        public static IDTVExternalService asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before using it.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object itself is returned, and calls skip parceling.
            if (((iin != null) && (iin instanceof IDTVExternalService))) {
                return ((IDTVExternalService) iin);
            }
            // Otherwise the binder belongs to another process, so calls are marshalled through a
            // Proxy. Each asInterface call wraps the binder in a new Proxy.
            return new IDTVExternalService.Stub.Proxy(obj);
        }

        /**
         * On the service side the Stub is its own binder, so the object itself is what gets sent
         * to clients.
         */
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Returns true once a code is handled. An exception thrown by a method (such as the
         * SecurityException of a refused client) is written into the reply by Binder and rethrown
         * on the Proxy side by readException.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Binder uses this code to ask which interface the object implements. It is
                // answered with DESCRIPTOR alone, with no token check and no no-exception marker.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    // enforceInterface must run first: it consumes the header written by
                    // writeInterfaceToken. Only after that can the fields be read, in exactly the
                    // order the Proxy wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns null when the sender wrote a null array, so every
                    // method below can receive a null token.
                    byte[] token = data.createByteArray();
                    // A null binder gives a null callback. A binder from this same process comes
                    // back as the local object, not as a proxy.
                    IDTVExternalCallback callback = IDTVExternalCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(token, callback);
                    // The marker must come before any result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_hasModSupport: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    int result = this.hasModSupport(token);
                    reply.writeNoException();
                    // The int result follows the marker; the Proxy reads it with readInt.
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_isReadyForUse: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    int result = this.isReadyForUse(token);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getChannelList: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    String result = this.getChannelList(token);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_tune: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    // channelNumber and serviceId are read in the order tune's Proxy writes them.
                    // Swapping either side would silently exchange the two values, because both
                    // are plain ints.
                    int channelNumber = data.readInt();
                    int serviceId = data.readInt();
                    int result = this.tune(token, channelNumber, serviceId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case TRANSACTION_getSignalLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    String result = this.getSignalLevel(token);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }

                case TRANSACTION_startStreaming: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    ParcelFileDescriptor pfd;
                    // A leading 0 means a null descriptor.
                    if ((0 != data.readInt())) {
                        // A non-zero flag (the Proxy writes 1) means the descriptor itself follows
                        // in the parcel.
                        pfd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        pfd = null;
                    }
                    boolean result = this.startStreaming(token, pfd);
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }

                case TRANSACTION_stopStreaming: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    this.stopStreaming(token);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_stopTuner: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    this.stopTuner(token);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getToken: {
                    data.enforceInterface(DESCRIPTOR);
                    // No token is read here, because this call's Proxy writes only the interface
                    // header.
                    byte[] result = this.getToken();
                    reply.writeNoException();
                    // A null result is written as a null-array marker, which the Proxy's
                    // createByteArray turns back into null.
                    reply.writeByteArray(result);
                    return true;
                }

                case TRANSACTION_revokeToken: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    this.revokeToken(token);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_isOneSegOnly: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] token = data.createByteArray();
                    boolean result = this.isOneSegOnly(token);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }

                default:
                    // Binder handles its own system codes. For any other code it returns false,
                    // and the Proxy sees that as a false status from transact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side for a binder in another process. Every method is a blocking two-way call,
         * since flags is 0.
         */
        private static class Proxy implements IDTVExternalService {
            /**
             * The remote binder; every Proxy method sends its parcel through its transact.
             */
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
            public void registerCallback(byte[] token, IDTVExternalCallback callback) throws RemoteException {
                // Both parcels come from the Parcel pool and are recycled in finally, even when
                // transact or readException throws or a default implementation answers.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    // A null callback is sent as a null binder, which the Stub turns back into a
                    // null callback.
                    data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    boolean status = mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    // transact returns false when the remote side did not handle the code. Only
                    // then, and only if a default has been set, does the call go to getDefaultImpl
                    // with the same arguments. If no default has been set, execution continues to
                    // readException instead.
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(token, callback);
                        return;
                    }
                    // Even with no result to read, the marker must be consumed, or an exception
                    // thrown by the service would never reach the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int hasModSupport(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // result is assigned only after readException succeeds. The default path returns
                // early, and a thrown exception skips the final return.
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_hasModSupport, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().hasModSupport(token);
                    }
                    reply.readException();
                    // Read after readException because the Stub writes the marker before the int.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int isReadyForUse(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_isReadyForUse, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().isReadyForUse(token);
                    }
                    reply.readException();
                    // The value is passed through from the service unchanged; this layer gives no
                    // meaning to particular numbers.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getChannelList(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_getChannelList, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getChannelList(token);
                    }
                    reply.readException();
                    // readString gives null if the service returned null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int tune(byte[] token, int channelNumber, int serviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    // channelNumber first, then serviceId: the Stub reads them back in this order.
                    data.writeInt(channelNumber);
                    data.writeInt(serviceId);
                    boolean status = mRemote.transact(Stub.TRANSACTION_tune, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().tune(token, channelNumber, serviceId);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getSignalLevel(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_getSignalLevel, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getSignalLevel(token);
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean startStreaming(byte[] token, ParcelFileDescriptor pfd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    // The int flag lets a null descriptor cross the wire: 0 alone, or 1 followed
                    // by the descriptor.
                    if ((pfd != null)) {
                        data.writeInt(1);
                        // Flags 0 means writing does not close the descriptor, so the caller's
                        // copy stays open after the call.
                        pfd.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(Stub.TRANSACTION_startStreaming, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().startStreaming(token, pfd);
                    }
                    reply.readException();
                    // Any non-zero int counts as true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // Returned only on the normal path; the default path has already returned its own
                // answer.
                return result;
            }

            @Override
            public void stopStreaming(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_stopStreaming, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().stopStreaming(token);
                        return;
                    }
                    // Consumes the marker so that a service-side exception is rethrown here.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopTuner(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_stopTuner, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().stopTuner(token);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] getToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface header is sent, since getToken takes no arguments.
                    boolean status = mRemote.transact(Stub.TRANSACTION_getToken, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getToken();
                    }
                    reply.readException();
                    // createByteArray gives null when the service returned null, so callers must
                    // handle a missing token.
                    result = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void revokeToken(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_revokeToken, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().revokeToken(token);
                        return;
                    }
                    // As with the other void calls, the marker still has to be read for exceptions
                    // to surface.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isOneSegOnly(byte[] token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(token);
                    boolean status = mRemote.transact(Stub.TRANSACTION_isOneSegOnly, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().isOneSegOnly(token);
                    }
                    reply.readException();
                    // Any non-zero int counts as true, matching the 1 or 0 the Stub writes.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * One field shared by every Proxy in the process. It is set through setDefaultImpl and
             * is not cleared anywhere in this interface.
             */
            public static IDTVExternalService sDefaultImpl;
        }

        /**
         * Returns true only the first time a non-null impl is given. Later calls, and calls
         * passing null, leave the field unchanged and return false.
         */
        public static boolean setDefaultImpl(IDTVExternalService impl) {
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
         * Read by each Proxy method after a false transact status; it stays null until
         * setDefaultImpl succeeds.
         */
        public static IDTVExternalService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation. asBinder returns null, so it has no binder of its own.
     */
    class Default implements IDTVExternalService {
        /**
         * Each method returns 0, false or null and does nothing else, so a call that falls back to
         * it gets an empty answer instead of an exception.
         */
        @Override
        public void registerCallback(byte[] token, IDTVExternalCallback callback) throws RemoteException {
        }

        @Override
        public int hasModSupport(byte[] token) throws RemoteException {
            return 0;
        }

        @Override
        public int isReadyForUse(byte[] token) throws RemoteException {
            return 0;
        }

        @Override
        public String getChannelList(byte[] token) throws RemoteException {
            return null;
        }

        @Override
        public int tune(byte[] token, int channelNumber, int serviceId) throws RemoteException {
            return 0;
        }

        @Override
        public String getSignalLevel(byte[] token) throws RemoteException {
            return null;
        }

        @Override
        public boolean startStreaming(byte[] token, ParcelFileDescriptor pfd) throws RemoteException {
            return false;
        }

        @Override
        public void stopStreaming(byte[] token) throws RemoteException {
        }

        @Override
        public void stopTuner(byte[] token) throws RemoteException {
        }

        @Override
        public byte[] getToken() throws RemoteException {
            return null;
        }

        @Override
        public void revokeToken(byte[] token) throws RemoteException {
        }

        @Override
        public boolean isOneSegOnly(byte[] token) throws RemoteException {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }

    /**
     * When called through a Proxy, each method can throw RemoteException, for instance when the
     * service's process has died, as well as any exception the service rethrows through
     * readException.
     */
    public void registerCallback(byte[] token, IDTVExternalCallback callback) throws android.os.RemoteException;

    public int hasModSupport(byte[] token) throws android.os.RemoteException;

    public int isReadyForUse(byte[] token) throws android.os.RemoteException;

    public String getChannelList(byte[] token) throws android.os.RemoteException;

    /**
     * Neither side of the wire range-checks channelNumber or serviceId; they reach the
     * implementation as sent.
     */
    public int tune(byte[] token, int channelNumber, int serviceId) throws android.os.RemoteException;

    public String getSignalLevel(byte[] token) throws android.os.RemoteException;

    /**
     * pfd may be null; a presence flag carries that across the wire.
     */
    public boolean startStreaming(byte[] token, ParcelFileDescriptor pfd) throws android.os.RemoteException;

    public void stopStreaming(byte[] token) throws android.os.RemoteException;

    public void stopTuner(byte[] token) throws android.os.RemoteException;

    /**
     * The only method that returns a byte array and takes no token.
     */
    public byte[] getToken() throws android.os.RemoteException;

    public void revokeToken(byte[] token) throws android.os.RemoteException;

    public boolean isOneSegOnly(byte[] token) throws android.os.RemoteException;
}
