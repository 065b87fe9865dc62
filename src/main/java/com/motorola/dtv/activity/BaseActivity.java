/*
 * Ties each screen's lifecycle to app-wide state kept in AppData: the theme chosen in onCreate,
 * whether the app and the player are in the foreground, a user-requested orientation lock, and
 * orientation and theme reports to DTVCheckinHelper. The static currentActivity holds the last
 * activity to run onStart. A newly started activity runs onStart before the previous one runs
 * onStop, so an onStop that still finds itself recorded means the app is leaving the foreground.
 * Receivers for sleep expiry, storage events and user switches are registered in onStart or
 * onResume and removed in the matching onStop or onPause.
 */
package com.motorola.dtv.activity;

import android.annotation.SuppressLint;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.main.MainActivity;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinOrientation;
import com.motorola.dtv.checkin.model.CheckinTheme;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.ScreenUtil;
import com.motorola.dtv.util.ThemeUtils;
import com.motorola.dtv.util.UserUtil;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements ThemeUtils.OnThemeChangeListener {
    /**
     * Shared by every instance. It holds the toString() of the activity that last ran onStart, and
     * isVideoActivity matches a class name inside that string.
     */
    private static String currentActivity;
    private static final Object mMutex = new Object();
    private String TAG = getClass().getSimpleName();
    private BroadcastReceiver mSleepReceiver;
    private BroadcastReceiver mExternalStorageReceiver;
    private UserSwitchReceiver mUserSwitchReceiver;
    private ContentObserver mRotationLockObserver;
    private OrientationHelper mOrientationHelper;
    /**
     * Set by onPictureInPictureModeChanged. While it is true, getCheckinOrientation reports PIP
     * whatever the rotation.
     */
    private boolean mPip = false;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is built. When this
        // branch is skipped, the theme declared for the activity stays.
        if (isThemedActivity() && ThemeUtils.isDarkTheme()) {
            if (shallDisplayActionBar()) {
                setTheme(R.style.AppThemeDark);
            } else {
                setTheme(R.style.AppThemeDark_NoActionBar);
            }
        }
        // Created here, but it only listens between start() in onStart and stop() in onStop, so
        // user switches are seen only while the activity is visible.
        mUserSwitchReceiver = new UserSwitchReceiver(getApplicationContext(),
                () -> {
                    Logger.i(TAG, "Phone is switching to another user, close app");
                    exitApp(getApplicationContext());
                });
        super.onCreate(savedInstanceState);
    }


    protected void onStart() {
        super.onStart();
        ThemeUtils.registerOnThemeChangeListener(this);
        setUiMode(getResources().getConfiguration().uiMode);

        final Context applicationContext = getApplicationContext();
        synchronized (mMutex) {
            // This must run before isVideoActivity below, which reads the static field rather than
            // this instance.
            currentActivity = this.toString();
        }
        if (isVideoActivity()) {
            AppData.getInstance().setPlayerActive(true);
        }

        AppData.getInstance().setAppHasFocus(true);

        // A new receiver is made on each start. onStop unregisters it and nulls it, so starts and
        // stops must pair.
        mSleepReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                exitApp(applicationContext);
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.motorola.dtv.SLEEP_EXPIRED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mSleepReceiver, mFilter);

        // Re-applies a lock stored in AppData by another activity or an earlier start, then
        // watches the auto-rotate setting so the lock follows later changes to it.
        checkOrientationLocked();
        registerOrientationLockChanged();
        DTVCheckinHelper.orientationChanged(getCheckinOrientation(getResources().getConfiguration().orientation));

        if (mUserSwitchReceiver != null) {
            mUserSwitchReceiver.start();
        }
    }

    public void onResume() {
        super.onResume();

        // The filter holds only the two media actions, so the else branch is MEDIA_MOUNTED, and it
        // is handled only for the primary user.
        mExternalStorageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                StorageController storageController = StorageController.getInstance();
                if (action != null && action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    // This check runs before onMediaUnmounted, so the toast appears only if the
                    // controller still counted the card as mounted.
                    if (storageController.isSDCardMounted(context)) {
                        Toast.makeText(context, R.string.sd_removed, Toast.LENGTH_SHORT).show();
                    }
                    storageController.onMediaUnmounted(context);
                } else if (UserUtil.isCurrentUserPrimary(context)) {
                    storageController.onMediaMounted(context);
                    storageController.initializeStorage(context);
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mFilter.setPriority(Integer.MAX_VALUE);
        // Media mount broadcasts carry a file: URI. Without this scheme the filter would match
        // none of them.
        mFilter.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, mFilter);
    }

    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, which builds a fresh receiver each time.
        unregisterReceiver(mExternalStorageReceiver);
    }

    protected void onStop() {
        super.onStop();

        boolean hasFocus = AppData.getInstance().getAppHasFocus();
        if (mSleepReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }

        // If this is still the recorded activity, no other app activity has started since. The app
        // is then leaving the foreground, and hasFocus becomes false whatever AppData held.
        if (this.toString().equals(currentActivity)) {
            synchronized (mMutex) {
                hasFocus = false;
            }
        }

        // The player is marked inactive when the app leaves, or when the recorded activity is not
        // a player. A player stopping while another player starts keeps it active.
        if (!hasFocus || !isVideoActivity()) {
            AppData.getInstance().setPlayerActive(false);
        }

        if (!hasFocus) {
            AppData.getInstance().setAppHasFocus(false);
            // Once in the background, checkin gets no orientation plus the theme saved in
            // preferences.
            DTVCheckinHelper.orientationChanged(CheckinOrientation.NONE);
            DTVCheckinHelper.setTheme(
                    DTVPreference.isDarkTheme(this) ? CheckinTheme.DARK : CheckinTheme.LIGHT);
        }

        // This runs after the AppData focus flag was cleared above, which checkHasFocus needs
        // before it can publish.
        checkHasFocus();
        unregisterOrientationLockChanged();
        disableOrientationListener();
        ThemeUtils.unregisterOnThemeChangeListener(this);

        if (mUserSwitchReceiver != null) {
            mUserSwitchReceiver.stop();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // When multi-window ends with a fixed orientation requested, the stored lock is re-applied
        // if ScreenUtil reports rotation locked, and released otherwise.
        if (!isInMultiWindowMode
                && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (ScreenUtil.isOrientationLocked(this)) {
                checkOrientationLocked();
            } else {
                releaseOrientationLock();
            }
        }

        DTVCheckinHelper.orientationChanged(getCheckinOrientation(configuration.orientation));
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration);
        mPip = isInPictureInPictureMode;
        DTVCheckinHelper.orientationChanged(getCheckinOrientation(configuration.orientation));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The UI mode is updated only while the app holds focus. onStart applies it again on
        // return.
        if (AppData.getInstance().getAppHasFocus()) {
            setUiMode(newConfig.uiMode);
        }

        DTVCheckinHelper.orientationChanged(getCheckinOrientation(newConfig.orientation));
    }

    private void checkHasFocus() {
        boolean hasFocus = AppData.getInstance().getAppHasFocus();
        // True only when this is the last started activity and the app has lost focus, which is
        // the state onStop leaves when the app goes to the background.
        boolean focused = this.toString().equals(currentActivity) && !hasFocus;

        if (!focused) {
            return;
        }

        // No session is published while recording or decoding is still going on.
        if (ChannelController.getInstance().isRecording()
                || ChannelController.getInstance().isDecoding()) {
            return;
        }

        DTVCheckinHelper.publishSession(this);
    }

    protected boolean isVideoActivity() {
        // Tests the recorded activity, not this instance. currentActivity starts null, so this
        // needs some onStart to have run first.
        return currentActivity.contains(PlayerActivity.class.getSimpleName());
    }

    private void exitApp(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing PlayerActivity, which
        // receives the EXIT extra.
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }

    private void registerOrientationLockChanged() {
        // The null check avoids registering twice. unregisterOrientationLockChanged clears the
        // field so the next onStart registers again.
        if (mRotationLockObserver == null) {
            mRotationLockObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    onOrientationLockChanged();
                }
            };
            this.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                            true, mRotationLockObserver);
        }
    }

    private void unregisterOrientationLockChanged() {
        this.getContentResolver().unregisterContentObserver(mRotationLockObserver);
        mRotationLockObserver = null;
    }

    protected void onOrientationLockChanged() {
        // When ScreenUtil reports the orientation locked, only the sensor listener stops and the
        // requested orientation stays. Otherwise the lock is dropped so the activity follows the
        // sensor.
        if (ScreenUtil.isOrientationLocked(this)) {
            disableOrientationListener();
        } else {
            releaseOrientationLock();
        }
    }

    /**
     * Example: in portrait this locks SENSOR_LANDSCAPE. In landscape, or with an undefined
     * orientation, it locks PORTRAIT.
     */
    protected void switchOrientation() {
        int currentOrientation = this.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void enableOrientationListener() {
        // The old helper is disabled first, so at most one sensor listener is active.
        disableOrientationListener();
        mOrientationHelper = new OrientationHelper(this) {
            @Override
            void onOrientationChanged(int shallChangeTo) {
                BaseActivity.this.onOrientationChanged(shallChangeTo);
            }
        };
        mOrientationHelper.enable();
    }

    private void disableOrientationListener() {
        if (mOrientationHelper != null) {
            mOrientationHelper.disable();
            mOrientationHelper = null;
        }
    }

    private void onOrientationChanged(int shallChangeTo) {
        // shallChangeTo uses ActivityInfo values (1 portrait, 6 sensor landscape). Example: after
        // switchOrientation locks SENSOR_LANDSCAPE, the user turns the phone sideways. The helper
        // reports 6, the configuration is landscape so this gives 6, and the lock is released so
        // rotation is free again.
        if (getActivityOrientation() == shallChangeTo) {
            releaseOrientationLock();
        }
    }

    private int getActivityOrientation() {
        // Any configuration other than portrait, including undefined, maps to SENSOR_LANDSCAPE.
        int orientation = this.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        return orientation;
    }

    private void releaseOrientationLock() {
        disableOrientationListener();
        // Clears both the requested orientation and the stored value, so later activities do not
        // restore the lock.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        AppData.getInstance().setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void lockOrientation(int orientation) {
        this.setRequestedOrientation(orientation);
        // Stored in AppData so other activities restore it through checkOrientationLocked. The
        // sensor listener runs only while ScreenUtil reports the orientation as not locked.
        AppData.getInstance().setLockedOrientation(orientation);
        if (!ScreenUtil.isOrientationLocked(this)) {
            enableOrientationListener();
        }
    }

    private void checkOrientationLocked() {
        int lockedOrientation = AppData.getInstance().getLockedOrientation();
        // Only these two stored values restore a lock. UNSPECIFIED or any other value releases it.
        if (lockedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                lockedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            lockOrientation(lockedOrientation);
        } else {
            releaseOrientationLock();
        }
    }

    public void resetLockedOrientation(){
        // Clears only the stored value. The current requested orientation stays until
        // checkOrientationLocked or another lock call runs.
        AppData.getInstance().setLockedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private CheckinOrientation getCheckinOrientation(int orientation) {
        // Precedence: PIP first, then NONE without focus, then portrait or landscape, and NONE for
        // any other configuration value.
        if (mPip) {
            return CheckinOrientation.PIP;
        }

        if (!AppData.getInstance().getAppHasFocus()) {
            return CheckinOrientation.NONE;
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return CheckinOrientation.PORTRAIT;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return CheckinOrientation.LANDSCAPE;
        }

        return CheckinOrientation.NONE;
    }

    private void setUiMode(int configuration) {
        // Example: a uiMode whose night bits equal UI_MODE_NIGHT_YES yields dark, while NIGHT_NO
        // or NIGHT_UNDEFINED yields light.
        int currentNightMode = configuration & Configuration.UI_MODE_NIGHT_MASK;
        ThemeUtils.setUiMode(this, currentNightMode == Configuration.UI_MODE_NIGHT_YES);
    }

    protected boolean shallDisplayActionBar() {
        // Hook for subclasses. It is read only when onCreate picks a dark theme.
        return false;
    }

    protected void onThemeChanged() {
        // Restarts the task at MainActivity and finishes this one, so the screens are rebuilt and
        // onCreate picks the new theme.
        TaskStackBuilder.create(this)
            .addNextIntent(new Intent(this, MainActivity.class))
            .startActivities();
        this.finish();
    }

    @Override
    public void onSystemThemeChanged() {
        onThemeChanged();
    }

    protected boolean isThemedActivity() {
        // Subclasses returning false keep their declared theme even when the dark theme is on.
        return true;
    }

    /**
     * Empty hook. DTVBaseActivity overrides it and calls it from its mod receiver.
     */
    protected void onModDisconnected() {}
}
