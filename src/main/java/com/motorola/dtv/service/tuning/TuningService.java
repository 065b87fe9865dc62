/*
 * Runs scheduled recordings in the background, driven by intents from three static starters that
 * each carry an operation code. A record request either tunes the event's channel directly or, if
 * a recording is already running, parks the event in mNextEvent and stops the current recording;
 * onRecordingFinished then tunes the parked event. A successful tune starts the recording, and the
 * recording callbacks end the service, closing the tuner unless a stop asked to keep it open. Both
 * listener roles are registered on the shared ChannelController singleton. mEvent, mNextEvent,
 * mStartId and mCloseTunerOnFinish carry state between these callbacks.
 */
package com.motorola.dtv.service.tuning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.OnPlayerStatusListener;
import com.motorola.dtv.player.TuneType;
import com.motorola.dtv.recording.RecordingHelper;
import com.motorola.dtv.recording.RecordingStatusListener;
import com.motorola.dtv.service.DTVIntentService;
import com.motorola.dtv.util.Logger;

import java.util.List;

public class TuningService extends DTVIntentService implements OnPlayerStatusListener, RecordingStatusListener {

    private static final String TAG = TuningService.class.getSimpleName();

    /**
     * Extra keys shared by the static starters and onHandleIntent; the "event" key for the bundled
     * entry is written inline in both places.
     */
    private static final String TUNING_SERVICE_EXTRA_OPERATION = "operation";
    private static final String TUNING_SERVICE_EXTRA_CLOSE_TUNER = "close_tuner";

    /**
     * onHandleIntent reads the code with -1 as default, so an intent without one matches no case
     * and is ignored.
     */
    private static final int TUNING_SERVICE_OPERATION_RECORD = 0;
    private static final int TUNING_SERVICE_OPERATION_ATTACH = 1;
    private static final int TUNING_SERVICE_OPERATION_STOP = 2;

    /**
     * mEvent is the entry being tuned or recorded; mNextEvent holds an entry that is tuned only
     * after the current recording finishes.
     */
    private SchedulingEntry mEvent = null;
    private SchedulingEntry mNextEvent = null;
    /**
     * finishService passes this to stopSelf(int), which under the Android Service contract stops
     * only if no newer start request has arrived.
     */
    private int mStartId;
    /**
     * Read by onRecordingFinished: true tears the tuner down, false only stops the service. Each
     * record request resets it to true, and a stop that keeps the tuner open clears it.
     */
    private boolean mCloseTunerOnFinish = true;

    public TuningService() {
        super(TAG);
    }

    public TuningService(final String name) {
        super(name);
    }

    /**
     * The entry travels as a Bundle under "event" and is rebuilt in onHandleIntent with
     * SchedulingEntry.fromBundle.
     */
    public static void startEventRecording(Context context, SchedulingEntry event) {
        Intent intent = new Intent(context, TuningService.class);
        intent.putExtra("event", event.toBundle());
        intent.putExtra(TUNING_SERVICE_EXTRA_OPERATION, TUNING_SERVICE_OPERATION_RECORD);

        context.startService(intent);
    }

    public static void attachCurrentRecording(Context context) {
        Intent intent = new Intent(context, TuningService.class);
        intent.putExtra(TUNING_SERVICE_EXTRA_OPERATION, TUNING_SERVICE_OPERATION_ATTACH);

        context.startService(intent);
    }

    /**
     * With closeTuner false the tuner stays open after the recording stops; onHandleIntent treats
     * a missing value as true.
     */
    public static void stopRecording(Context context, boolean closeTuner) {
        Intent intent = new Intent(context, TuningService.class);
        intent.putExtra(TUNING_SERVICE_EXTRA_OPERATION, TUNING_SERVICE_OPERATION_STOP);
        intent.putExtra(TUNING_SERVICE_EXTRA_CLOSE_TUNER, closeTuner);

        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent, int startId) {
        if (intent != null) {
            // Overwritten on every intent, so a later finish is matched against the newest start
            // request.
            mStartId = startId;

            Bundle extras = intent.getBundleExtra("event");
            SchedulingEntry entry = SchedulingEntry.fromBundle(extras);

            final int operation = intent.getIntExtra(TUNING_SERVICE_EXTRA_OPERATION, -1);
            switch (operation) {
                case TUNING_SERVICE_OPERATION_RECORD:
                    startRecording(entry);
                    break;
                case TUNING_SERVICE_OPERATION_ATTACH:
                    attachExistingRecording();
                    break;
                case TUNING_SERVICE_OPERATION_STOP:
                    final boolean closeTuner = intent.getBooleanExtra(
                            TUNING_SERVICE_EXTRA_CLOSE_TUNER, true);
                    stopRecording(closeTuner);
                    break;
            }
        }
    }

    /**
     * Does nothing for a null event. If a recording is running, the listener is registered before
     * the stop so that onRecordingFinished reaches this service and tunes the parked event.
     */
    private void startRecording(SchedulingEntry event) {
        Logger.d(TAG, "startRecording");

        if (event != null) {
            mCloseTunerOnFinish = true;

            NotificationController.getInstance().showRecordingNotification(getApplicationContext());

            if (ChannelController.getInstance().isRecording()) {
                // save event to be sheduled when recording state changes
                mNextEvent = event;

                // stop previous recording
                ChannelController.getInstance().setRecordingStatusListener(this);
                ChannelController.getInstance().stopRecording();
            } else {
                mEvent = event;
                tuneService();
            }
        }
    }

