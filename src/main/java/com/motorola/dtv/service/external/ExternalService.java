/*
 * Exposes the tuner to other apps through a bound AIDL binder. Each binder method except getToken,
 * revokeToken and linkToDeath first checks the caller's token with ExternalSecurity, so a client
 * must obtain a token before anything else. tune hands the request to the ChannelController
 * singleton and registers this service as its player status listener. Results return through the
 * OnPlayerStatusListener methods and are forwarded to the single registered IDTVExternalCallback,
 * as are the module attach, detach and USB-conflict broadcasts caught by a receiver registered in
 * onBind. Streaming runs through at most one ExternalStreamingController at a time, released by
 * stopStreaming, stopTuner, linkToDeath or unbind.
 */
package com.motorola.dtv.service.external;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.IDTVExternalCallback;
import com.motorola.dtv.IDTVExternalService;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.OnPlayerStatusListener;
import com.motorola.dtv.player.TuneType;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.util.List;

import org.json.JSONArray;

/**
 * This class is responsible for handling external requests. It makes usage of
 * the ChannelController module to perform the so-called required operations and
 * receives callback data and handle it to the listeners.
 */
public class ExternalService extends Service implements OnPlayerStatusListener
{
    private final static String TAG = ExternalService.class.getSimpleName();

    private static final String FLAVOR_MOD = "mod";

    /**
     * One client callback at a time; registerCallback replaces it, and unbind or linkToDeath
     * clears it, so each forward checks for null first.
     */
    private IDTVExternalCallback mTunerCallback;

    /**
     * Non-null exactly while registered, which lets registerModReceiver and unregisterModReceiver
     * be called repeatedly without double registration.
     */
    private BroadcastReceiver mModReceiver;

    /**
     * Null when no stream is active; while it is set, startStreaming refuses a second stream.
     */
    private ExternalStreamingController mStreaming;

    /**
     * Held for the service's lifetime, so the issued token and its owning package survive across
     * binder calls.
     */
    private ExternalSecurity mSecurity = new ExternalSecurity();

    /**
     * Reset on every bind, so only the first tune after each bind records the external-play
     * check-in.
     */
    private boolean mSendCheckin = true; 

