/*
 * Drives a digital TV tune from request to playback. tuneChannel either asks TunerController to
 * tune a new physical channel or, when the same channel is already streaming with a known service
 * list, plays the service at once. A TUNE_OK reply for the latest transaction id starts a wait for
 * the service list, and its arrival runs playService, which picks the fullSeg or oneSeg stream
 * through ChannelController and reports success. One pending timeout at a time (service list,
 * video or audio) is tracked on a single-thread scheduler; on expiry it fails, retries or falls
 * back to the linked oneSeg service. Each state change is sent as a local TUNE_STATE broadcast,
 * and results go to a weakly held status listener.
 */
package com.motorola.dtv.player;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.activity.player.ChannelListHelper;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.db.ServiceListUtil;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.player.service.ServiceListListener;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles tuning responses and notifies APIs and UI of tuned, invalid or no signal responses. Also notifies UI of
 * parental blocks, video losses and channel rotation.
 *
 */
class PlayerController implements EPGNotifierListener, OnVideoStatusListener, ParentalControlListener,
        TunerController.TunerResponseListener, ServiceListListener {

    /**
     * Selects which task startTimeoutTimer schedules; mTimeoutType holds the kind in use and the
     * audio task checks it again before firing.
     */
    private enum TimeoutType {
        TIMEOUT_TYPE_SERVICE_LIST,
        TIMEOUT_TYPE_VIDEO,
        TIMEOUT_TYPE_AUDIO
    }

    private static final String TAG = "PlayerController";
    /**
     * 10000 ms, used for both the video and the audio timeout.
     */
    private static final long VIDEO_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
    /**
     * 4000 ms to wait for the service list after TUNE_OK, or after replaying a service on an
     * already tuned channel.
     */
    private static final long SDT_TIMEOUT = TimeUnit.SECONDS.toMillis(4);
    /**
     * retryTune re-tunes while mTuneRetries is below 2, so an error gets two re-tunes and the
     * third error reports onTuneFail.
     */
    private static final int MAX_TUNING_RETRIES = 2;
    /**
     * The video timeout task counts expiries: expiries 1 and 2 retry, and the third reports
     * onVideoTimeout and resets the count.
     */
    private static final int MAX_VIDEO_RETRIES = 3;
    /**
     * Also serves as the "any audio tag" value for mAudioComponentTag and the initial transaction
     * id.
     */
    private static final int NO_SERVICE = -1;
    private static final int NO_CHANNEL = -1;

    private Context mContext;

    /**
     * Cleared on tune failure, tuner stop or missing raw permission; mLastServiceEntry is not, so
     * it still names the last request.
     */
    private ServiceEntry mServiceEntry;
    private ServiceEntry mLastServiceEntry;
    private PlayerTuneState mState = PlayerTuneState.OFF;
    private TuneType mTuneType;
    /**
     * Set only by onListUpdated; playService does nothing while it is null, and tuneChannel
     * replays on the same channel only when it is set.
     */
    private List<Service> mServiceList;
    private boolean mIsDecodingAudio;
    private boolean mIsDecodingVideo;
    /**
     * Reset by each tuneChannel and set once the listener got a result or background audio
     * started; playService and switchChannel read it to avoid reporting success twice.
     */
    private boolean mTunerResponseSent;
    private boolean mAllowBgAudio;
    /**
     * Requested audio component tag; NO_SERVICE accepts whatever tag ChannelController is playing.
     */
    private int mAudioComponentTag = NO_SERVICE;

    /**
     * Id returned by the latest tuner request; onOperationFinished drops replies with any other
     * id, so a late reply to an older tune cannot act.
     */
    private int mTunerTransactionId = NO_SERVICE;
    
    /**
     * Set while parental control blocks the stream; video and audio timeouts are not scheduled
     * then.
     */
    private boolean isStreamBlocked = false;
    /**
     * Held weakly so the controller does not keep the screen listener alive; getListener returns
     * null once it is collected.
     */
    private WeakReference<OnPlayerStatusListener> mListener;

    private int mCurrentChannel = NO_CHANNEL;
    private int mCurrentServiceId = NO_SERVICE;
    private int mCurrentLinkedServiceId = NO_SERVICE;

    /**
     * Marks a tune requested from outside; it makes the tuner count as free for external use and
     * makes a listener change revoke the external tune.
     */
    private boolean mTunedFromExternalService = false;
    private int mTuneRetries = 0;

    private int mVideoRetries;
    private ChannelListHelper mChannelListHelper;
    /**
     * A single thread, so timeout tasks run one after another and away from the caller's thread.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Pending timeout; cancel(true) interrupts its task if it is already running.
     */
    private ScheduledFuture mScheduledFuture = null;
    private TimeoutType mTimeoutType = TimeoutType.TIMEOUT_TYPE_SERVICE_LIST;

    private boolean mVideoStarted = false;
    private boolean mAudioStarted = false;

    private PlayerController() {

    }

    /**
     * Keeps the application context so this long-lived object does not hold an activity.
     */
    PlayerController(Context context) {
        mContext = context.getApplicationContext();
        mChannelListHelper = ChannelListHelper.INSTANCE;
    }

    /**
     * Loads the shared channel list that tuneNextChannel, tunePreviousChannel and
     * canSwitchChannels rely on; the callback only logs.
     */
    void initialize() {
        mChannelListHelper.loadList(mContext, new ChannelListHelper.ChannelListHelperCallback() {

            @Override
            public void onListLoaded() {
                Logger.d(TAG, "onListLoaded() called");
            }
        });
    }

    /**
     * A null listener is ignored; when a different listener replaces one during an external tune,
     * the old one first gets onTuneExternalRevoked.
     */
    void setPlayerStatusListener(OnPlayerStatusListener listener) {
        if (listener != null) {
            if (getListener() != null && getListener() != listener && mTunedFromExternalService) {
                Logger.i(TAG, "Tuner requested by DTV");
                getListener().onTuneExternalRevoked();
            }
            mListener = new WeakReference<>(listener);
        }
    }

    /**
     * Clears only when the given listener is the registered one, so a late removal from an old
     * screen keeps a newer listener.
     */
    void removePlayerStatusListener(OnPlayerStatusListener listener) {
        if (mListener != null && (mListener.get() == listener)) {
            mListener = null;
        }
    }

    private OnPlayerStatusListener getListener() {
        return (mListener == null) ? null : mListener.get();
    }

    /**
     * If the channel is not tuned yet, this call asks the tuner to tune it. If the channel is already tuned and
     * streaming, playService is called to handle the services starting and stopping. A serviceEntry of null is
     * ignored.
     *
     * @param tuneType If demanded service will be played as a default (one-seg) service or if automatic tuning is
     *            needed.
     */
    synchronized void tuneChannel(ServiceEntry serviceEntry, boolean allowBgAudio, boolean tunedFromExternalService,
            TuneType tuneType, int audioComponentTag) {
        mTunedFromExternalService = tunedFromExternalService;
        if (serviceEntry != null) {
            Logger.i(TAG, "Tuning channel " + serviceEntry.getChannelNumber() + ", " + serviceEntry.getChannelName());
            // Resets retries and cancels any pending timeout so a timer from the previous request
            // cannot act on this one.
            mVideoRetries = 0;
            mTuneRetries = 0;
            stopTimeoutTimer();
            mServiceEntry = serviceEntry;
            mLastServiceEntry = serviceEntry;
            mAllowBgAudio = allowBgAudio;
            mIsDecodingVideo = false;
            mTunerResponseSent = false;
            mAudioComponentTag = audioComponentTag;
            mState = PlayerTuneState.TUNING;
            mTuneType = tuneType;
            broadcastTuneState();
            // Example: channel 20 is streaming and its service list is known, and another service
            // on channel 20 is requested; decoding stops and playService runs without re-tuning.
            if (mCurrentChannel == serviceEntry.getChannelNumber() && TunerController.getInstance().isStreaming()
                    && mServiceList != null) {
                Logger.i(TAG, "Channel already tuned, playing service");
                ChannelController.getInstance().stopIfDecoding();
                mTimeoutType = TimeoutType.TIMEOUT_TYPE_SERVICE_LIST;
                startTimeoutTimer();
                playService();
            } else {
                Logger.i(TAG, "Tuning to a different channel");
                mCurrentChannel = serviceEntry.getChannelNumber();
                // Clearing the current ids makes playService treat every service on the new
                // channel as new.
                mCurrentServiceId = NO_SERVICE;
                mCurrentLinkedServiceId = NO_SERVICE;
                // The listener is registered before the request so the reply can be delivered, and
                // the returned id becomes the one replies must match.
                TunerController.getInstance().registerResponseListener(this);
                mTunerTransactionId = TunerController.getInstance().tuneChannel(mContext, mCurrentChannel);
            }
        }
    }

    boolean isTunerFreeForExternal() {
        // The tuner counts as free when it is stopped or when the current tune came from outside.
        return TunerController.getInstance().isStopped() || mTunedFromExternalService;
    }

    synchronized void closeTuner() {
        Logger.i(TAG, "Closing tuner");
        // The stop request's id replaces the transaction id, so the TUNER_STOPPED reply is
        // accepted and clears the entry and listeners.
        stopTimeoutTimer();
        mTunedFromExternalService = false;
        mCurrentChannel = NO_CHANNEL;
        mCurrentServiceId = NO_SERVICE;
        mCurrentLinkedServiceId = NO_SERVICE;
        if (!TunerController.getInstance().isStopped()) {
            mTunerTransactionId = TunerController.getInstance().stopTuner();
        }

        // A check-in session is published only while the app lacks focus.
        if (!AppData.getInstance().getAppHasFocus()) {
            DTVCheckinHelper.publishSession(mContext);
        }
    }

    /**
     * Init mod service when in a MOD device.
     */
    void initModService() {
        // Does nothing on a device that is not a MOD variant; otherwise the returned id becomes
        // the current transaction.
        if (ModApi.get().isModVariant(mContext)) {
            mTunerTransactionId = TunerController.getInstance().initModService(mContext);
        }
    }

    /**
     * Shutdown mod service when in a MOD device.
     */
    void shutdownModService() {
        if (ModApi.get().isModVariant(mContext)) {
            mTunerTransactionId = TunerController.getInstance().shutdownModService(mContext);
        }
    }

    /**
     * Compares the requested service, linked service and audio tag with the current ones; a match
     * only reports success once, and a change scans the service list to start the fullSeg and
     * oneSeg streams.
     */
    private synchronized void playService() {

        int serviceId = mServiceEntry.getServiceId();
        int linkedServiceId;
        // The linked oneSeg companion is ignored for TUNE_TYPE_DONT_SWITCH or when the entry has
        // none.
        if (mTuneType == TuneType.TUNE_TYPE_DONT_SWITCH || mServiceEntry.getLinkedService() == null) {
            linkedServiceId = NO_SERVICE;
        } else {
            linkedServiceId = mServiceEntry.getLinkedService().getServiceId();
        }

        boolean isHD = AppData.getInstance().supportsHD();
        int tag = ChannelController.getInstance().getCurrentAudioTag();
        boolean forceOneSeg = (mTuneType == TuneType.TUNE_TYPE_AUTOMATIC_FORCE_ONESEG);

        // && binds tighter than ||, so this reads as (same service, same linked service and
        // matching tag) or a null list; with a null list nothing happens until onListUpdated.
        if (mCurrentServiceId == serviceId && mCurrentLinkedServiceId == linkedServiceId
                && (mAudioComponentTag == NO_SERVICE || mAudioComponentTag == tag) || mServiceList == null) {
            if (mServiceList != null && !mTunerResponseSent) {
                Logger.d(TAG, "Playing same service");
                stopTimeoutTimer();
                processTuneSuccess();
            }
        } else {
            // The current service is reset only when the main service or the audio tag changes; a
            // change of linked service alone keeps it.
            if (mCurrentServiceId != serviceId || (mAudioComponentTag != NO_SERVICE && mAudioComponentTag != tag)) {
                ChannelController.getInstance().resetCurrentService();
            }

            for (Service service : mServiceList) {

                boolean serviceFound = service.getServiceID() == serviceId;
                boolean linkedServiceFound = service.getServiceID() == linkedServiceId;
                boolean isCurrentServiceOneSeg = service.isOneSeg();

                if (serviceFound) {
                    // FullSeg branch: a non-oneSeg service on an HD device while fullSeg is not
                    // yet streaming.
                    if (!isCurrentServiceOneSeg && isHD && !ChannelController.getInstance().isFullSegStreaming()) {
                        Logger.d(TAG, "Full: Playing serviceId " + serviceId);
                        stopTimeoutTimer();
                        ChannelController.getInstance().playService(service, mAudioComponentTag);
                        // Success is reported unless oneSeg is forced, and not again when oneSeg
                        // is already streaming and a result was sent.
                        if (!ChannelController.getInstance().isOneSegStreaming() || !mTunerResponseSent) {
                            if (!forceOneSeg) {
                                processTuneSuccess();
                            }
                        }
                    } else if ((isCurrentServiceOneSeg || !isHD) && !ChannelController.getInstance().isOneSegStreaming()) {
                        Logger.d(TAG, "One: Playing(1) serviceId " + serviceId);
                        stopTimeoutTimer();
                        ChannelController.getInstance().playOneSegService(service, mAudioComponentTag);
                        if (isHD) {
                            Logger.i(TAG, "No fullSeg channel, playing oneSeg");
                            switchChannel(true, true, false);
                        } else {
                            processTuneSuccess();
                        }
                    }
                }

                // On HD devices the linked oneSeg service starts alongside; recording its id lets
                // the timeouts fall back to it.
                if (isHD && linkedServiceFound && !ChannelController.getInstance().isOneSegStreaming()) {
                    Logger.d(TAG, "One: Playing(2) serviceId " + linkedServiceId);

                    mCurrentLinkedServiceId = linkedServiceId;
                    ChannelController.getInstance().playOneSegService(service, mAudioComponentTag);
                    // The forced type is dropped to TUNE_TYPE_AUTOMATIC so later tunes do not
                    // force again, and retry=true makes switchChannel report success.
                    if (forceOneSeg) {
                        Logger.i(TAG, "Forced playing oneSeg");
                        mTuneType = TuneType.TUNE_TYPE_AUTOMATIC;
                        switchChannel(true, true, true);
                    } else if (mCurrentServiceId == NO_SERVICE && hasPoorFullSegSignal()) {
                        Logger.i(TAG, "Poor signal to play fullSeg, start playing oneSeg");
                        switchChannel(true, true, false);
                    }

                }
            }
            // Logs when, after the scan, the stream expected for this device is not streaming; an
            // empty list logs nothing.
            if ((mServiceList.size() > 0)
                    && (isHD && !ChannelController.getInstance().isFullSegStreaming() || (!isHD && !ChannelController
                            .getInstance().isOneSegStreaming()))) {
                Logger.e(TAG, "Service ID not found on service list: " + serviceId);
            }
        }
    }

    /**
     * Registers the channel listeners and notifies the player listener that the service was tuned successfully, or
     * starts audio only decoding when there is no listener and background audio is allowed.
     */
    private void processTuneSuccess() {
        mState = PlayerTuneState.TUNED;
        broadcastTuneState();
        // These listeners are registered only on success and removed again by
        // unregisterAllListeners on failure or stop.
        ChannelController.getInstance().setOnVideoStatusListener(this);
        ChannelController.getInstance().registerParentalListener(this);
        ChannelController.getInstance().setEPGListener(this);
        // Setting the current service here is what later playService calls compare against.
        mCurrentServiceId = mServiceEntry.getServiceId();
        if (getListener() != null) {
            getListener().onTuneSuccess();
            mTunerResponseSent = true;
        } else if (mAllowBgAudio) {
            Logger.i(TAG, "Starting audio only decoding");
            ChannelController.getInstance().stopIfDecoding();
            ChannelController.getInstance().startDecoding(null);
            mTunerResponseSent = true;
        }
    }

    private void broadcastTuneState() {
        Logger.d(TAG, "Broadcasting state changed. State=" + mState);
        // The intent carries no extras; receivers read the state with getTuneState.
        final Intent intent = new Intent("com.motorola.dtv.TUNE_STATE");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    PlayerTuneState getTuneState() {
        return mState;
    }

    @Override
    public synchronized void onOperationFinished(TunerController.TunerResponseListener.TunerResponse response,
            int transactionId) {

        // Check whether it belongs to the latest tune transaction, if not, ignore
        if (mTunerTransactionId != transactionId) {
            return;
        }

        switch (response) {
        case TUNER_RESPONSE_ERROR:
            retryTune();
            break;

        // After TUNE_OK the SDT timeout runs until the service list arrives through onListUpdated,
        // which stops it in playService.
        case TUNER_RESPONSE_TUNE_OK:
            Logger.i(TAG, "Channel tuned");
            mTimeoutType = TimeoutType.TIMEOUT_TYPE_SERVICE_LIST;
            startTimeoutTimer();
            ChannelController.getInstance().setServiceListListener(this);
            break;

        case TUNER_RESPONSE_TUNER_STOPPED:
            Logger.i(TAG, "Tuner stopped");
            stopTimeoutTimer();
            // The state is left unchanged here; only the entry is cleared and the listeners are
            // removed.
            mServiceEntry = null;
            OnPlayerStatusListener listener = getListener();
            if (listener != null) {
                listener.onTuneStopped();
                mTunerResponseSent = true;
            }
            unregisterAllListeners();
            break;
            
        // Same clean-up as a final tune failure, but the listener gets
        // onTuneFailedNoRawPermission.
        case TUNER_RESPONSE_MOD_INIT_NO_RAW_PERMISSION:
            Logger.i(TAG, "Mod raw permission revoked");
            stopTimeoutTimer();
            mCurrentChannel = NO_CHANNEL;
            mCurrentServiceId = NO_SERVICE;
            mServiceEntry = null;
            if (getListener() != null) {
                getListener().onTuneFailedNoRawPermission();
                mTunerResponseSent = true;
            }
            mState = PlayerTuneState.TUNE_FAILED;
            broadcastTuneState();
            unregisterAllListeners();
            break;

        default:
            break;
        }
    }

    /**
     * If tuning has more retries it tunes the channel again, if no more retries it will notify OnTuneFail.
     */
    private synchronized void retryTune() {
        // Example: mTuneRetries goes 0 to 1 to 2 on the first two errors; the third error fails,
        // resets the count and unregisters listeners.
        if (mTuneRetries < MAX_TUNING_RETRIES) {
            Logger.i(TAG, "Retrying tune");
            mTuneRetries++;
            mTunerTransactionId = TunerController.getInstance().tuneChannel(mContext, mCurrentChannel);
        } else {
            Logger.i(TAG, "Tuning failed");
            mTuneRetries = 0;
            mCurrentChannel = NO_CHANNEL;
            mCurrentServiceId = NO_SERVICE;
            mServiceEntry = null;
            if (getListener() != null) {
                getListener().onTuneFail();
                mTunerResponseSent = true;
            }
            mState = PlayerTuneState.TUNE_FAILED;
            broadcastTuneState();
            unregisterAllListeners();
        }
    }

    /**
     * After this no tuner replies reach this object until tuneChannel takes its new-channel path
     * and registers again.
     */
    private void unregisterAllListeners() {
        ChannelController.getInstance().removeEPGListener(this);
        ChannelController.getInstance().unregisterParentalListener(this);
        ChannelController.getInstance().removeOnVideoStatusListener(this);
        ChannelController.getInstance().removeServiceListListener(this);
        TunerController.getInstance().unregisterResponseListener(this);
    }

    /**
     * Cancels the pending timeout, then schedules the task for mTimeoutType.
     */
    private synchronized void startTimeoutTimer() {
        stopTimeoutTimer();
        Runnable timeoutTask;
        switch (mTimeoutType) {
        case TIMEOUT_TYPE_SERVICE_LIST:
            timeoutTask = new Runnable() {

                @Override
                public void run() {
                    // Read and switched outside the lock: the stream switch takes the selector and
                    // parental locks, whose listeners take this one.
                    boolean isOneSeg = ChannelController.getInstance().isCurrentOneSeg();
                    boolean fallBack;
                    synchronized (PlayerController.this) {
                        // A task cancelled while waiting for the lock does nothing.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        Logger.i(TAG, "SDT timeout");
                        // With a linked oneSeg service and a stream that is not oneSeg, the
                        // timeout switches to oneSeg instead of failing.
                        fallBack = mCurrentLinkedServiceId != NO_SERVICE && !isOneSeg;
                        if (!fallBack) {
                            mCurrentServiceId = NO_SERVICE;
                            if (getListener() != null) {
                                getListener().onTuneFail();
                                mTunerResponseSent = true;
                            }
                            mState = PlayerTuneState.TUNE_FAILED;
                            broadcastTuneState();
                        }
                    }
                    if (fallBack) {
                        switchChannel(true, true, false);
                    }
                }
            };
            mScheduledFuture = mScheduler.schedule(timeoutTask, SDT_TIMEOUT, TimeUnit.MILLISECONDS);
            break;
        case TIMEOUT_TYPE_VIDEO:
            // No video timeout is scheduled while the stream is blocked.
            if (!isStreamBlocked) {
                timeoutTask = new Runnable() {

                    @Override
                    public void run() {
                        // As for the SDT timeout, the switch runs outside the lock.
                        boolean isOneSeg = ChannelController.getInstance().isCurrentOneSeg();
                        boolean fallBack = false;
                        synchronized (PlayerController.this) {
                            // A task cancelled while waiting for the lock does nothing.
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            // Example: expiries 1 and 2 retry and the third, with mVideoRetries at
                            // 3, reports the timeout.
                            mVideoRetries++;
                            if (mVideoRetries >= MAX_VIDEO_RETRIES) {
                                Logger.i(TAG, "Video timeout");
                                if (getListener() != null) {
                                    getListener().onVideoTimeout();
                                }
                                mVideoRetries = 0;
                                mState = PlayerTuneState.NOT_AVAILABLE;
                                broadcastTuneState();
                            } else {
                                Logger.i(TAG, "Retrying video");
                                // FullSeg that never reached PLAYING falls back to the linked
                                // oneSeg service first.
                                if (mCurrentLinkedServiceId != NO_SERVICE && !isOneSeg
                                        && mState != PlayerTuneState.PLAYING) {
                                    fallBack = true;
                                } else if (!ChannelController.getInstance().isRecording() && !mVideoStarted) {
                                    if (isOneSeg) {
                                        Logger.d(TAG, "Retrying tune on oneSeg service");
                                        mTuneType = TuneType.TUNE_TYPE_AUTOMATIC_FORCE_ONESEG;
                                    }
                                    mCurrentServiceId = NO_SERVICE;
                                    mTunerTransactionId = TunerController.getInstance().tuneChannel(mContext, mCurrentChannel);
                                } else {
                                    // While recording or after video has started, only the timer
                                    // is re-armed for another period.
                                    startTimeoutTimer();
                                }
                            }
                        }
                        if (fallBack) {
                            switchChannel(true, true, false);
                        }
                    }
                };
                mScheduledFuture = mScheduler.schedule(timeoutTask, VIDEO_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            break;
        case TIMEOUT_TYPE_AUDIO:
            if (!isStreamBlocked) {
                timeoutTask = new Runnable() {

                    @Override
                    public void run() {
                        synchronized (PlayerController.this) {
                            // Fires only if the audio timeout is still the current kind and no
                            // audio has started.
                            if (!Thread.currentThread().isInterrupted()
                                    && mTimeoutType == TimeoutType.TIMEOUT_TYPE_AUDIO && !mAudioStarted) {
                                Logger.i(TAG, "Audio timeout");
                                mState = PlayerTuneState.NOT_AVAILABLE;
                                broadcastTuneState();
                            }
                        }
                    }
                };
                mScheduledFuture = mScheduler.schedule(timeoutTask, VIDEO_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            break;
        }

    }

    /**
     * A task cancelled while it waits for this object's lock sees its interrupt flag and returns.
     */
    private synchronized void stopTimeoutTimer() {
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
        }
    }

    /**
     * Handles when the video decoder is ready to decode service.
     */
    void videoDecodingStarted() {
        mVideoStarted = false;
        stopTimeoutTimer();
        mTimeoutType = TimeoutType.TIMEOUT_TYPE_VIDEO;
        if (!isStreamBlocked && mCurrentChannel != NO_CHANNEL) {
            startTimeoutTimer();
        }
        mIsDecodingVideo = true;
    }

    void videoDecodingStopped() {
        stopTimeoutTimer();
        mIsDecodingVideo = false;
    }

    /**
     * Returns the current playing service, null for none.
     */
    ServiceEntry getCurrentServiceEntry() {
        return mServiceEntry;
    }

    ServiceEntry getLastServiceEntry() {
        return mLastServiceEntry;
    }

    /**
     * Each new list replaces the old one and runs playService again.
     */
    @Override
    public synchronized void onListUpdated(List<Service> serviceList) {
        Logger.d(TAG, "Service list received");
        mServiceList = serviceList;
        playService();
    }

    /**
     * First frame: retries reset, state becomes PLAYING and the pending timeout stops.
     */
    @Override
    public void onVideoStarted(int width, int height) {
        mVideoStarted = true;
        mVideoRetries = 0;
        mState = PlayerTuneState.PLAYING;
        broadcastTuneState();
        stopTimeoutTimer();
        if (getListener() != null) {
            getListener().onVideoStarted(width, height);
        }
    }

    /**
     * A frozen picture re-arms the video timeout, whose expiries retry or report onVideoTimeout.
     */
    @Override
    public void onVideoFrozen() {
        if (getListener() != null) {
            getListener().onVideoFrozen();
        }
        mTimeoutType = TimeoutType.TIMEOUT_TYPE_VIDEO;
        startTimeoutTimer();
    }

    @Override
    public void notifyChannelBlocked() {
        Logger.i(TAG, "Channel blocked by parental control");
        isStreamBlocked = true;
        // Clearing mVideoStarted lets a video timeout after unblocking re-tune instead of only
        // re-arming.
        mVideoStarted = false;
        stopTimeoutTimer();
        mState = PlayerTuneState.PARENTAL_BLOCKED;
        broadcastTuneState();
    }

    @Override
    public void notifyChannelUnblocked() {
        Logger.i(TAG, "Channel unblocked by parental control");
        isStreamBlocked = false;
        // Video decoding gives TUNED plus a video timeout until the first frame; audio-only
        // decoding gives PLAYING; otherwise TUNED. The state changes only if it is still
        // PARENTAL_BLOCKED.
        PlayerTuneState state = PlayerTuneState.TUNED;
        if (mIsDecodingVideo) {
            mTimeoutType = TimeoutType.TIMEOUT_TYPE_VIDEO;
            startTimeoutTimer();
        } else if (mIsDecodingAudio) {
            state = PlayerTuneState.PLAYING;
        }
        if (mState == PlayerTuneState.PARENTAL_BLOCKED) {
            mState = state;
            broadcastTuneState();
        }
    }

    @Override
    public void onEPGEventUpdate() {
        Logger.d(TAG, "EPG updated");
        // Receivers get no extras and reload EPG data themselves.
        final Intent intent = new Intent("com.motorola.dtv.EPG_UPDATED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Tunes the next channel on the channel list, if channels can be switched.
     */
    void tuneNextChannel(boolean allowBgAudio) {
        Logger.d(TAG, "Tune next channel");
        // Does nothing when switching is not allowed, the position is negative or there is no
        // entry; otherwise the channel id is saved for tuneLastChannel and a check-in change is
        // recorded.
        if (canSwitchChannels()) {
            int currentPos = mChannelListHelper.goToNextChannel();
            ServiceEntry entry = mChannelListHelper.getCurrentServiceEntry();
            if (currentPos >= 0 && entry != null) {
                tuneChannel(entry, allowBgAudio, false, TuneType.TUNE_TYPE_AUTOMATIC, NO_SERVICE);

                DTVPreference.setChannelId(mContext, entry.getId());

                DTVCheckinHelper.addChannelChange(CheckinChannelChange.NOTIFICATION, entry.getId());
            }

        }
    }

    /**
     * Tunes the previous channel on the channel list, if channels can be switched.
     */
    void tunePreviousChannel(boolean allowBgAudio) {
        Logger.d(TAG, "Tune next channel");
        // Same flow as tuneNextChannel, moving backwards in the list.
        if (canSwitchChannels()) {
            int currentPos = mChannelListHelper.goToPreviousChannel();
            ServiceEntry entry = mChannelListHelper.getCurrentServiceEntry();
            if (currentPos >= 0 && entry != null) {
                tuneChannel(entry, allowBgAudio, false, TuneType.TUNE_TYPE_AUTOMATIC, NO_SERVICE);

                DTVPreference.setChannelId(mContext, entry.getId());

                DTVCheckinHelper.addChannelChange(CheckinChannelChange.NOTIFICATION, entry.getId());
            }
        }
    }

    /**
     * Returns whether the channel list helper allows switching channels.
     */
    boolean canSwitchChannels() {
        // The shared channel list helper decides this.
        return mChannelListHelper.canSwitchChannels();
    }

    /**
     * Tunes last tuned channel
     */
    void tuneLastChannel(boolean allowBgAudio) {
        Logger.d(TAG, "Tune last channel");
        // Looks up the saved channel id in the service list from the database; an empty list or an
        // id not found tunes nothing.
        int currentChannelId = DTVPreference.getChannelId(mContext);
        List<ServiceEntry> list = ServiceDBHelper.getInstance().getServiceList(mContext, false);
        if (list != null && list.size() > 0) {
            int listPos = ServiceListUtil.getServicePosOnList(list, currentChannelId);
            if (listPos >= 0) {
                ServiceEntry entry = list.get(listPos);
                tuneChannel(entry, allowBgAudio, false, TuneType.TUNE_TYPE_AUTOMATIC, NO_SERVICE);
            }
        }
    }

    void onAudioStarted() {
        // Acts only on the first start after audioDecodingStarted, and stops the timer only when
        // it is the audio timeout so a pending video timeout stays.
        if (!mAudioStarted) {
            mAudioStarted = true;
            mState = PlayerTuneState.PLAYING;
            broadcastTuneState();
            if (mTimeoutType == TimeoutType.TIMEOUT_TYPE_AUDIO) {
                stopTimeoutTimer();
            }
        }
    }
    
    void audioDecodingStarted() {
        // Clears mAudioStarted so the audio timeout can fire; mIsDecodingAudio lets unblocking
        // choose PLAYING.
        mAudioStarted = false;
        mIsDecodingAudio = true;
        if (!isStreamBlocked) {
            mTimeoutType = TimeoutType.TIMEOUT_TYPE_AUDIO;
            startTimeoutTimer();          
        }      
    }
    
    void audioDecodingStopped() {
        mIsDecodingAudio = false;
        // A pending video timeout is left running.
        if (mTimeoutType == TimeoutType.TIMEOUT_TYPE_AUDIO) {
            stopTimeoutTimer();
        }
    }

    /**
     * After a successful stream switch, a switch while already reporting in an active state arms
     * the video timeout and tells the listener; a retry or a first result reports success. A
     * failed switch re-tunes while tuning and notifies the UI otherwise.
     */
    void switchChannel(boolean oneseg, boolean notifyListener, boolean retry) {
        Logger.i(TAG, "Switch to " + (oneseg ? "oneSeg" : "fullSeg") + " service");
        stopTimeoutTimer();
        if (ChannelController.getInstance().switchStream(oneseg)) {
            if (!retry && mTunerResponseSent && mState != PlayerTuneState.OFF && mState != PlayerTuneState.TUNE_FAILED
                    && mState != PlayerTuneState.TUNING) {
                mTimeoutType = TimeoutType.TIMEOUT_TYPE_VIDEO;
                startTimeoutTimer();
                if (getListener() != null) {
                    getListener().onChannelSwitch(notifyListener);
                }
            } else {
                processTuneSuccess();
            }
        } else {
            if (mState == PlayerTuneState.OFF || mState == PlayerTuneState.TUNE_FAILED
                    || mState == PlayerTuneState.TUNING) {
                Logger.i(TAG, "Channel switch failed, retrying tune");
                retryTune();
            } else {
                Logger.i(TAG, "Channel switch failed, notify UI");
                if (getListener() != null) {
                    getListener().onChannelSwitchFailed();
                }
            }
        }
    }

    /**
     * Verify if signal is good to start full seg or try one seg first
     *
     * @return true if should try oneSeg
     */
    private boolean hasPoorFullSegSignal() {
        // A null signal returns false, so fullSeg is tried.
        Signal signal = TunerController.getInstance().getSignal();
        if (signal == null) {
            return false;
        }
        Logger.i(TAG, "Signal level = " + signal.getRssi() + "dBm" + ", berA=" + signal.getBerA() + ", berB=" + signal.getBerB()
                + ", perA=" + signal.getPerA() + ", perB=" + signal.getPerB() + ", CN=" + signal.getCn());
        // Any one limit means poor: e.g. RSSI of -90 dBm is below -85, so oneSeg is tried first.
        return (signal.getRssi() < -85.0 || signal.getCn() < 7 || signal.getPerB() > 5E06);
    }
}
