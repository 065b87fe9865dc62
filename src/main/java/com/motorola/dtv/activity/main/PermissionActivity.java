package com.motorola.dtv.activity.main;

import android.os.Bundle;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.util.Logger;

public class PermissionActivity extends PermissionBaseActivity {

    private static final String TAG = PermissionActivity.class.getSimpleName();

    /** This variable is used to check when we should be showing the dialog explanation **/
    private static boolean mIsFirstRequest = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogs);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is skipped only when both the mod and the storage permission are already
        // granted.
        if (!PermissionHelper.needModPermission(this)
                && !PermissionHelper.needStoragePermission(this)) {
            permissionsAlreadyGranted();
        } else {
            // Reset on every start so each new round first asks without explanations. The flag is
            // static and shared by all instances.
            mIsFirstRequest = true;
            askForPermissions();
        }
    }

    @Override
    protected void permissionsAlreadyGranted() {
        try {
            ((DTVPlayerApplication) getApplication()).startApp(this, false);
        } catch (ClassCastException e) {
            Logger.e(TAG, "Error casting application, restarting app");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        finish();
    }

    /**
     * The first round shows only the system prompt; explanations appear from the second request
     * on, and only for mod permissions.
     */
    @Override
    protected boolean shouldShowExplanationDialogsForPermission(String permission) {
        //Show explanation dialogs only on the second request of the mod permissions
        return !mIsFirstRequest && isModPermission(permission);
    }

    @Override
    protected boolean shouldShowExplanationDialogsForScoped() {
        return false;
    }

    /**
     * Any denial other than the mod permission still goes on to startApp, the same path as when
     * everything is granted.
     */
    @Override
    protected void onPermissionsDenied(String[] deniedPermissions) {
        // Special case where we ask again for the mod permission
        for (String permission: deniedPermissions) {
            // A denied mod permission starts another request, now with explanation dialogs,
            // because the flag is cleared first.
            if ("com.motorola.mod.permission.RAW_PROTOCOL".equals(permission)) {
                mIsFirstRequest = false;
                askForPermissions();
                return;
            }
        }

        //Permissions have been denied, just continue
        permissionsAlreadyGranted();
    }

    @Override
    protected void onScopedPermissionsDenied() {
        // A scoped denial is never retried or explained; the app starts anyway.
        permissionsAlreadyGranted();
    }
}
