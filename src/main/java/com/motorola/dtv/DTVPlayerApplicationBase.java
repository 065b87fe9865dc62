/*
 * Base application that sets up shared singletons once per process and launches the first screen.
 * onCreate validates HD tuner support and then initialises the channel, audio-focus, storage,
 * notification and theme helpers. Subclasses choose the start screen through getStartIntent, which
 * startApp calls before starting the activity. It also holds a schedule id that other code reads
 * and writes.
 */
package com.motorola.dtv;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.player.AudioFocusManager;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.service.notification.DTVNotificationChannel;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.stream.StreamSupportHelper;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.ThemeUtils;
import com.motorola.dtv.util.TunerConfig;

public abstract class DTVPlayerApplicationBase extends Application {
    private static final String TAG = DTVPlayerApplication.class.getSimpleName();

    /**
     * Stays -1 until setCurrentScheduleId is called. It lives only in memory, so it goes back to
     * -1 on each process start.
     */
    private int mCurrentScheduleId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "Starting DTV version 01.02.0829");
        new TunerConfig().validateHDSupport(this.getApplicationContext());
        initSystemServices();
    }

    private void initSystemServices() {
        // Both directories are set before initialize, so ChannelController already has them when
        // it sets itself up.
        ChannelController.getInstance().setFilesDir(getFilesDir());
        ChannelController.getInstance().setDir(Environment.getExternalStorageDirectory());
        ChannelController.getInstance().initialize(getApplicationContext());
        AudioFocusManager.getInstance().initialize(this);
        // The sleep timer and its option are reset to 0 on every process start, so a timer from a
        // previous run does not carry over.
        DTVPreference.setSleepTimer(getApplicationContext(), 0);
        DTVPreference.setSleepTimerOption(getApplicationContext(), 0);
        StorageController.getInstance().initializeStorage(this);

        // Notification channels exist only from Android 8.0 (API 26), so older devices skip this
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DTVNotificationChannel.create(this);
        }

        ThemeUtils.init(this);
    }

    public void startApp(Activity activity, boolean checkStorage) {
        Intent startIntent = getStartIntent(checkStorage);
        ComponentName cn = startIntent.getComponent();
        // The discovery counters advance only when the chosen screen is the player. getComponent
        // is null-checked because an intent need not name a class.
        if (cn != null && PlayerActivity.class.getName().equals(cn.getClassName())) {
            if (StreamSupportHelper.isStreamSupported(this)) {
                DTVPreference.updateShouldShowStreamDiscoveryCounter(this);
            }
            DTVPreference.updateShouldShowScanDiscoveryCounter(this);
        }
        activity.startActivity(startIntent);
    }

    protected abstract Intent getStartIntent(boolean checkStorage);

    public void setCurrentScheduleId(int id) {
        mCurrentScheduleId = id;
    }

    public int getCurrentScheduleId() {
        return mCurrentScheduleId;
    }
}
