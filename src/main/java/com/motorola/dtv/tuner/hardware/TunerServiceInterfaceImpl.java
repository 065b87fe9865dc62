/*
 * Exposes a remote tuner service through the TunerServiceInterface API, shared by a single static
 * instance. bindService starts an explicit bind. When the system reports the connection, the
 * binder becomes an IDTVService proxy held in mService and the listener is told the tuner is
 * connected; a disconnect clears mService and notifies the listener again. Each API method
 * forwards to mService only while it is set; otherwise, or when the remote call throws
 * RemoteException, it returns a fixed default, logging only on failure. Results are therefore only
 * meaningful after onTunerConnected.
 */
package com.motorola.dtv.tuner.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.motorola.dtv.mod.tuner.IDTVService;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.util.Logger;

/**
 * Implementation of the Tuner APIs backed by ModTunerService.
 */
public class TunerServiceInterfaceImpl extends TunerServiceInterface {
    private static final String LOG_TAG = "TunerServiceInterfaceImpl";

    /**
     * Built eagerly and handed out by getInstance. The constructor is still public, so other
     * instances with their own connection and proxy can be created.
     */
    private static final TunerServiceInterface INSTANCE = new TunerServiceInterfaceImpl();
    private ServiceConnection mConnection;
    private TunerConnectionListener mListener;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every API method
     * checks it before calling out.
     */
    private IDTVService mService;

    public static TunerServiceInterface getInstance() {
        return INSTANCE;
    }

    public TunerServiceInterfaceImpl() {
        // The callbacks read mListener when they fire, so the listener from the latest bindService
        // call is the one notified.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.d(LOG_TAG, "onServiceConnected:"+name);
                mService = IDTVService.Stub.asInterface(service);
                if (mListener != null) {
                    mListener.onTunerConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.d(LOG_TAG, "onServiceDisconnected");
                mService = null;
                if (mListener != null) {
                    mListener.onTunerDisconnected();
                }
            }
        };
    }

    public boolean bindService(Context context, TunerConnectionListener listener) {
        Logger.d(LOG_TAG, "bindService");
        // The listener is replaced even when binding is skipped because the context is null; false
        // is then returned and no callback follows.
        mListener = listener;
        if ((mConnection != null) && (context != null)) {
            Intent modTunerIntent = new Intent();
            // The explicit component name targets the service class directly. BIND_AUTO_CREATE
            // creates the service if it is not running. The returned value only says whether the
            // bind request was accepted, not that the connection is up yet.
            modTunerIntent.setClassName("com.motorola.dtv", "com.motorola.dtv.mod.tuner.service.ModTunerService");
            return context.bindService(modTunerIntent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            return false;
        }
    }

    /**
     * The context must be non-null. mService and the listener are left as they are; only
     * onServiceDisconnected clears mService.
     */
    public void unbindService(Context context) {
        Logger.d(LOG_TAG, "unbindService");
        if (mConnection != null) {
            context.unbindService(mConnection);
        }
    }

    @Override
    public int modInit() {
        // 2 is returned as the init error result
        int res = 2;
        if (mService != null) {
            try {
                res = mService.modInit();
            } catch (RemoteException e) {
                res = 2;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return res;
    }

    @Override
    public void shutdownModService() {
        if (mService != null) {
            try {
                mService.shutdownModService();
            } catch (RemoteException e) {
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
    }

    @Override
    public boolean tunerInit() {
        // false covers both "not connected" and "remote call failed", so callers cannot tell these
        // apart from a real false answer from the tuner.
        boolean status = false;
        if (mService != null) {
            try {
                status = mService.tunerInit();
            } catch (RemoteException e) {
                status = false;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return status;
    }

    @Override
    public boolean tune(int frequency) {
        boolean status = false;
        if (mService != null) {
            try {
                status = mService.tune(frequency);
            } catch (RemoteException e) {
                status = false;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return status;
    }

    @Override
    public String openSocket() {
        // A null socket name means the service was not connected or the remote call failed.
        String socketName = null;
        if (mService != null) {
            try {
                socketName = mService.openSocket();
            } catch (RemoteException e) {
                socketName = null;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return socketName;
    }

    @Override
    public void closeSocket() {
        if (mService != null) {
            try {
                mService.closeSocket();
            } catch (RemoteException e) {
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
    }

    @Override
    public void tunerClose() {
        if (mService != null) {
            try {
                mService.tunerClose();
            } catch (RemoteException e) {
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
    }

    @Override
    public double getSignalRSSI() {
        // Double.MAX_VALUE works as a sentinel. Callers compare against RSSI_INVALID_VALUE to spot
        // a missing reading.
        double rssi = RSSI_INVALID_VALUE;
        if (mService != null) {
            try {
                rssi = mService.getSignalRSSI();
            } catch (RemoteException e) {
                rssi = RSSI_INVALID_VALUE;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return rssi;
    }

    @Override
    public Signal getSignal() {
        Signal signal = null;
        if (mService != null) {
            try {
                // The remote result is wrapped in a new Signal; null means unbound, call failed or
                // no reading from the tuner.
                String text = mService.getSignal();
                signal = text != null ? new Signal(text) : null;
            } catch (RemoteException e) {
                signal = null;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return signal;
    }

    @Override
    public boolean isFullSegSupported() {
        // Unlike the other queries, this one defaults to true. A disconnected or failing service
        // therefore reports full-seg as supported.
        boolean isFullSegSupported = true;
        if (mService != null) {
            try {
                isFullSegSupported = mService.isFullSegSupported();
            } catch (RemoteException e) {
                isFullSegSupported = true;
                Logger.e(LOG_TAG, "ModTunerService communication error");
            }
        }
        return isFullSegSupported;
    }
}