    /**
     * The target must match both the service id and the channel number of mEvent. The loop does
     * not break, so when several entries match, the last one wins. With no match, the tuner is
     * shut down and the service ends.
     */
    private void tuneService() {
        ServiceEntry toTune = null;

        List<ServiceEntry> serviceList = ServiceDBHelper.getInstance().getServiceList(this, false);

        for (ServiceEntry service : serviceList) {
            if (service.getServiceId() == mEvent.getServiceId()
                    && service.getChannelNumber() == mEvent.getChannelNumber()) {
                toTune = service;
            }
        }

        if (toTune != null) {
            // Any decoding in progress is stopped before the recording channel is tuned.
            ChannelController.getInstance().stopIfDecoding();

            Logger.d(TAG, "Tuning channel");
            boolean changeChannelOneSegWarning = RecordingHelper.isOneSegRecording(this,
                    toTune);
            final TuneType tuneType = changeChannelOneSegWarning
                                ? TuneType.TUNE_TYPE_AUTOMATIC_FORCE_ONESEG
                                : TuneType.TUNE_TYPE_AUTOMATIC;
            // Registered before tuneChannel so that onTuneSuccess or onTuneFail reports back here.
            ChannelController.getInstance().setPlayerStatusListener(this);
            ChannelController.getInstance().tuneChannel(toTune, false, tuneType,
                    CheckinChannelChange.SELF_TUNE);
        } else {
            Logger.e(TAG, "Selected channel not available, aborting...");
            finishServiceStopTuner();
        }
    }

    /**
     * Clears mNextEvent so that the attached recording's finish ends the service instead of tuning
     * a leftover event. If setRecordingStatusListener returns false, the service stops at once.
     */
    private void attachExistingRecording() {
        Logger.d(TAG, "Attaching TuningService to existing recording");

        mNextEvent = null;

        if (!ChannelController.getInstance().setRecordingStatusListener(this)) {
            finishService();
        }
    }

    private void finishService() {
        Logger.d(TAG, "Finishing TuningService");
        stopSelf(mStartId);
    }

    /**
     * With closeTuner true, the service keeps running until onRecordingFinished closes the tuner.
     * With false, it clears the flag, refreshes the notification and stops immediately.
     */
    private void stopRecording(boolean closeTuner) {
        Logger.d(TAG, "Stop recording");

        ChannelController.getInstance().stopRecording();

        if (!closeTuner) {
            mCloseTunerOnFinish = false;
            NotificationController.getInstance().updateNotification(getApplicationContext());
            finishService();
        }
    }

    /**
     * Full teardown in this order: stop recording, close the tuner, reset mute, shut down the mod
     * service, hide the notification, then stop the service. Used for missing channels, failed
     * tuning and recording errors.
     */
    private void finishServiceStopTuner() {
        ChannelController.getInstance().stopRecording();
        ChannelController.getInstance().closeTuner();
        ChannelController.getInstance().resetMuteStatus();
        ChannelController.getInstance().shutdownModService();
        NotificationController.getInstance().hideNotification(getApplicationContext());
        finishService();
    }

    @Override
    public void onVideoStarted(int width, int height) {
        // Nothing to do
    }

    @Override
    public void onVideoFrozen() {
        // Nothing to do
    }

    @Override
    public void onVideoTimeout() {
        // Nothing to do
    }

    @Override
    public void onChannelSwitch(boolean playerSelected) {
        // Nothing to do
    }

    @Override
    public void onChannelSwitchFailed() {
        // Nothing to do
    }

    /**
     * Stops the service and reports true to the caller.
     */
    @Override
    public boolean onListenerDetached() {
        finishService();
        return true;
    }

    @Override
    public void onTuneSuccess() {
        Logger.d(TAG, "Channel tuned successfully");
        // Records under mEvent's channel name. Passing this sends the recording callbacks below to
        // this service.
        ChannelController.getInstance().startRecording(getApplicationContext(),
                mEvent.getChannelName(), this);
    }

    @Override
    public void onTuneFail() {
        Logger.e(TAG, "Error tuning to a channel, recording aborted.");
        finishServiceStopTuner();
    }

    /**
     * Treated the same as any other tune failure.
     */
    @Override
    public void onTuneFailedNoRawPermission() {
        onTuneFail();
    }

    @Override
    public void onTuneExternalRevoked() {
    }

    @Override
    public void onTuneStopped() {
    }

    @Override
    public void onRecordingStarted() {
        Logger.d(TAG, "Recording started");
        DTVCheckinHelper.sendRecording();
    }

    @Override
    public void onRecordingFinished(boolean moved) {
        Logger.d(TAG, "Recording finished");
        // The listener is detached first, then the next step is chosen. A parked event is tuned
        // (for example, one that startRecording queued while another recording was running);
        // otherwise the tuner is closed or left open as mCloseTunerOnFinish says.
        ChannelController.getInstance().setRecordingStatusListener(null);
        if (mNextEvent != null) {
            mEvent = mNextEvent;
            mNextEvent = null;

            Logger.d(TAG, "Going to next event");
            tuneService();
        } else if (mCloseTunerOnFinish) {
            finishServiceStopTuner();
        } else {
            finishService();
        }
    }

    @Override
    public void onRecordingProgress(long size) {
        // Nothing to do
    }

    /**
     * Each of the three error callbacks detaches the listener and tears down the tuner, leaving
     * any event in mNextEvent untuned.
     */
    @Override
    public void onOutOfSpaceError() {
        Logger.d(TAG, "No space on storage, recording aborted.");
        ChannelController.getInstance().setRecordingStatusListener(null);
        finishServiceStopTuner();
    }

    @Override
    public void onRecordingError() {
        Logger.d(TAG, "Error while recording");
        ChannelController.getInstance().setRecordingStatusListener(null);
        finishServiceStopTuner();
    }

    @Override
    public void onRecordingStorageError() {
        Logger.d(TAG, "Storage error while recording");
        ChannelController.getInstance().setRecordingStatusListener(null);
        finishServiceStopTuner();
    }

}
