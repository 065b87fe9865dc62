/*
 * Shows and maintains the app's playback and recording notification, and runs the commands its
 * buttons send back. Each start intent carries an int command under NOTIFICATION_COMMAND_KEY, and
 * onHandleIntent dispatches on it. Start commands put the service in the foreground, take a
 * partial wake lock and listen for the sleep-timer broadcast. Stop and power-off commands undo
 * those steps and stop the service. Button commands act through NotificationHelper and then
 * rebuild the notification. mIsForeground decides whether a stop tears down the foreground
 * notification or cancels the plain ongoing one posted under the same id 1.
 */
package com.motorola.dtv.service.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.service.DTVIntentService;
import com.motorola.dtv.util.AppData;

public class NotificationService extends DTVIntentService {

    /**
     * Declared here but not read in this class; power-off requests arrive as
     * NOTIFICATION_COMMAND_POWER_OFF in the command extra.
     */
    public static final String ACTION_POWER_OFF = "power_off";

    /**
     * Intent extra key that holds one of the NOTIFICATION_COMMAND_* values; onHandleIntent
     * defaults it to -1, which matches no case, so the intent is ignored.
     */
    public static final String NOTIFICATION_COMMAND_KEY = "command";

    public static final int NOTIFICATION_COMMAND_START_RECORDING = 0;

    public static final int NOTIFICATION_COMMAND_STOP = 1;

    public static final int NOTIFICATION_COMMAND_START_PLAYING = 2;

    public static final int NOTIFICATION_COMMAND_PLAYING_REMOVE_FOREGROUND = 3;

    public static final int NOTIFICATION_COMMAND_POWER_OFF = 4;

    public static final int NOTIFICATION_COMMAND_STOP_RECORDING = 5;

    public static final int NOTIFICATION_COMMAND_MUTE = 6;

    public static final int NOTIFICATION_COMMAND_PAUSE = 7;

    public static final int NOTIFICATION_COMMAND_PREVIOUS_CHANNEL = 8;

    public static final int NOTIFICATION_COMMAND_NEXT_CHANNEL = 9;

    public static final int NOTIFICATION_COMMAND_UPDATE_NOTIFICATION = 10;

    /**
     * Request codes for the button PendingIntents. Android matches PendingIntents without
     * comparing extras, so each button needs its own code, or FLAG_UPDATE_CURRENT would overwrite
     * one button's command with another's.
     */
    private static final int POWER_OFF_ID = 1;

    private static final int STOP_RECORDING_ID = 2;

    private static final int MUTE_ID = 3;

    private static final int PAUSE_ID = 4;

    private static final int PREVIOUS_CHANNEL_ID = 5;

    private static final int NEXT_CHANNEL_ID = 6;

    /**
     * Created in onCreate; every notification build and command reads playback and recording state
     * through it.
     */
    private NotificationHelper mNotificationHelper;

    /**
     * Non-null only while registered with LocalBroadcastManager; unregisterSleepReceiver relies on
     * this to avoid a double unregister.
     */
    private BroadcastReceiver mSleepReceiver;

    /**
     * Null whenever no lock is held by this service; releaseWakeLock clears it after releasing.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * True between startForeground and stopForeground. It chooses the teardown path in
     * stopNotification and gates updateForegroundNotification.
     */
    private boolean mIsForeground = false;

    /**
     * Start id of the latest intent, kept so onDestroy can pass it to stopSelf through
     * stopNotification.
     */
    private int mStartId;

