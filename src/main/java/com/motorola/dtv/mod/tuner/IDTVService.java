/*
 * A method call travels as a numbered transaction. The proxy's call writes the interface token and
 * an optional int, transacts, and checks the reply for an exception. onTransact checks the token,
 * dispatches on the code to the implementation, and writes the no-exception marker and then the
 * result. asInterface picks between the local object and a Proxy. A reply parcel is recycled by
 * the proxy method that reads it.
 */
package com.motorola.dtv.mod.tuner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of ModTunerService: the eight tuner calls of com.motorola.dtvservice.IDTVService
 * plus modInit and shutdownModService. The Stub receives calls and the Proxy sends them, and both
 * must agree on DESCRIPTOR, the transaction codes and the argument order.
 */
public interface IDTVService extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IDTVService {
        private static final String DESCRIPTOR = "com.motorola.dtv.mod.tuner.IDTVService";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION, which is 1, so modInit is 1,
         * tune is 4 and isFullSegSupported is 10. The range check in onTransact depends on that
         * order, so a new call needs the next code and a wider range check.
         */
        static final int TRANSACTION_modInit = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_shutdownModService = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_tunerInit = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_tune = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_openSocket = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_closeSocket = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_tunerClose = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getSignalRSSI = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getSignal = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_isFullSegSupported = (IBinder.FIRST_CALL_TRANSACTION + 9);

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when client and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the service object itself is returned and calls skip parceling; any
         * other binder is wrapped in a Proxy.
         */
        public static IDTVService asInterface(IBinder obj) {
            // A null binder, as from a service that is not connected, gives null rather than a
            // Proxy.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only for a binder in this process that was
            // attached with the same descriptor, and null for a remote one.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDTVService) {
                return (IDTVService) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface query is answered before the range check because its code lies outside
            // the call range.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 10 go to Binder's own handling, which covers system transactions
            // such as ping or dump.
            if (code < TRANSACTION_modInit || code > TRANSACTION_isFullSegSupported) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface matches the token that the proxy's call wrote first, and rejects a
            // parcel carrying another descriptor before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_modInit: {
                    int result = this.modInit();
                    // The no-exception marker comes before the result because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_shutdownModService:
                    this.shutdownModService();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_tunerInit: {
                    boolean result = this.tunerInit();
                    reply.writeNoException();
                    // A boolean crosses as an int, 1 or 0, and the proxy reads any nonzero value
                    // as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_tune: {
                    // The channel is the only argument any call carries, and it is read in the
                    // position where the proxy's call wrote it, right after the token.
                    boolean result = this.tune(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_openSocket: {
                    String result = this.openSocket();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_closeSocket:
                    this.closeSocket();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_tunerClose:
                    this.tunerClose();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getSignalRSSI: {
                    double result = this.getSignalRSSI();
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }
                case TRANSACTION_getSignal: {
                    String result = this.getSignal();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // After the range check and the nine cases above, only code 10 can reach here, so
                // the default serves isFullSegSupported.
                default: {
                    boolean result = this.isFullSegSupported();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
        }

        /**
         * Client side for a binder in another process. Every call is a blocking two-way call whose
         * reply is read by the caller and then recycled.
         */
        private static class Proxy implements IDTVService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends code with the optional int argument and returns the checked reply. */
            private Parcel call(int code, Integer arg) throws RemoteException {
                // A null arg sends no argument. Only tune passes one, so the Integer is unboxed
                // just for that call.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    // Flags 0 make this a blocking two-way call, so the reply is filled before
                    // transact returns.
                    mRemote.transact(code, data, reply, 0);
                    // readException throws if the reply holds an exception in place of the
                    // no-exception marker, so a failure on the service side reaches the caller as
                    // an exception rather than as a read result.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // When the call fails the caller never gets the reply, so it is recycled here.
                    // On success the caller owns it and must recycle it. The data parcel is
                    // recycled in finally in both cases.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int modInit() throws RemoteException {
                Parcel reply = call(TRANSACTION_modInit, null);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void shutdownModService() throws RemoteException {
                // A void call has nothing after the marker, so its reply is recycled as soon as
                // call returns.
                call(TRANSACTION_shutdownModService, null).recycle();
            }

            @Override
            public boolean tunerInit() throws RemoteException {
                Parcel reply = call(TRANSACTION_tunerInit, null);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean tune(int channel) throws RemoteException {
                Parcel reply = call(TRANSACTION_tune, channel);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String openSocket() throws RemoteException {
                Parcel reply = call(TRANSACTION_openSocket, null);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void closeSocket() throws RemoteException {
                call(TRANSACTION_closeSocket, null).recycle();
            }

            @Override
            public void tunerClose() throws RemoteException {
                call(TRANSACTION_tunerClose, null).recycle();
            }

            @Override
            public double getSignalRSSI() throws RemoteException {
                Parcel reply = call(TRANSACTION_getSignalRSSI, null);
                try {
                    // readDouble mirrors writeDouble in onTransact. Reading a field as another
                    // type would misread the parcel.
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getSignal() throws RemoteException {
                Parcel reply = call(TRANSACTION_getSignal, null);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isFullSegSupported() throws RemoteException {
                Parcel reply = call(TRANSACTION_isFullSegSupported, null);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }

    /**
     * Each method can throw RemoteException, for example when the service process dies during the
     * call.
     */
    int modInit() throws RemoteException;

    void shutdownModService() throws RemoteException;

    boolean tunerInit() throws RemoteException;

    boolean tune(int channel) throws RemoteException;

    String openSocket() throws RemoteException;

    void closeSocket() throws RemoteException;

    void tunerClose() throws RemoteException;

    double getSignalRSSI() throws RemoteException;

    String getSignal() throws RemoteException;

    boolean isFullSegSupported() throws RemoteException;
}
