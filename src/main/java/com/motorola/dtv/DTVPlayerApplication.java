/*
 * Picks the first screen the app opens and starts the mod service when the process starts.
 * getStartIntent goes through an ordered chain of checks: platform level, mod service package
 * version, intro, permissions, tuner readiness and saved services. It returns an intent for the
 * first screen whose condition holds, and startApp in the base class launches it.
 */
package com.motorola.dtv;

import android.content.Intent;
import android.os.Build;

import com.motorola.dtv.activity.intro.IntroActivity;
import com.motorola.dtv.activity.main.PermissionActivity;
import com.motorola.dtv.activity.main.PermissionHelper;
import com.motorola.dtv.activity.mod.ModInitializingActivity;
import com.motorola.dtv.activity.mod.ModManagerUpdateActivity;
import com.motorola.dtv.activity.mod.SystemUpdateActivity;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.activity.scan.ScanActivity;
import com.motorola.dtv.intro.IntroPreferences;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.PackageUtils;

public class DTVPlayerApplication extends DTVPlayerApplicationBase {

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate has already run initSystemServices, so ChannelController has its
        // directories and context before the mod service is started.
        ChannelController.getInstance().initModService();
    }

    @Override
    protected Intent getStartIntent(boolean checkStorage) {
        Intent startIntent = null;
        ModApi modApi = ModApi.get();

        // Below API 24 none of the other checks run, and every launch goes to
        // SystemUpdateActivity.
        if(Build.VERSION.SDK_INT < 24){
            startIntent = new Intent(this, SystemUpdateActivity.class);
        } else {
            long versionCode = PackageUtils.getPackageVersion(getPackageManager(), "com.motorola.modservice");
            // The installed mod service version is compared with a fixed minimum, and anything
            // lower blocks every later screen.
            if (versionCode < 200009) {
                // Mod service too old: ask for an update first.
                startIntent = new Intent(this, ModManagerUpdateActivity.class);
            } else if (modApi.isAttached() && !IntroPreferences.hasSeenIntroduction(this)) {
                startIntent = new Intent(this, IntroActivity.class);
            } else if (PermissionHelper.needModPermission(this)) {
                startIntent = new Intent(this, PermissionActivity.class);
            } else if (PermissionHelper.needStoragePermission(this) && checkStorage && DTVPreference.getServicesCount(this) == 0) {
                startIntent = new Intent(this, PermissionActivity.class);
            } else if (!modApi.isModTunerReady()) {
                startIntent = new Intent(this, ModInitializingActivity.class);
            } else if (DTVPreference.getServicesCount(this) == 0) {
                startIntent = new Intent(this, ScanActivity.class);
                startIntent.putExtra("first_time", true);
            } else {
                // These flags replace any existing task, so the player starts as the root of a
                // fresh task.
                startIntent = new Intent(this, PlayerActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        return startIntent;
    }
}