    private final IDTVExternalService.Stub mBinder = new IDTVExternalService.Stub()
    {

        @Override
        public void registerCallback(byte[] token, IDTVExternalCallback callback)
                throws RemoteException, SecurityException
        {
            Logger.i(TAG, "registerCallback");
            // An invalid token throws here, before the callback is replaced.
            mSecurity.validateToken(token);
            synchronized(this)
            {
                mTunerCallback = callback;
            }
        }

        @Override
        public int hasModSupport(byte[] token) throws RemoteException,
                SecurityException
        {
            Logger.i(TAG, "hasModSupport");
            mSecurity.validateToken(token);
            // Returns 0 when ModApi reports the module variant and 2 otherwise; 1 never comes from
            // this method.
            if(ModApi.get().isModVariant(ExternalService.this))
            {
                return 0;
            }
            return 2;
        }

        @Override
        public int isReadyForUse(byte[] token) throws RemoteException,
                SecurityException
        {
            Logger.i(TAG, "isReadyForUse");
            // Returns 0 when ready, 1 when the module is not attached and 2 on a USB conflict;
            // attachment is tested first, so a detached module reports 1 even during a conflict,
            // and non-module variants always get 0.
            mSecurity.validateToken(token);

            // Perform the checks
            ModApi modApi = ModApi.get();
            ExternalService context = ExternalService.this;
            boolean isModVariant = modApi.isModVariant(context);
            if(isModVariant)
            {
                // Is USB attached?
                if(!modApi.isAttached())
                {
                    return 1;
                }
                // Is there any USB conflict?
                if(modApi.hasUsbConflict())
                {
                    return 2;
                }
            }

            return 0;
        }

        @Override
        public String getChannelList(byte[] token) throws RemoteException,
                SecurityException
        {
            Logger.i(TAG, "getChannelList");
            mSecurity.validateToken(token);
            // Yields a JSON array string with one element per stored service, "[]" for an empty
            // list and null when the database returns null.
            List<ServiceEntry> channels = ServiceDBHelper.getInstance().getServiceList(ExternalService.this, false);
            JSONArray channelArray = null;
            if(channels != null)
            {
                channelArray = new JSONArray();
                for(ServiceEntry channel : channels)
                {
                    channelArray.put(channel.toServiceExt().toJSon());
                }
                return channelArray.toString();
            }
            return null;
        }

        @Override
        public int tune(byte[] token, int channelNumber, int serviceId)
                throws RemoteException, SecurityException
        {
            Logger.i(TAG, "tune, channelNumber = [" + channelNumber
                    + "], serviceId = [" + serviceId + "]");
            mSecurity.validateToken(token);
            if(mSendCheckin)
            {
                DTVCheckinHelper.addStreamingExternalPlay();
                mSendCheckin = false;
            }
            // Returns 0 when the tune was handed to ChannelController and 1 when the tuner is not
            // free for external use; the actual outcome arrives later through onTuneSuccess or
            // onTuneFail.
            if(ChannelController.getInstance().isTunerFreeForExternal())
            {
                ServiceEntry entry = new ServiceEntry().setChannelNumber(channelNumber)
                        .setServiceId(serviceId);
                // The listener is set before tuneChannel so the result of this very tune is
                // delivered back to this service.
                ChannelController.getInstance().setPlayerStatusListener(ExternalService.this);
                ChannelController.getInstance().tuneChannel(entry, false, true,
                        TuneType.TUNE_TYPE_DONT_SWITCH, -1, CheckinChannelChange.SELF_TUNE);
                return 0;
            }
            else
            {
                return 1;
            }
        }

        @Override
        public String getSignalLevel(byte[] token) throws RemoteException,
                SecurityException
        {
            Logger.i(TAG, "getSignalLevel");
            mSecurity.validateToken(token);
            Signal signal = TunerController.getInstance().getSignal();
            String signalLevel = null;

            if(signal != null)
            {
                // Null when the tuner has no signal to report; otherwise the signal level as JSON
                // text.
                signalLevel = signal.toExternalSignalLevel().toJSon().toString();
            }
            return signalLevel;
        }

        @Override
        public boolean startStreaming(byte[] token, ParcelFileDescriptor pfd)
                throws RemoteException, SecurityException
        {
            Logger.i(TAG, "startStreaming");
            mSecurity.validateToken(token);
            if(mStreaming == null)
            {
                // The controller receives whatever callback is registered now, so a client should
                // register its callback before starting a stream.
                mStreaming = new ExternalStreamingController();
                synchronized(this)
                {
                    mStreaming.startStreaming(pfd, mTunerCallback);
                }
                return true;
            }
            else
            {
                // false tells the caller a stream is already running; it must stop it before
                // starting another.
                return false;
            }
        }

        @Override
        public void stopStreaming(byte[] token) throws RemoteException,
                SecurityException
        {
            Logger.i(TAG, "stopStreaming");
            mSecurity.validateToken(token);
            // Stops only the stream; the tuner stays open and tuned.
            performStopStreaming();
        }

        @Override
        public void stopTuner(byte[] token) throws RemoteException,
                SecurityException
        {
            Logger.i(TAG, "stopTuner");
            mSecurity.validateToken(token);
            // Stops the stream and then releases or reports the tuner as performStopTuner decides.
            performStopTuner();
        }

        @Override
        public byte[] getToken() throws RemoteException
        {
            // Not token-checked because this is how a client obtains its token; null means the
            // caller was rejected or another package holds the token.
            return mSecurity.getToken(ExternalService.this);
        }

        @Override
        public void revokeToken(byte[] token) throws RemoteException
        {
            // A token that does not match the current one is ignored, so a stale token cannot
            // clear a newer one.
            mSecurity.revokeToken(token);
        }

        /**
         * Drops the client callback and stops the tuner.
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags)
        {
            Logger.i(TAG, "linkToDeath");
            super.linkToDeath(recipient, flags);
            synchronized(this)
            {
                mTunerCallback = null;
            }
            // Stops the stream and the tuner like stopTuner, without any token check.
            performStopTuner();
        }

        @Override
        public boolean isOneSegOnly(byte[] token) throws RemoteException
        {
            Logger.i(TAG, "");
            mSecurity.validateToken(token);
            // If it doesn't support HD, it is 1 seg only
            return !DTVPreference.getSupportsHD(ExternalService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.d(TAG, "onBind");
        if(!ModApi.get().isReady())
        {
            // Starts the module service on first use when ModApi is not yet ready, before the
            // client can call tune.
            ChannelController.getInstance().initModService();
        }
        registerModReceiver();
        // Re-arms the one-time check-in for this binding.
        mSendCheckin = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Logger.d(TAG, "onUnbind");
        synchronized(this)
        {
            mTunerCallback = null;
        }
        // After this, module broadcasts are no longer forwarded; the callback was already cleared
        // above, so nothing reaches the departed client.
        unregisterModReceiver();
        try
        {
            mSecurity.getToken(this);
            // Stops streaming and the tuner so an external session does not keep them after the
            // client unbinds; a SecurityException from this block is dropped and unbinding
            // continues.
            performStopTuner();
        }
        catch(SecurityException e)
        {
        }
        return super.onUnbind(intent);
    }

    /**
     * Maps each of the four module actions to the matching callback method; a RemoteException from
     * a client is ignored, since there is no one left to report it to.
     */
    private void registerModReceiver()
    {
        if(mModReceiver == null)
        {
            IntentFilter filter = new IntentFilter("mod_connected");
            filter.addAction("mod_disconnected");
            filter.addAction("tuner_conflict_on");
            filter.addAction("tuner_conflict_off");
            mModReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if(action != null)
                    {
                        switch(action)
                        {
                            case "mod_connected":
                                synchronized(this)
                                {
                                    if(mTunerCallback != null)
                                    {
                                        try
                                        {
                                            mTunerCallback.onModAttach();
                                        }
                                        catch(RemoteException e)
                                        {
                                        }
                                    }
                                }
                                break;
                            case "mod_disconnected":
                                synchronized(this)
                                {
                                    if(mTunerCallback != null)
                                    {
                                        try
                                        {
                                            mTunerCallback.onModDetach();
                                        }
                                        catch(RemoteException e)
                                        {
                                        }
                                    }
                                }
                                break;
                            case "tuner_conflict_on":
                                synchronized(this)
                                {
                                    if(mTunerCallback != null)
                                    {
                                        try
                                        {
                                            mTunerCallback.onEnterModUSBTunerConflict();
                                        }
                                        catch(RemoteException e)
                                        {
                                        }
                                    }
                                }
                                break;
                            case "tuner_conflict_off":
                                synchronized(this)
                                {
                                    if(mTunerCallback != null)
                                    {
                                        try
                                        {
                                            mTunerCallback.onLeaveModUSBTunerConflict();
                                        }
                                        catch(RemoteException e)
                                        {
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            };
            // LocalBroadcastManager only delivers broadcasts sent within this process.
            LocalBroadcastManager.getInstance(this).registerReceiver(mModReceiver, filter);
        }
    }

    private void unregisterModReceiver()
    {
        if(mModReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mModReceiver);
            mModReceiver = null;
        }
    }

    /**
     * Clearing the field after stopping lets a later startStreaming create a fresh controller;
     * calling this with no stream does nothing.
     */
    private void performStopStreaming()
    {
        if(mStreaming != null)
        {
            mStreaming.stopStreaming();
            mStreaming = null;
        }
    }

    /**
     * Shared by stopTuner, linkToDeath and onUnbind; the stream is always stopped before deciding
     * whether to close the tuner.
     */
    private void performStopTuner()
    {
        // Stop Streaming
        performStopStreaming();
        // Close Tuner
        if(ChannelController.getInstance().isTunerFreeForExternal())
        {
            // Only if external have it
            ChannelController.getInstance().closeTuner();
        }
        else
        {
            // Otherwise just tell the client the tuner is closed
            synchronized(this)
            {
                if(mTunerCallback != null)
                {
                    try
                    {
                        mTunerCallback.onTunerClosed();
                    }
                    catch(RemoteException e)
                    {
                        Logger.e(TAG, "Error calling remote callback.");
                    }
                }
            }

        }
    }

    /* Tuner listener */
    @Override
    public void onTuneSuccess()
    {
        Logger.d(TAG, "Tune success");
        synchronized(this)
        {
            if(mTunerCallback != null)
            {
                try
                {
                    // Forwarded only if a client callback is registered; a RemoteException is
                    // logged and otherwise ignored.
                    mTunerCallback.onTuneSuccess();
                }
                catch(RemoteException e)
                {
                    Logger.e(TAG, "Error calling remote callback.");
                }
            }
        }
    }

    @Override
    public void onTuneFail()
    {
        Logger.d(TAG, "Tune fail");
        synchronized(this)
        {
            if(mTunerCallback != null)
            {
                try
                {
                    mTunerCallback.onTuneFailed();
                }
                catch(RemoteException e)
                {
                    Logger.e(TAG, "Error calling remote callback.");
                }
            }
        }
    }

    @Override
    public void onTuneFailedNoRawPermission()
    {
        // A missing raw-access permission reaches the client as an ordinary tune failure, so the
        // client cannot tell the two apart.
        onTuneFail();
    }

    @Override
    public void onTuneStopped()
    {
        Logger.d(TAG, "Tuner stopped");
        synchronized(this)
        {
            if(mTunerCallback != null)
            {
                try
                {
                    mTunerCallback.onTunerClosed();
                }
                catch(RemoteException e)
                {
                    Logger.e(TAG, "Error calling remote callback.");
                }
            }
        }
        // Remove listener
        ChannelController.getInstance().removePlayerStatusListener(this);
    }

    @Override
    public void onTuneExternalRevoked()
    {
        Logger.d(TAG, "Tuner busy");
        synchronized(this)
        {
            if(mTunerCallback != null)
            {
                try
                {
                    // Another user took the tuner from the external client, which is told the
                    // tuner is busy before the listener is removed.
                    mTunerCallback.onTunerBusy();
                }
                catch(RemoteException e)
                {
                    Logger.e(TAG, "Error calling remote callback.");
                }
            }
        }
        // Remove listener
        ChannelController.getInstance().removePlayerStatusListener(this);
    }

    @Override
    public void onChannelSwitch(boolean isChannelUp)
    {
        // Not used
    }

    @Override
    public void onChannelSwitchFailed()
    {
        // Not used
    }

    @Override
    public void onVideoFrozen()
    {
        // Not used
    }

    @Override
    public void onVideoStarted(int mediaType, int streamType)
    {
        // Not used
    }

    @Override
    public void onVideoTimeout()
    {
        // Not used
    }
}
