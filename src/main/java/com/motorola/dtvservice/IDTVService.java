/*
 * Defines a binder contract for a tuner service with eight operations: initialise, tune to a
 * channel, open and close a socket, close the tuner, read RSSI as a double, read a signal string,
 * and query full-seg support. A client calls `Stub.asInterface` on an `IBinder` and gets either
 * the local object or a `Proxy`. The proxy writes the interface token and any argument into a
 * `Parcel` and sends it with a numeric transaction code. The service's `Stub.onTransact` matches
 * that code, runs the local implementation and writes the result back. Codes, argument order and
 * result encoding must match on both sides.
 */
package com.motorola.dtvservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDTVService extends IInterface {

    /**
     * Service-side base class: a concrete service subclasses it and implements the eight methods,
     * and `onTransact` routes incoming transactions to them.
     */
    public static abstract class Stub extends Binder implements IDTVService {
        /**
         * Client-side implementation that turns each interface call into one synchronous binder
         * transaction on `mRemote`, with flags 0.
         */
        private static class Proxy implements IDTVService {
            /**
             * Fallback implementation, used only when `transact` returns false and this field is
             * non-null.
             */
            public static IDTVService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends code 1 with no arguments and decodes the reply int as a boolean, where any
             * nonzero value means true.
             */
            public boolean tunerInit() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    // If the remote side reports the code as unhandled, the call goes to the
                    // registered fallback instead of reading an empty reply.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().tunerInit();
                    }
                    // The service writes an exception header before the result, so this must run
                    // first; it rethrows a remote exception instead of letting it be read as data.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    // Both parcels are recycled in `finally`, so they go back to the pool on a
                    // normal return, a fallback return or an exception.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 2. The channel int is written after the token, matching the order the service
             * reads it; it is not range-checked on either side.
             */
            public boolean tune(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    data.writeInt(channel);
                    if (!this.mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().tune(channel);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 3. The reply string is returned as written by the service, so null passes
             * through unchanged.
             */
            public String openSocket() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    if (!this.mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().openSocket();
                    }
                    reply.readException();
                    String readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void closeSocket() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    // This condition is the inverse of the one used in the value-returning
                    // methods: the reply is read unless the call was unhandled and a fallback
                    // exists.
                    if (this.mRemote.transact(4, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().closeSocket();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 5, no arguments and no result; only a remote exception comes back.
             */
            public void tunerClose() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    if (this.mRemote.transact(5, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().tunerClose();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 6. The value is read with `readDouble`, which matches the service's
             * `writeDouble`.
             */
            public double getSignalRSSI() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    if (!this.mRemote.transact(6, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSignalRSSI();
                    }
                    reply.readException();
                    double readDouble = reply.readDouble();
                    return readDouble;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 7, returning the service's string as-is.
             */
            public String getSignal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    if (!this.mRemote.transact(7, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSignal();
                    }
                    reply.readException();
                    String readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 8, encoded like `tunerInit`, with nonzero meaning supported.
             */
            public boolean isFullSegSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.motorola.dtvservice.IDTVService");
                    if (!this.mRemote.transact(8, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isFullSegSupported();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static com.motorola.dtvservice.IDTVService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * For a null binder this returns null. When the binder lives in the same process,
         * `queryLocalInterface` gives the service object itself and calls skip parceling.
         * Otherwise, for example with a binder from another process, the result is wrapped in a
         * new `Proxy`.
         */
        public static IDTVService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.motorola.dtvservice.IDTVService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IDTVService)) {
                return new Proxy(iBinder);
            }
            return (IDTVService) queryLocalInterface;
        }

        /**
         * Returns true for each code it handles. Each case checks the token, runs the local
         * method, writes the no-exception header and then the result, which is the layout the
         * proxy reads back.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 1598968902 is the binder interface-descriptor query transaction
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // Rejects the call with a `SecurityException` if the token written by the
                        // caller does not match this interface's descriptor.
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        boolean tunerInit = tunerInit();
                        reply.writeNoException();
                        // Booleans travel as 1 or 0 because the proxy decodes them with `readInt`.
                        reply.writeInt(tunerInit ? 1 : 0);
                        return true;
                    case 2:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        // The argument is read here in the same order the proxy wrote it after the
                        // token.
                        boolean tune = tune(data.readInt());
                        reply.writeNoException();
                        reply.writeInt(tune ? 1 : 0);
                        return true;
                    case 3:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        String openSocket = openSocket();
                        reply.writeNoException();
                        reply.writeString(openSocket);
                        return true;
                    case 4:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        // Void operations still write the no-exception header, because the proxy
                        // always calls `readException`.
                        closeSocket();
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        tunerClose();
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        double signalRSSI = getSignalRSSI();
                        reply.writeNoException();
                        reply.writeDouble(signalRSSI);
                        return true;
                    case 7:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        String signal = getSignal();
                        reply.writeNoException();
                        reply.writeString(signal);
                        return true;
                    case 8:
                        data.enforceInterface("com.motorola.dtvservice.IDTVService");
                        boolean isFullSegSupported = isFullSegSupported();
                        reply.writeNoException();
                        reply.writeInt(isFullSegSupported ? 1 : 0);
                        return true;
                    default:
                        // Unknown codes go to `Binder`'s handling, which lets the proxy's
                        // `transact` return false and trigger its fallback path.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers the descriptor query with the same string used as the interface token.
                reply.writeString("com.motorola.dtvservice.IDTVService");
                return true;
            }
        }



    }

    void closeSocket() throws RemoteException;

    String getSignal() throws RemoteException;

    double getSignalRSSI() throws RemoteException;

    boolean isFullSegSupported() throws RemoteException;

    String openSocket() throws RemoteException;

    /**
     * The channel is an opaque int here; this interface does not define its meaning or valid
     * range.
     */
    boolean tune(int channel) throws RemoteException;

    void tunerClose() throws RemoteException;

    boolean tunerInit() throws RemoteException;
}
