/*
 * Runs the app's permission flow in two phases and reports the outcome to subclasses through
 * abstract callbacks. askForPermissions asks PermissionHelper for the missing runtime permissions
 * and requests them from the system, showing an explain dialog first when the subclass and the
 * system rationale both allow it. onRequestPermissionsResult either shows a cannot-execute dialog
 * or collects the denials. When everything is granted, the scoped-directory phase starts. That
 * phase is a state machine in mUriPermissionState: an explain dialog, then a volume access intent
 * whose result comes back in onActivityResult, then a background check posted back to the main
 * thread. At most one dialog is held in mPermissionActivityDialog at a time, and mPermissionAsked
 * stops a second system request while one is pending.
 */
package com.motorola.dtv.activity.main;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.DTVBaseActivity;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

import static com.motorola.dtv.activity.main.PermissionDialogFactory.PermissionDialog.CANNOT_EXECUTE_MOD;
import static com.motorola.dtv.activity.main.PermissionDialogFactory.PermissionDialog.CANNOT_EXECUTE_SCOPED;
import static com.motorola.dtv.activity.main.PermissionDialogFactory.PermissionDialog.CANNOT_EXECUTE_STORAGE;
import static com.motorola.dtv.activity.main.PermissionDialogFactory.PermissionDialog.EXPLAIN_MOD;
import static com.motorola.dtv.activity.main.PermissionDialogFactory.PermissionDialog.EXPLAIN_SCOPED;
import static com.motorola.dtv.activity.main.PermissionDialogFactory.PermissionDialog.EXPLAIN_STORAGE;
import static com.motorola.dtv.activity.main.PermissionDialogFactory.createDialog;
import static com.motorola.dtv.activity.main.PermissionHelper.shouldShowRequestPermissionRationaleMod;
import static com.motorola.dtv.activity.main.PermissionHelper.shouldShowRequestPermissionRationaleStorage;

/**
 * This activity shows explain dialogs asking the user to grant permissions
 */

public abstract class PermissionBaseActivity extends DTVBaseActivity {
    private static final String TAG = PermissionBaseActivity.class.getSimpleName();

    /**
     * Request code for the runtime permission request; it is the only code
     * onRequestPermissionsResult acts on.
     */
    protected static final int REQUEST_PERMISSIONS = 1;
    /**
     * Request code for the storage-volume access intent started from requestUriPermissions.
     */
    protected static final int REQUEST_CODE_URI_EXTERNAL_STORAGE = 2;

    /**
     * True from the moment requestPermissionsSafe issues a system request until
     * onRequestPermissionsResult arrives.
     */
    private boolean mPermissionAsked = false;

    /**
     * Steps of the scoped-folder flow: requestUriPermissions acts on EXPLAIN_DIALOG and
     * ASK_EXTERNAL, and requestNextUriPermission acts on the other three.
     */
    private enum UriPermissionState {
        URI_PERMISSION_EXPLAIN_DIALOG,
        URI_PERMISSION_ASK_EXTERNAL,
        URI_PERMISSION_DENIED,
        URI_PERMISSION_ACCEPTED,
        URI_PERMISSION_FINISHED
    }

    /**
     * askForUriPermissions sets this to EXPLAIN_DIALOG or ASK_EXTERNAL each time the scoped phase
     * begins.
     */
    private UriPermissionState mUriPermissionState = UriPermissionState.URI_PERMISSION_EXPLAIN_DIALOG;

    /**
     * Worker running needScopedPermission off the main thread; onStop interrupts it and drops the
     * reference.
     */
    private Thread mScopedIOThread = null;
    /**
     * Permissions refused in the current round; only askForPermissions clears it, so a later
     * cancel reports earlier denials together with the new one.
     */
    private final List<String> mDeniedPermissions = new ArrayList<>();

