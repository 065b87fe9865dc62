package com.motorola.dtv.tuner.hardware;

import android.content.Context;

import com.motorola.dtv.model.Signal;

/**
 * Public interface for the Tuner APIs.
 */
public abstract class TunerServiceInterface {
    /** Invalid RSSI value */
    public static final double RSSI_INVALID_VALUE = Double.MAX_VALUE;

    /**
     * Receive notifications on when the connection to the tuner service becomes available
     */
    public interface TunerConnectionListener {
        /**
         * Called only after the service binder is stored, so tuner calls made from this callback
         * reach the service.
         */
        public void onTunerConnected();
        public void onTunerDisconnected();
    }

    public abstract boolean bindService(Context context, TunerConnectionListener tunerListener);
    public abstract void unbindService(Context context);

    // API to Interact with mod
    public abstract int modInit();
    public abstract void shutdownModService();

    // API to Interact with the tuner
    public abstract boolean tunerInit();
    public abstract boolean tune(int frequency);
    /**
     * Returns the socket name, or null when the service is unbound or the call fails.
     */
    public abstract String openSocket();
    public abstract void closeSocket();

    public abstract void tunerClose();
    /**
     * Compare against RSSI_INVALID_VALUE rather than a numeric threshold; it marks "no reading".
     */
    public abstract double getSignalRSSI();
    public abstract Signal getSignal();

    public abstract boolean isFullSegSupported();
}
