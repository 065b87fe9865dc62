/*
 * Runs a channel scan through a sequence of dialogs and closes once the scan reports back. On
 * creation it decides whether to ask first: a first-time launch, or a database with no services,
 * goes straight to the scan dialog. Otherwise a confirmation dialog offers to save the current
 * list as a preset, to scan anyway or to abort, and saving opens a name dialog that leads on to
 * the scan, or back to the confirmation when cancelled. mDialog marks that a dialog is already
 * open, so onResume opens one only when it is null. A finished or cancelled scan shows a toast
 * with the channel count, starts the player after a first scan, and finishes the activity.
 */
package com.motorola.dtv.activity.scan;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.DTVBaseActivity;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.player.ScanType;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;

/**
 * Handles and displays the states of a {@link com.motorola.dtv.activity.scan.ScanDialog}.
 */
public class ScanActivity extends DTVBaseActivity
        implements ScanConfirmationDialog.ScanConfirmationListener, ScanListener {
    /**
     * Boolean intent extra marking a first launch; when true, no confirmation is asked and the
     * player is started after the scan.
     */
    public static final String FIRST_TIME = "first_time";

    private DialogFragment mDialog = null;

    private boolean mIsFirstScan;
    private boolean mNeedsConfirmation;
    private boolean mFullSegSupported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        mIsFirstScan = intent.getBooleanExtra(FIRST_TIME, false);
        // Computed once here, so after an interrupted scan the next onResume asks for confirmation
        // exactly when it did at creation.
        mNeedsConfirmation = !mIsFirstScan
                && ServiceDBHelper.getInstance().getServicesCount(this) > 0;

        mFullSegSupported = AppData.getInstance().supportsHD();

        setContentView(R.layout.activity_dialogs);

        // Dialogs restored after recreation lack their scan type or listener, so they are removed
        // and onResume opens a fresh one.
        if (savedInstanceState != null) {
            for (String tag : new String[] {ScanDialog.class.getSimpleName(),
                    ScanConfirmationDialog.class.getSimpleName(),
                    ScanSaveDialog.class.getSimpleName()}) {
                Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
                if (restored instanceof DialogFragment) {
                    ((DialogFragment) restored).dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDialog == null) {
            if (mNeedsConfirmation) {
                createConfirmationDialog();
            } else {
                createScanDialog();
            }
        }
    }

    private void createScanDialog() {
        ScanDialog dialog = new ScanDialog();

        // Devices that report HD support scan for both types; all others scan only the one-seg
        // type.
        ScanType scanType = mFullSegSupported ? ScanType.SCAN_TYPE_BOTH
                : ScanType.SCAN_TYPE_ONESEG;

        dialog.setScanType(scanType);
        // Not cancelable, so back presses and outside touches cannot cancel the scan; only the
        // dialog's own cancel button can.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), ScanDialog.class.getSimpleName());
        // Recorded so that the next onResume does not open a second dialog.
        mDialog = dialog;
    }

    @Override
    public void onScanFinished(int channelsFound) {
        showChannelsFound(channelsFound);

        if (mIsFirstScan) {
            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onScanCancelled(int channelsFound) {
        showChannelsFound(channelsFound);

        if (mIsFirstScan) {
            Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onScanInterrupted() {
        // Clears the stored count and the services left by the aborted scan, and resets mDialog so
        // the next onResume opens a new dialog.
        DTVPreference.setServicesCount(getApplicationContext(), 0);
        ServiceDBHelper.getInstance().deleteServices(getApplicationContext());
        mDialog = null;
    }

    private void showChannelsFound(final int channelsFound) {
        // Posted to the UI thread so the toast can be shown whichever thread delivers the scan
        // result.
        runOnUiThread(new Runnable() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void run() {
                Resources res = getResources();
                if (res != null) {
                    String text;
                    switch (channelsFound) {
                        case 0: {
                            text = res.getString(R.string.scan_no_channel_found);
                            break;
                        }
                        case 1: {
                            text = res.getString(R.string.scan_channels_found_singular,
                                                 channelsFound);
                            break;
                        }
                        default: {
                            text = res.getString(R.string.scan_channels_found_plural,
                                                 channelsFound);
                            break;
                        }
                    }

                    // The application context keeps the toast independent of this activity, which
                    // finishes right after.
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void createConfirmationDialog() {
        DialogFragment dialogFragment = new ScanConfirmationDialog();
        dialogFragment.show(getSupportFragmentManager(),
                            ScanConfirmationDialog.class.getSimpleName());
        mDialog = dialogFragment;
    }

    @Override
    public void onSaveSelected() {
        ScanSaveDialog dialog = new ScanSaveDialog();
        // Saving leads on to the scan and cancelling returns to the confirmation dialog; each new
        // dialog replaces mDialog.
        dialog.setListener(new ScanSaveDialog.ScanSaveListener() {
            @Override
            public void onPresetSaved() {
                createScanDialog();
            }

            @Override
            public void onSaveCanceled() {
                createConfirmationDialog();
            }
        });

        dialog.show(getSupportFragmentManager(), ScanSaveDialog.class.getSimpleName());
        mDialog = dialog;
    }

    @Override
    public void onScanSelected() {
        createScanDialog();
    }

    @Override
    public void onScanAborted() {
        // Aborting at the confirmation step leaves without scanning and without touching the
        // stored services.
        finish();
    }
}
