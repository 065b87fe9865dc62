package com.motorola.dtv.dtvexternal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.SurfaceView;

import com.motorola.dtv.IDTVExternalCallback;
import com.motorola.dtv.IDTVExternalService;
import com.motorola.dtv.dtvexternal.decoder.AudioConfig;
import com.motorola.dtv.dtvexternal.decoder.VideoConfig;
import com.motorola.dtv.dtvexternal.model.ServiceExt;
import com.motorola.dtv.dtvexternal.model.SignalLevel;
import com.motorola.dtv.dtvexternal.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTV external provides apis to allow any third party app to access Digital TV services in DTV apk.
 * This allows an APP to access digital TV service and stream.
 */
public class DTVExt {

    /**
     * Response codes indicating whether the Digital TV system supports MoD.
     */
    public static class ModSupportResponseCode {
        public static final int MOD_SUPPORT_RESPONSE_OK = 0;
        public static final int MOD_SUPPORT_RESPONSE_INVALID_VERSION = 1;
        public static final int MOD_SUPPORT_RESPONSE_INVALID_MOD_MANAGER = 2;
        /**
         * Connection failure is 3 in all three response code sets, so callers can check for it the
         * same way.
         */
        public static final int MOD_SUPPORT_RESPONSE_SERVICE_CONNECTION_FAILURE = 3;
    }

    /**
     * Response codes indicating whether the Digital TV is ready for use.
     */
    public static class TunerReadyResponseCode {

        /**
         * Denotes no issue in starting the tuner and are ready for use.
        */
        public static final int TUNER_READY_RESPONSE_OK = 0;

        /**
         * Denotes MoD is not attached.
         */
        public static final int TUNER_READY_RESPONSE_MOD_NOT_ATTACHED = 1;

        /**
         * Denotes MoD USB Tuner Conflict.
         */
        public static final int TUNER_READY_RESPONSE_MOD_USB_CONFLICT = 2;

        /**
         * Denotes connection to service failure.
         */
        public static final int TUNER_READY_RESPONSE_SERVICE_CONNECTION_FAILURE = 3;
    }

    /**
     * Response codes indicating whether the Tuner can be started.
     */
    public static class TunerResponseCode {

        /**
         * Denotes Tuner Response Accepted i.e Tuner can be started.
        */
        public static final int TUNER_RESPONSE_TUNE_ACCEPTED = 0;

        /**
         * Denotes Tuner is busy, probably already in use.
         */
        public static final int TUNER_RESPONSE_TUNER_BUSY = 1;

        /**
         * Denotes connection to service failure.
         */
        public static final int TUNER_RESPONSE_SERVICE_CONNECTION_FAILURE = 3;
    }

    private IDTVExternalService mService;

    private StreamReceiver mStreamReceiver;
    private IDTVTunerCallback mTunerCallback;
    private IDTVModCallback mModCallback;
    private IDTVConnectionCallback mConnectionCallback;
    private final MediaController mMediaController = new MediaController();

    /**
     * Issued by the service in onServiceConnected and passed with every remote call. It is null
     * before the first connection and is cleared by disconnect().
     */
    private byte[] mToken;

    private static final String TAG = "DTVExt";
    private static final String PACKAGE_MOTOROLA_DTV = "com.motorola.dtv";
    private static final String CLASS_NAME_DTV_SERVICE = "com.motorola.dtv.service.external.ExternalService";

    // Version code of the DTV apk that supports streaming.
    private static final int MOTOROLA_DTV_SUPPORTED_VERSION_CODE = 10102700;

    public static class Stream {
        /**
         * Stream Audio Type.
         */
        public static final byte STREAM_TYPE_AUDIO = 0x22;
        /**
         * Stream Video Key Frame.
         */
        public static final byte STREAM_TYPE_VIDEO_KEY_FRAME = 0x12;
        /**
         * Stream Video Non-Key Frame.
         */
        public static final byte STREAM_TYPE_VIDEO_NON_KEY_FRAME = 0x11;
        /**
         * The Stream Header Size.
         */
        public static final int STREAM_HEADER_SIZE = 13;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Only streaming that was actually started is stopped. Both steps are skipped below API 23
        // and only logged.
        if (mStreamReceiver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stopStreaming();
            } else {
                Logger.d(TAG, "stopStreaming() requires api 23");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaController.release();
        } else {
            Logger.d(TAG, "MediaController#release requires api 23");
        }
    }