    public NotificationService(String name) {
        super(name);
    }

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     */
    public NotificationService() {
        this("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every branch of onHandleIntent uses the
        // helper.
        mNotificationHelper = new NotificationHelper(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the service is destroyed while still in the foreground, this removes the
        // notification, cleans up the helper and releases the wake lock so none of them outlive
        // it.
        if (mIsForeground) {
            stopNotification(mStartId);
        }
        unregisterSleepReceiver();
    }

    @Override
    protected void onHandleIntent(Intent intent, int startId) {
        if (intent == null) {
            return;
        }
        int command = intent.getIntExtra(NOTIFICATION_COMMAND_KEY, -1);
        // Stored before dispatch so a later onDestroy stops the service with the most recent id.
        mStartId = startId;
        switch (command) {
            // Recording and playing share the same setup and differ only in the isRecording flag
            // passed to the notification builders.
            case NOTIFICATION_COMMAND_START_RECORDING:
                showForegroundNotification(true);
                requestWakeLock();
                registerSleepReceiver();
                break;

            case NOTIFICATION_COMMAND_START_PLAYING:
                showForegroundNotification(false);
                requestWakeLock();
                registerSleepReceiver();
                break;

            case NOTIFICATION_COMMAND_STOP:
                // stopNotification takes the foreground or ongoing teardown path according to
                // mIsForeground, then stops the service.
                stopNotification(startId);
                unregisterSleepReceiver();
                break;

            // Demotes the service from the foreground without dropping the notification.
            // stopForeground(false) keeps it visible, and it is then reposted as a plain ongoing
            // notification under id 1. mIsForeground is cleared before the repost, so later button
            // updates skip it and a later stop cancels id 1 directly.
            case NOTIFICATION_COMMAND_PLAYING_REMOVE_FOREGROUND:
                hideOngoingNotification();
                stopForeground(false);
                mIsForeground = false;
                AppData.getInstance().setForegroundServiceExecuting(false);
                showPlayingOnGoingNotification();
                releaseWakeLock();
                unregisterSleepReceiver();
                break;

            case NOTIFICATION_COMMAND_POWER_OFF:
                // The helper's power-off runs before the notification teardown; its boolean result
                // is ignored here, unlike in onTaskRemoved.
                mNotificationHelper.powerOff(this);
                stopNotification(startId);
                unregisterSleepReceiver();
                break;

            case NOTIFICATION_COMMAND_STOP_RECORDING:
                // Only asks the helper to stop; the notification stays until a STOP or POWER_OFF
                // command arrives.
                mNotificationHelper.stopRecording(this);
                break;

            case NOTIFICATION_COMMAND_MUTE:
                // Each button command changes state first and then rebuilds the notification, so
                // icons and labels such as mute versus unmute reflect the new state.
                toggleMute();
                updateForegroundNotification();
                break;

            case NOTIFICATION_COMMAND_PAUSE:
                togglePause();
                updateForegroundNotification();
                break;
            case NOTIFICATION_COMMAND_PREVIOUS_CHANNEL:
                mNotificationHelper.tunePreviousChannel();
                updateForegroundNotification();
                break;
            case NOTIFICATION_COMMAND_NEXT_CHANNEL:
                mNotificationHelper.tuneNextChannel();
                updateForegroundNotification();
                break;
            case NOTIFICATION_COMMAND_UPDATE_NOTIFICATION:
                updateForegroundNotification();
                break;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Closes the app's notification only when the helper reports that powering off took place.
        if (mNotificationHelper.powerOff(this)) {
            NotificationController.getInstance().hideNotification(this);
        }
    }

    private Notification.Builder getNotificationBuilder(String channel) {
        // Notification channels exist from Android O, so the channel id is only passed on O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, channel);
        } else {
            return new Notification.Builder(this);
        }
    }

    /**
     * Precondition: called with the start id of the current command so stopSelf(startId) does not
     * stop the service when a newer start is pending. Example: a STOP handled as id 3 while id 4
     * is queued leaves the service running.
     */
    private void stopNotification(int startId) {
        if (mIsForeground) {
            hideForegroundNotification();
            releaseWakeLock();
        } else {
            hidePlayingOnGoingNotification();
            mNotificationHelper.cleanup();
        }
        stopSelf(startId);
    }

    private void showForegroundNotification(boolean isRecording) {
        // init() runs before building because the builders query the helper for channel, text,
        // mute and recording state.
        mNotificationHelper.init();
        // Id 1 is shared by the foreground notification, the demoted ongoing one and
        // updateForegroundNotification, so each replaces the same entry.
        int notificationId = 1;
        startForeground(notificationId, getForegroundNotification(notificationId, isRecording));
        mIsForeground = true;
        AppData.getInstance().setForegroundServiceExecuting(true);
    }

    private Notification getForegroundNotification(int notificationId, boolean isRecording) {
        Notification notification;
        // Versions before Android N get a simpler layout without MediaStyle; N and later get
        // channel text and compact media buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notification = getMForegroundNotification(notificationId, isRecording);
        } else {
            notification = getNForegroundNotification(notificationId, isRecording);
        }
        return notification;
    }

    private Notification getMForegroundNotification(int notificationId, boolean isRecording) {
        PendingIntent pendingIntent = getOpenAppPendingIntent(notificationId);
        Notification.Builder notificationBuilder = getNotificationBuilder("low_channel")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_not_small_icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setColor(getColor(R.color.primary));

        // isRecording comes from the caller, but the helper's own state is also checked, so
        // updates that pass false still show recording controls while a recording runs.
        if (isRecording || mNotificationHelper.isRecording()) {
            notificationBuilder.setContentText(getText(R.string.recording_notification))
                    .addAction(getStopAction())
                    .addAction(getPauseAction());
            if (mNotificationHelper.canShowMuteUnmute()) {
                notificationBuilder.addAction(getMuteAction());
            }
        } else {
            notificationBuilder.setContentText(getText(R.string.playing_notification))
                    .addAction(getPowerOffAction());
        }

        return notificationBuilder.build();
    }

    private Notification getNForegroundNotification(int notificationId, boolean isRecording) {
        PendingIntent pendingIntent = getOpenAppPendingIntent(notificationId);
        boolean canMuteUnmute = mNotificationHelper.canShowMuteUnmute();
        boolean canSwitchChannels = mNotificationHelper.canShowSwitchChannels();
        Notification.Builder notificationBuilder = getNotificationBuilder("low_channel")
                .setSmallIcon(R.drawable.ic_not_small_icon)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setColor(getColor(R.color.primary_text))
                .setContentText(mNotificationHelper.getInformationText())
                .setContentTitle(mNotificationHelper.getChannelText());

        if (isRecording || mNotificationHelper.isRecording()) {
            // The subtitle follows the helper's pause state, so pausing through the button
            // switches it from recording to paused on the next rebuild.
            notificationBuilder.setSubText(getString(mNotificationHelper.isPaused()
                    ? R.string.notification_paused : R.string.notification_recording))
                    .addAction(getStopAction())
                    .addAction(getPauseAction());
            if (canMuteUnmute) {
                notificationBuilder.addAction(getMuteAction());
            }
            notificationBuilder.addAction(getPowerOffAction());
            // Compact-view indices point into the order actions were added. With mute the order is
            // Stop 0, Pause 1, Mute 2, Power 3, so 0,1,2 shows all but power. Without mute it is
            // Stop 0, Pause 1, Power 2, so 0,1 shows stop and pause.
            if (canMuteUnmute) {
                notificationBuilder.setStyle(
                        new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
            } else {
                notificationBuilder.setStyle(
                        new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            }
        } else {
            notificationBuilder
                    .setSubText(getText(R.string.notification_now_playing));

            if (canSwitchChannels) {
                notificationBuilder.addAction(getPreviousChannelAction());
                notificationBuilder.addAction(getNextChannelAction());
            }
            if (canMuteUnmute) {
                notificationBuilder.addAction(getMuteAction());
            }
            notificationBuilder.addAction(getPowerOffAction());


            // Worked orders for playback: switch plus mute gives Prev 0, Next 1, Mute 2, Power 3,
            // so 2,3 shows mute and power. Switch only gives Prev 0, Next 1, Power 2, so 2 shows
            // power. Mute only gives Mute 0, Power 1. Neither leaves Power alone at 0.
            if (canSwitchChannels) {
                if (canMuteUnmute) {
                    notificationBuilder.setStyle(
                            new Notification.MediaStyle().setShowActionsInCompactView(2, 3));
                } else {
                    notificationBuilder.setStyle(
                            new Notification.MediaStyle().setShowActionsInCompactView(2));
                }
            } else {
                if (canMuteUnmute) {
                    notificationBuilder.setStyle(
                            new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
                } else {
                    notificationBuilder.setStyle(
                            new Notification.MediaStyle().setShowActionsInCompactView(0));
                }
            }
        }

        return notificationBuilder.build();
    }

    private void showPlayingOnGoingNotification() {
        // Reuses the foreground layout, but posts it through NotificationManager, so it is not
        // tied to the service being in the foreground.
        Notification notification = getForegroundNotification(1, false);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(1, notification);
        }
    }

    private void hidePlayingOnGoingNotification() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels the entry under the shared id 1 used by both the foreground and the ongoing
            // notification.
            notificationManager.cancel(1);
        }
    }


    private PendingIntent getOpenAppPendingIntent(int notificationId) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // CLEAR_TOP reuses the existing player instead of stacking a new one on top of activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id serves as request code, so repeated builds update one PendingIntent
        // rather than creating new ones.
        return PendingIntent.getActivity(this, notificationId, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);

    }

