/*
 * Adds checks for an attached mod accessory through ModApi on top of the base lifecycle. While
 * started, it listens for a local mod_disconnected broadcast. On start, it redirects to a
 * not-connected screen when the API is ready but detached, or to an initializing screen when the
 * API is not ready. On destroy, it shuts down the mod service only if the app is idle and no
 * redirect happened.
 */
package com.motorola.dtv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.activity.main.PermissionHelper;
import com.motorola.dtv.activity.mod.ModInitializingActivity;
import com.motorola.dtv.activity.mod.ModNotConnectedActivity;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.Logger;

public abstract class DTVBaseActivity extends BaseActivity {

    /**
     * Cleared only by the not-connected redirect, so the finish that follows does not shut down
     * the mod service in onDestroy. It is reset on each start.
     */
    private boolean mCanShutdown = true;

    private final BroadcastReceiver mModReceiver = new BroadcastReceiver() {
        private static final String TAG = "ModDisconnectedReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + action + "]");
            if ("mod_disconnected".equals(action)) {
                onModDisconnected();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        mCanShutdown = true;
        // Subclasses returning false skip both the receiver and the mod checks.
        if (isModRequiredToLaunch()) {
            Context applicationContext = getApplicationContext();

            IntentFilter filter = new IntentFilter();
            filter.addAction("mod_disconnected");
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(mModReceiver, filter);

            ModApi api = ModApi.get();
            if (api.isReady()) {
                if (!api.isAttached()) {
                    goToModNotConnectedScreen(this);
                }
            } else if (isVideoActivity() && !PermissionHelper.needModPermission(this)) {
                startActivity(new Intent(this, ModInitializingActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }
    }

    private void goToModNotConnectedScreen(Context applicationContext) {
        // NEW_TASK together with CLEAR_TASK starts the screen in a fresh task, removing the
        // activities already there.
        applicationContext.startActivity(new Intent(applicationContext, ModNotConnectedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        mCanShutdown = false;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mModReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppData appData = AppData.getInstance();
        // All four conditions must hold: no redirect, app in the background, no foreground service
        // running, and nothing streaming.
        if (mCanShutdown && !appData.getAppHasFocus() && !appData.isForegroundServiceExecuting()
                && !ChannelController.getInstance().isStreaming()) {
            TunerController.getInstance().shutdownModService(this);
        }
    }

    @Override
    protected void onModDisconnected() {
        goToModNotConnectedScreen(this);
    }

    protected boolean isModRequiredToLaunch() {
        return true;
    }
}