    /**
     * Each show method returns early while this is non-null, and each dismiss listener sets it
     * back to null, so only one permission dialog is up at a time.
     */
    protected Dialog mPermissionActivityDialog;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dialogs are torn down when the activity leaves the foreground; resetDialog removes the
        // dismiss listener first, so follow-up steps such as the system request in
        // showExplainDialog do not run.
        resetDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An interrupt only flags the thread; the Runnables it posts also check isDestroyed before
        // touching the UI.
        if (mScopedIOThread != null) {
            if (mScopedIOThread.isAlive()) {
                mScopedIOThread.interrupt();
            }
            mScopedIOThread = null;
        }
    }

    private void resetDialog() {
        if (mPermissionActivityDialog != null) {
            // Without the listener, dismissing here cannot trigger requestPermissionsSafe or
            // onScopedPermissionsDenied as a side effect.
            mPermissionActivityDialog.setOnDismissListener(null);
            mPermissionActivityDialog.dismiss();
            mPermissionActivityDialog = null;
        }
    }

    /**
     * Launches application settings
     */
    protected void startAppSettings() {
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettings.addCategory(Intent.CATEGORY_DEFAULT);
        // NO_HISTORY keeps the settings screen off the back stack, so leaving it returns the user
        // here.
        appSettings.setFlags(appSettings.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettings.setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(appSettings);
        } catch (ActivityNotFoundException anf) {
            // No activity handles the settings intent on this device, so the user only gets a
            // short notice.
            Toast.makeText(this, getResources().getString(R.string.runperm_settings_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown after a system denial: the positive button opens app settings, and a cancel records
     * the permission and reports every denial so far. Any permission other than the storage or
     * RAW_PROTOCOL ones shows nothing.
     */
    private void showCannotExecuteStorageDialog(final String permission) {
        if (mPermissionActivityDialog != null) {
            return;
        }

        PermissionDialogFactory.PermissionDialog dialog;
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                dialog = CANNOT_EXECUTE_STORAGE;
                break;
            case "com.motorola.mod.permission.RAW_PROTOCOL":
                dialog = CANNOT_EXECUTE_MOD;
                break;
            default:
                return;
        }

        mPermissionActivityDialog = createDialog(this, dialog,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPermissionActivityDialog = null;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The permission is added only here, because onRequestPermissionsResult
                        // skipped adding the one it handed to this dialog.
                        mDeniedPermissions.add(permission);
                        onPermissionsDenied(mDeniedPermissions.toArray(new String[]{}));
                    }
                });

        mPermissionActivityDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
                                           final @NonNull int[] grantResults) {
        // Clear the pending flag before anything else, so later requests go through even when the
        // result arrays are empty.
        mPermissionAsked = false;

        if (permissions.length > 0 && grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_PERMISSIONS:
                    boolean showingDialog = false;
                    // Only the first denied permission with explanations enabled gets a dialog,
                    // and every later denial is collected. Example: READ and WRITE are both denied
                    // with explanations on. READ gets the dialog and WRITE goes into the list,
                    // then READ joins it if the dialog is cancelled.
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            // Show popup if denied
                            if (!showingDialog && shouldShowExplanationDialogsForPermission(permissions[i])) {
                                showingDialog = true;
                                showCannotExecuteStorageDialog(permissions[i]);
                            } else {
                                mDeniedPermissions.add(permissions[i]);
                            }
                        }
                    }
                    // While a dialog is open, the outcome waits for its cancel listener; otherwise
                    // all granted moves on to the scoped phase, and any denial is reported.
                    if (!showingDialog) {
                        if (mDeniedPermissions.size() == 0) {
                            askForUriPermissions();
                        } else {
                            onPermissionsDenied(mDeniedPermissions.toArray(new String[]{}));
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Volume access intents are only launched on N and later, so results are only handled
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();

                if (uri != null) {
                    // Persisting the grant keeps read and write access to the chosen tree after
                    // the app restarts.
                    getContentResolver().takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            // Advances whether or not the user granted access: the state is ASK_EXTERNAL here, so
            // it becomes FINISHED and the background check decides the outcome.
            requestNextUriPermission();
        }
    }

    public void askForPermissions() {
        // Starts a new round with no remembered denials and no open dialog.
        mDeniedPermissions.clear();
        resetDialog();
        List<String> neededPermission = PermissionHelper.getNeededPermission(this);

        // Nothing missing, so the runtime step is skipped and the scoped phase starts directly.
        if (neededPermission.size() <= 0) {
            askForUriPermissions();
        } else {
            // The first permission whose explanation applies shows the explain dialog and returns;
            // the system request for the whole list then happens when that dialog is dismissed.
            for (String perm : neededPermission) {
                switch (perm) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        // READ carries the storage explanation only in media-scoped mode, where it
                        // is the only storage permission requested; otherwise WRITE carries it.
                        if (StorageController.getInstance().useMediaScoped() &&
                                shouldShowExplanationDialogsForPermission(perm) &&
                                shouldShowRequestPermissionRationaleStorage(this)) {
                            showExplainDialog(EXPLAIN_STORAGE, neededPermission);
                            return;
                        }
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        if (shouldShowExplanationDialogsForPermission(perm) &&
                                shouldShowRequestPermissionRationaleStorage(this)) {
                            showExplainDialog(EXPLAIN_STORAGE, neededPermission);
                            return;
                        }
                        break;
                    case "com.motorola.mod.permission.RAW_PROTOCOL":
                        if (shouldShowExplanationDialogsForPermission(perm) &&
                                shouldShowRequestPermissionRationaleMod(this)) {
                            showExplainDialog(EXPLAIN_MOD, neededPermission);
                            return;
                        }
                        break;
                }
            }
            if (mPermissionActivityDialog == null) {
                // No explanation applied, so the system dialog is requested right away.
                requestPermissionsSafe(neededPermission, REQUEST_PERMISSIONS);
            }
        }
    }

    /**
     * Ask user for accessing storage directories
     */
    private void askForUriPermissions() {
        // Scoped access applies only when StorageController uses scoped directories and on N or
        // later; otherwise the flow ends as granted.
        if (StorageController.getInstance().useScopedDirectory() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The subclass decides whether the explanation dialog comes before the access intent.
            if (shouldShowExplanationDialogsForScoped()) {
                mUriPermissionState = UriPermissionState.URI_PERMISSION_EXPLAIN_DIALOG;
            } else {
                mUriPermissionState = UriPermissionState.URI_PERMISSION_ASK_EXTERNAL;
            }

            //Ask for Uri permissions
            requestUriPermissions();
        } else {
            permissionsAlreadyGranted();
        }
    }

    /**
     * Ask dialogs to grant access to scoped folders
     */
    private void requestUriPermissions() {
        switch (mUriPermissionState) {
            case URI_PERMISSION_ASK_EXTERNAL:
                // Nothing to ask when no SD card is mounted or an external recording URI already
                // exists, so the flow goes straight to the final check.
                if (!StorageController.getInstance().isSDCardMounted(this) ||
                        StorageController.getInstance().getExternalRecordingUri() != null) {
                    requestNextUriPermission();
                    return;
                }

                StorageVolume sv = StorageController.getInstance().getExternalVolume(this);
                if (sv != null) {
                    // A null directory asks for access to the whole volume.
                    final Intent intent = sv.createAccessIntent(null);
                    try {
                        startActivityForResult(intent, REQUEST_CODE_URI_EXTERNAL_STORAGE);
                    } catch (ActivityNotFoundException e) {
                        //No activity handles the access intent, continue gracefully
                        Logger.e(TAG, e);
                        requestNextUriPermission();
                    }
                } else {
                    //No external volume, log it and continue
                    Logger.e(TAG, "Null external storage volume");
                    requestNextUriPermission();
                }
                break;
            case URI_PERMISSION_EXPLAIN_DIALOG:
                // Same skip test as ASK_EXTERNAL. The state is forced to FINISHED because
                // requestNextUriPermission does nothing for EXPLAIN_DIALOG.
                if (!StorageController.getInstance().isSDCardMounted(this) ||
                        StorageController.getInstance().getExternalRecordingUri() != null) {
                    mUriPermissionState = UriPermissionState.URI_PERMISSION_FINISHED;
                    requestNextUriPermission();
                } else {
                    showExplainScopedDialog();
                }
                break;
        }
    }

    /**
     * Internal state machine to move between scoped permissions
     */
    private void requestNextUriPermission() {
        // ACCEPTED moves to ASK_EXTERNAL and launches the access intent. DENIED reports the denial
        // and ends. ASK_EXTERNAL and FINISHED run the final background check. EXPLAIN_DIALOG is
        // ignored.
        switch (mUriPermissionState) {
            case URI_PERMISSION_ACCEPTED:
                mUriPermissionState = UriPermissionState.URI_PERMISSION_ASK_EXTERNAL;
                requestUriPermissions();
                break;
            case URI_PERMISSION_DENIED:
                onScopedPermissionsDenied();
                mUriPermissionState = UriPermissionState.URI_PERMISSION_FINISHED;
                break;
            case URI_PERMISSION_ASK_EXTERNAL:
                // There is no break here, so finishing the external request falls through into the
                // same final check as FINISHED.
                mUriPermissionState = UriPermissionState.URI_PERMISSION_FINISHED;
            case URI_PERMISSION_FINISHED:
                // needScopedPermission refreshes storage paths, so it runs on a worker thread. Its
                // result is posted to the main looper, because dialogs and subclass callbacks run
                // there.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Handler mHandler = new Handler(Looper.getMainLooper());

                        if (PermissionHelper.needScopedPermission(PermissionBaseActivity.this)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity may be destroyed by the time the check
                                    // completes, so UI work is skipped then.
                                    if (!isDestroyed()) {
                                        if (shouldShowExplanationDialogsForScoped()) {
                                            showScopedCannotExecute();
                                        } else {
                                            onScopedPermissionsDenied();
                                        }
                                    }
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isDestroyed()) {
                                        permissionsAlreadyGranted();
                                    }
                                }
                            });
                        }
                    }
                };

                // Kept in the field so that onStop can interrupt it.
                mScopedIOThread = new Thread(r);
                mScopedIOThread.start();
                break;
        }
    }

    /**
     * The explain dialog's only button has no listener, so whichever way it closes, the dismiss
     * listener issues the system request for the full list.
     */
    private void showExplainDialog(final PermissionDialogFactory.PermissionDialog type, final List<String> permissions) {
        if (mPermissionActivityDialog != null) {
            return;
        }

        mPermissionActivityDialog = createDialog(this, type, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mPermissionActivityDialog = null;
                int requestCode;
                switch (type) {
                    case EXPLAIN_STORAGE:
                    case EXPLAIN_MOD:
                        requestCode = REQUEST_PERMISSIONS;
                        break;
                    default:
                        // Any other type gets -1, which onRequestPermissionsResult does not
                        // handle.
                        requestCode = -1;
                        break;
                }

                requestPermissionsSafe(permissions, requestCode);
            }
        });
        mPermissionActivityDialog.show();
    }

    /**
     * Allow sets ACCEPTED and Cancel sets DENIED before advancing; the factory makes this dialog
     * non-cancelable, so one of the two always runs.
     */
    private void showExplainScopedDialog() {
        if (mPermissionActivityDialog != null) {
            return;
        }
        mPermissionActivityDialog = createDialog(this, EXPLAIN_SCOPED,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPermissionActivityDialog = null;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUriPermissionState = UriPermissionState.URI_PERMISSION_ACCEPTED;
                        requestNextUriPermission();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUriPermissionState = UriPermissionState.URI_PERMISSION_DENIED;
                        requestNextUriPermission();
                    }
                });
        mPermissionActivityDialog.show();
    }

    /**
     * Informational dialog; any dismissal reports the scoped denial to the subclass.
     */
    private void showScopedCannotExecute() {
        if (mPermissionActivityDialog != null) {
            return;
        }

        mPermissionActivityDialog = createDialog(this, CANNOT_EXECUTE_SCOPED,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPermissionActivityDialog = null;
                        onScopedPermissionsDenied();
                    }
                });

        mPermissionActivityDialog.show();
    }

    /**
     * Invoke requestPermissions checking that permissions were not already asked.
     */
    private void requestPermissionsSafe(List<String> permissions, int requestID) {
        // Calls made while a request is outstanding do nothing, and the flag is set whether or not
        // the call went through.
        if (!mPermissionAsked) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[]{}), requestID);
        }
        mPermissionAsked = true;
    }

    // If user does not accept a permission, this is called
    protected abstract void onPermissionsDenied(String[] permissions);

    // If user does not accept a scoped permission, this is called
    protected abstract void onScopedPermissionsDenied();

    // Implement this if permissions were already granted
    protected abstract void permissionsAlreadyGranted();

    // Tells if explain dialog should be shown
    protected abstract boolean shouldShowExplanationDialogsForPermission(String permission);

    /**
     * Decides whether the scoped phase starts with the explain dialog, and whether a remaining
     * need is shown as a dialog or reported straight to onScopedPermissionsDenied.
     */
    protected abstract boolean shouldShowExplanationDialogsForScoped();

    /**
     * Matches only the RAW_PROTOCOL permission string.
     */
    protected boolean isModPermission(String permission) {
        return "com.motorola.mod.permission.RAW_PROTOCOL".equals(permission);
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE matches; READ_EXTERNAL_STORAGE returns false.
     */
    protected boolean isStoragePermission(String permission) {
        return Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
    }
}