    private Notification.Action getMuteAction() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND_KEY, NOTIFICATION_COMMAND_MUTE);
        PendingIntent pendingIntent = PendingIntent
                .getService(this, MUTE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;
        int title;
        // The button offers the opposite of the current state: when muted it shows the unmute icon
        // and label, otherwise mute.
        if (mNotificationHelper.isMuted()) {
            icon = R.drawable.ic_not_unmute;
            title = R.string.recording_notification_unmute;
        } else {
            icon = R.drawable.ic_not_mute;
            title = R.string.recording_notification_mute;
        }

        return new Notification.Action.Builder(icon,
                getString(title),
                pendingIntent)
                .build();
    }

    private Notification.Action getPauseAction() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND_KEY, NOTIFICATION_COMMAND_PAUSE);
        PendingIntent pendingIntent = PendingIntent
                .getService(this, PAUSE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;
        int title;
        // While paused the button offers resume with the record icon; otherwise it offers pause.
        if (mNotificationHelper.isPaused()) {
            icon = R.drawable.ic_not_rec;
            title = R.string.recording_notification_resume;
        } else {
            icon = R.drawable.ic_not_pause;
            title = R.string.recording_notification_pause;
        }

        return new Notification.Action.Builder(icon,
                getString(title),
                pendingIntent)
                .build();
    }

    private Notification.Action getStopAction() {
        Intent intent = new Intent(this, NotificationService.class);
        // Sends STOP_RECORDING, not STOP, so the helper ends the recording while the notification
        // stays up.
        intent.putExtra(NOTIFICATION_COMMAND_KEY, NOTIFICATION_COMMAND_STOP_RECORDING);
        PendingIntent pendingIntent = PendingIntent
                .getService(this, STOP_RECORDING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Action.Builder(R.drawable.ic_not_stop,
                getString(R.string.recording_notification_stop),
                pendingIntent)
                .build();
    }

    private Notification.Action getPowerOffAction() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND_KEY, NOTIFICATION_COMMAND_POWER_OFF);
        PendingIntent pendingIntent = PendingIntent
                .getService(this, POWER_OFF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Action.Builder(R.drawable.ic_not_power,
                getString(R.string.playing_notification_power_off),
                pendingIntent)
                .build();
    }

    private Notification.Action getPreviousChannelAction() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND_KEY, NOTIFICATION_COMMAND_PREVIOUS_CHANNEL);
        PendingIntent pendingIntent = PendingIntent
                .getService(this, PREVIOUS_CHANNEL_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Action.Builder(R.drawable.ic_not_prev,
                "",
                pendingIntent)
                .build();
    }

    private Notification.Action getNextChannelAction() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND_KEY, NOTIFICATION_COMMAND_NEXT_CHANNEL);
        PendingIntent pendingIntent = PendingIntent
                .getService(this, NEXT_CHANNEL_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new Notification.Action.Builder(R.drawable.ic_not_next,
                "",
                pendingIntent)
                .build();
    }

    /**
     * Chooses the action from the helper's current state, so two quick taps mute and then unmute.
     */
    private void toggleMute() {
        if (mNotificationHelper.isMuted()) {
            mNotificationHelper.unmuteAudio();
        } else {
            mNotificationHelper.muteAudio();
        }
    }

    private void togglePause() {
        if (mNotificationHelper.isPaused()) {
            mNotificationHelper.resumeRecording();
        } else {
            mNotificationHelper.pauseRecording();
        }
    }

    /**
     * Does nothing after the service leaves the foreground. Buttons on the demoted notification
     * therefore change state without a rebuild.
     */
    private void updateForegroundNotification() {
        if (mIsForeground) {
            int notificationId = 1;
            // Passing false is harmless here because the builders also ask the helper whether a
            // recording is running.
            Notification notification = getForegroundNotification(notificationId, false);
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    private void hideOngoingNotification() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels the notification under id 3; the ids this class posts itself are 1.
            notificationManager.cancel(3);
        }
    }

    private void hideForegroundNotification() {
        // true also removes the foreground notification, unlike the false used when demoting to an
        // ongoing one.
        stopForeground(true);
        mIsForeground = false;
        mNotificationHelper.cleanup();
        AppData.getInstance().setForegroundServiceExecuting(false);
    }

    @SuppressLint("WakelockTimeout")
    private void requestWakeLock() {
        // Returning early for a held lock keeps a single acquisition, so one releaseWakeLock call
        // is enough. A lock object that is not held is replaced with a new one.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The partial lock keeps the CPU running with the screen off and has no timeout; it is
            // held until releaseWakeLock.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DTV:WakeLock");
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void registerSleepReceiver() {
        // Unregistering first means repeated start commands replace the receiver instead of
        // stacking duplicates that would each send a command.
        unregisterSleepReceiver();
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int command;
                // When the sleep timer expires, a running recording is stopped. Otherwise the app
                // is powered off, by routing the matching command back through this service.
                if (ChannelController.getInstance().isRecording()) {
                    command = NotificationService.NOTIFICATION_COMMAND_STOP_RECORDING;
                } else {
                    command = NotificationService.NOTIFICATION_COMMAND_POWER_OFF;
                }

                Intent serviceIntent = new Intent(NotificationService.this,
                        NotificationService.class);
                serviceIntent.putExtra(NotificationService.NOTIFICATION_COMMAND_KEY, command);
                startService(serviceIntent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // Registered only with LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach it.
        intentFilter.addAction("com.motorola.dtv.SLEEP_EXPIRED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mSleepReceiver, intentFilter);
    }

    private void unregisterSleepReceiver() {
        if (mSleepReceiver != null) {
            // mSleepReceiver is cleared afterwards so repeated stop paths and onDestroy can call
            // this safely more than once.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }
    }
}