    /**
     * Check if Digital TV services are available.
     *
     * @param context application context.
     * @return true if external interface available and supported by digital TV. False otherwise.
     */
    public boolean isDTVAvailable(Context context)  {
        boolean isServiceSupported = false;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(PACKAGE_MOTOROLA_DTV, PackageManager.GET_SERVICES);
            // The service needs an entry with this exact class name that is both enabled and
            // exported. An installed package without it still returns false.
            if (packageInfo != null && packageInfo.services != null) {
                for(ServiceInfo serviceInfo : packageInfo.services) {
                    if (CLASS_NAME_DTV_SERVICE.equals(serviceInfo.name) &&
                            serviceInfo.enabled && serviceInfo.exported) {
                        isServiceSupported = true;
                        break;
                    }
                }
            }

            if (!isServiceSupported) {
                Logger.i(TAG, "Current DTV version does not support streaming");
            }
        } catch (PackageManager.NameNotFoundException notFound) {
            Logger.i(TAG, "DTV not found.");
            isServiceSupported = false;
        }
        return isServiceSupported;
    }

    /**
     * Setter method to attach mod manager callback.
     *
     * @param callback {@link IDTVModCallback}.
     */
    public void setModCallback(IDTVModCallback callback) {
        mModCallback = callback;
    }

    /**
     * Connect to external interface service.
     *
     * @param context  application context.
     * @param listener {@link IDTVConnectionCallback} to allow app to have feedback about connection
     * @return boolean true if connection call success, false otherwise.
     */
    public boolean connect(Context context, final IDTVConnectionCallback listener) {
        Logger.d(TAG, "connect() called with: context = [" + context + "], callback = [" + listener + "]");

        // Stored before binding so that onServiceConnected can report to this listener.
        mConnectionCallback = listener;

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(PACKAGE_MOTOROLA_DTV, CLASS_NAME_DTV_SERVICE);

        boolean bindSuccess;

        try {
            // A true result only means the bind was requested. onConnected arrives later through
            // mConnection.
            bindSuccess = context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            if (!bindSuccess) {
                Logger.d(TAG, "For some reason, bindService failed, unbinding...");
                // Android expects unbindService even after a failed bindService, so the connection
                // record is dropped.
                context.unbindService(mConnection);
            }
        } catch (SecurityException se) {
            Logger.e(TAG, "Client does not have permission to access Digital TV stream: " + se.getMessage());
            bindSuccess = false;
        }

        return bindSuccess;
    }

    /**
     * Disconnect from external interface service.
     *
     * @param context application context.
     */
    public void disconnect(final Context context) {
        Logger.d(TAG, "disconnect() called with: context = [" + context + "]");

        // The local stream is stopped before the tuner so nothing keeps reading a pipe the service
        // is about to close.
        releaseStreamAndController();

        if (mService != null) {
            try {
                // The order matters: deregister the callback, stop the tuner, then revoke the
                // token the first two calls still need.
                mService.registerCallback(mToken, null);
                mService.stopTuner(mToken);
                mService.revokeToken(mToken);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
            // The token is cleared even if a remote call failed, so it is never reused after
            // revocation.
            mToken = null;
            mService = null;
        }

        try {
            context.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "Service was not bound");
        }

        if (mConnectionCallback != null) {
            // The listener is cleared after notifying, so a later onServiceDisconnected does not
            // report a second disconnection.
            mConnectionCallback.onDisconnected();
            mConnectionCallback = null;
        }
    }

    /**
     * Check whether the MoD interface is supported on system.
     *
     * @return ModSupportResponseCode.
     */
    public int hasModSupport() throws SecurityException {
        if (mService != null) {
            try {
                return mService.hasModSupport(mToken);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
        }

        // Reached both when not connected and after a remote error.
        return ModSupportResponseCode.MOD_SUPPORT_RESPONSE_SERVICE_CONNECTION_FAILURE;
    }

    /**
     * Check whether Digital TV Tuner is available for use.
     *
     * @return TunerReadyResponseCode.
     */
    public int isReadyForUse() throws SecurityException {
        Logger.d(TAG, "isReadyForUse() called");
        if (mService != null) {
            try {
                return mService.isReadyForUse(mToken);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
        }

        return TunerReadyResponseCode.TUNER_READY_RESPONSE_SERVICE_CONNECTION_FAILURE;
    }

    /**
     * Returns List of all channels available in the TV guide.
     *
     * @return List of {@link ServiceExt} channels.
     */
    public List<ServiceExt> getChannelList() throws SecurityException {
        Logger.d(TAG, "getChannelList() called");
        if (mService != null) {
            try {
                // Returns null when not connected, on a remote error, when the service sends null,
                // or when any element fails to parse. An empty JSON array gives an empty list.
                String channelListString = mService.getChannelList(mToken);
                if (channelListString != null) {
                    JSONArray channelListJson = new JSONArray(channelListString);
                    List<ServiceExt> channelExtList = new ArrayList<>();

                    for (int i = 0; i < channelListJson.length(); ++i) {
                        JSONObject serviceJson = channelListJson.getJSONObject(i);
                        channelExtList.add(new ServiceExt(serviceJson));
                    }

                    return channelExtList;
                }
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            } catch (JSONException e) {
                Logger.e(TAG, "Error parsing channel list json string");
            }
        }
        return null;
    }

    /**
     * Tunes into specific channel and service.
     *
     * @param channel  channel number.
     * @param service  service in the channel.
     * @param callback {@link IDTVTunerCallback} to allow app to have feedback about tune success fail.
     */
    public int tune(final int channel, final int service, IDTVTunerCallback callback) throws SecurityException {
        Logger.d(TAG, "tune() called with: channelNumber = [" + channel + "], serviceId = [" + service + "], callback = [" + callback + "]");
        // The callback is kept even when not connected. The returned code only says whether the
        // tune was accepted; success or failure arrives later through the callback.
        mTunerCallback = callback;
        if (mService != null) {
            try {
                return mService.tune(mToken, channel, service);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error: " + re.getClass() + ": " + re.getMessage());
            }
        }
        return TunerResponseCode.TUNER_RESPONSE_SERVICE_CONNECTION_FAILURE;
    }

    /**
     * Stops Digital TV tuner from any application usage.
     *
     * @param callback {@link IDTVTunerCallback} to allow app to have feedback about tuner closed.
     */
    public void stopTuner(IDTVTunerCallback callback) throws SecurityException {
        Logger.d(TAG, "stopTuner() called with: callback = [" + callback + "]");

        // Replaces any earlier callback, so onTunerClosed goes to this one.
        mTunerCallback = callback;
        // The local stream is released even when the service is unreachable.
        releaseStreamAndController();

        if (mService != null) {
            try {
                mService.stopTuner(mToken);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
        }
    }

    /**
     * Get signal level in dictated by tuner frontend.
     *
     * @return latest signal level. NULL if signal level not received.
     */
    public SignalLevel getSignalLevel() throws SecurityException {
        Logger.d(TAG, "getSignalLevel() called");
        SignalLevel signalLevel = null;
        if (mService != null) {
            try {

                String signalLevelRaw = mService.getSignalLevel(mToken);
                if (signalLevelRaw != null) {
                    signalLevel = new SignalLevel(signalLevelRaw);
                }
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
        }
        return signalLevel;
    }

    /**
     * Allows application to start receive data stream from Digital TV tuner.
     *
     * @return boolean true if start streaming success, false otherwise
     */
    public boolean startStreaming() throws SecurityException {
        Logger.d(TAG, "startStreaming() called");

        if (mService != null) {
            try {
                // pair[0] is the read end and pair[1] the write end.
                ParcelFileDescriptor[] pair = ParcelFileDescriptor.createPipe();

                // Read end goes to the local receiver, write end to the service.
                StreamReceiver receiver = new StreamReceiver(pair[0], mMediaController);
                synchronized (this) {
                    // A receiver from an earlier call is stopped before it is replaced.
                    if (mStreamReceiver != null) {
                        mStreamReceiver.stopReceiver();
                    }
                    mStreamReceiver = receiver;
                }
                // The receiver is running before the service gets the write end.
                receiver.startReceiver();

                // The result comes from the service. A false result or a remote error stops the
                // receiver started above.
                boolean started = false;
                try {
                    started = mService.startStreaming(mToken, pair[1]);
                } finally {
                    if (!started) {
                        synchronized (this) {
                            if (mStreamReceiver == receiver) {
                                mStreamReceiver.stopReceiver();
                                mStreamReceiver = null;
                            }
                        }
                    }
                    // A remote service holds its own copy of the write end; a service in this
                    // process writes through this very descriptor and closes it itself.
                    if (!(mService.asBinder() instanceof Binder)) {
                        pair[1].close();
                    }
                }
                return started;

            } catch (IOException ioe) {
                Logger.d(TAG, "Error creating ParcelFileDescriptor");
                return false;
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
                return false;
            }
        }

        return false;
    }

    /**
     * Stops data stream from digital TV tuner.
     */
    public void stopStreaming() throws SecurityException {
        Logger.d(TAG, "stopStreaming() called");
        if (mService != null) {
            try {
                mService.stopStreaming(mToken);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
        }
        // The local receiver and controller are released even when the service is gone or the
        // remote call fails.
        releaseStreamAndController();
    }

    /**
     * Check whether Current streaming is 7 segment (HD) streaming or 1 segment (oneSeg) streaming
     *
     * @return true if HD streaming or if the service is unavailable, false if oneSeg streaming
     */
    public boolean isHDSupported() throws SecurityException {
        Logger.d(TAG, "isHDSupported() called");
        if (mService != null) {
            try {
                // The service reports one-segment-only, so the answer is negated. When not
                // connected or on error this returns true.
                return !mService.isOneSegOnly(mToken);
            } catch (RemoteException re) {
                Logger.e(TAG, "Dtv external communication error");
            }
        }
        return true;
    }

    /**
     * Decodes data stream received from digital TV and render it to surface view.
     *
     * @param surfaceView, the surfaceview to render the decoded frames.
     * @param callback, the callback that receives video events.
     */
    public boolean startDecoding(SurfaceView surfaceView, IDTVMediaCallback callback) {
        Logger.d(TAG, "Start decoding called");
        // Depends only on the local controller, not on the service connection. Frames only come
        // once streaming has started.
        return mMediaController.startRendering(surfaceView, callback);
    }

    /**
     * Stops decoding data stream.
     */
    public void stopDecoding() {
        Logger.d(TAG, "stopDecoding() called");
        mMediaController.stopRendering();
    }

    /**
     * Mute decoded audio frames.
     */
    public void mute() {
        Logger.d(TAG, "mute() called");
        mMediaController.mute();
    }

    /**
     * Unmute decoded audio frames.
     */
    public void unmute() {
        Logger.d(TAG, "unmute() called");
        mMediaController.unmute();
    }

    /**
     * Duck decoded audio frames.
     */
    public void duck() {
        Logger.d(TAG, "duck() called");
        mMediaController.duck();
    }


    private synchronized void releaseStreamAndController() {
        // Safe to call repeatedly because the receiver field is nulled after stopping.
        if (mStreamReceiver != null) {
            mStreamReceiver.stopReceiver();
            mStreamReceiver = null;
        }

        // Below API 23 the controller is never released, only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaController.release();
        } else {
            Logger.d(TAG, "MediaController#release requires api 23");
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Logger.d(TAG, "onServiceConnected:" + name);
            // The token must be fetched before registering, because registration is keyed by it.
            mService = IDTVExternalService.Stub.asInterface(service);
            if (mService != null) {
                try {
                    mToken = mService.getToken();
                    // Below API 23 no callback is registered, so tune, MoD and media config events
                    // never arrive.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mService.registerCallback(mToken, mExternalCallback);
                    }
                } catch (RemoteException re) {
                    Logger.e(TAG, "Dtv external communication error");
                }
            }

            // Called even when getting the token failed. In that case later calls pass a null
            // token.
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected");
            // The token is left as it is. The listener is cleared so only one disconnection is
            // reported.
            mService = null;

            if (mConnectionCallback != null) {
                mConnectionCallback.onDisconnected();
                mConnectionCallback = null;
            }
        }
    };

    /**
     * These methods are called by the DTV service through Binder, on Binder threads rather than
     * the main thread.
     */
    private final IDTVExternalCallback.Stub mExternalCallback = new IDTVExternalCallback.Stub() {

        @Override
        public void onTuneSuccess() throws RemoteException {
            Logger.d(TAG, "Tune success");
            if (mTunerCallback != null) {
                mTunerCallback.onTuneSuccess();
            }
        }

        @Override
        public void onTuneFailed() throws RemoteException {
            Logger.d(TAG, "Tune failed");
            if (mTunerCallback != null) {
                mTunerCallback.onTuneFailed();
            }

        }

        @Override
        public void onTunerClosed() throws RemoteException {
            Logger.d(TAG, "Tuner closed");
            if (mTunerCallback != null) {
                mTunerCallback.onTunerClosed();
            }
        }

        @Override
        public void onTunerBusy() throws RemoteException {
            Logger.d(TAG, "Tuner busy");
            // Streaming is stopped locally before the app hears the tuner is busy.
            if (mStreamReceiver != null) {
                stopStreaming();
            }

            if (mTunerCallback != null) {
                mTunerCallback.onTunerBusy();
            }
        }

        @Override
        public void onModAttach() throws RemoteException {
            Logger.d(TAG, "onModAttach() called");
            if (mModCallback != null) {
                mModCallback.onAttach();
            }
        }

        @Override
        public void onModDetach() throws RemoteException {
            Logger.d(TAG, "onModDetach() called");
            // A detached MoD cannot feed the stream, so the stream is stopped before onDetach.
            if (mStreamReceiver != null) {
                stopStreaming();
            }

            if (mModCallback != null) {
                mModCallback.onDetach();
            }
        }

        @Override
        public void onEnterModUSBTunerConflict() throws RemoteException {
            Logger.d(TAG, "onEnterModUSBTunerConflict() called");
            // Streaming stops while the USB conflict lasts. Leaving the conflict does not restart
            // it; the app has to.
            if (mStreamReceiver != null) {
                stopStreaming();
            }

            if (mModCallback != null) {
                mModCallback.onEnterUSBConflict();
            }
        }

        @Override
        public void onLeaveModUSBTunerConflict() throws RemoteException {
            Logger.d(TAG, "onLeaveModUSBTunerConflict() called");

            if (mModCallback != null) {
                mModCallback.onLeaveUSBConflict();
            }
        }

        @Override
        public void onAudioConfigAvailable(byte[] culCfg, int samplingFrequency, int numChannels,
                int audioType) throws RemoteException {
            Logger.d(TAG, "onAudioConfigAvailable() called with: samplingFrequency = [" + samplingFrequency + "]," +
                    " numChannels = [" + numChannels + "], audioType = [" + audioType + "]");
            // Audio and video configs are forwarded to the controller, which needs them before
            // decoding.
            mMediaController.onAudioConfigAvailable(new AudioConfig(culCfg, samplingFrequency, numChannels, audioType));
        }

        @Override
        public void onVideoConfigAvailable(byte[] csd0, byte[] csd1, int width, int height)
                throws RemoteException {
            Logger.d(TAG, "onVideoConfigAvailable() called");
            mMediaController.onVideoConfigAvailable(new VideoConfig(csd0, csd1, width, height));
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            Logger.d(TAG, "Link to death");
            super.linkToDeath(recipient, flags);

            if (mStreamReceiver != null) {
                stopStreaming();
            }

            mMediaController.release();

            if (mConnectionCallback != null) {
                mConnectionCallback.onDisconnected();
            }
        }
    };
}
