/*
 * Runs one scan, shows its progress and reports a single outcome to the host activity. onStart
 * creates a scan controller for the chosen scan type and starts it. Progress arrives through
 * onProgressUpdated, which redraws the percentage, the bar and the latest channel name on the UI
 * thread. Three flags decide what onScanCompleted reports: a user cancel gives onScanCancelled, a
 * stop before any outcome gives onScanInterrupted and dismisses the dialog, and anything else
 * gives onScanFinished. mResponseSent lets only the first completion through.
 */
package com.motorola.dtv.activity.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.motorola.dtv.R;
import com.motorola.dtv.player.ScanController;
import com.motorola.dtv.player.ScanProgressListener;
import com.motorola.dtv.player.ScanType;
import com.motorola.dtv.util.DTVPreference;

/**
 * A {@link androidx.fragment.app.DialogFragment} to control and display the
 * {@link com.motorola.dtv.player.ScanController} states.
 */
public class ScanDialog extends DialogFragment implements ScanProgressListener {
    private ScanListener mListener;
    private static final String KEY_SCAN_TYPE = "scan_type";

    private ScanController mScanController;
    /**
     * Used as is when setScanType is not called before the dialog starts.
     */
    private ScanType mScanType = ScanType.SCAN_TYPE_BOTH;
    /**
     * Set by the cancel path, so onStop neither marks the scan interrupted nor aborts it a second
     * time.
     */
    private boolean mCancellingScan = false;
    /**
     * Once onStop sets this, onStart no longer starts a scan and onResume dismisses the dialog.
     */
    private boolean mScanInterrupted = false;
    /**
     * Lets onScanCompleted report only once, and stops onStop from aborting after the outcome was
     * sent.
     */
    private boolean mResponseSent = false;

    void setScanType(ScanType scanType) {
        mScanType = scanType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (ScanListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ScanListener");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int scanTypeIndex =
                    savedInstanceState.getInt(KEY_SCAN_TYPE, 0);
            // Restores the scan type from the ordinal saved in onSaveInstanceState; a missing key
            // falls back to the first enum constant.
            mScanType = ScanType.values()[scanTypeIndex];
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(R.string.scan_title);
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The cancel button goes through onCancel so that it aborts the scan; when the
                // dialog is shown not cancelable, as ScanActivity does, this button is the only
                // way to cancel.
                onCancel(dialogInterface);
            }
        });

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_scan, null);
        dialogBuilder.setView(view);

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mScanInterrupted) {
            // Resets the display to 0 percent before the scan starts reporting.
            updateScanProgress(getDialog(), 0, 0, null);
            mScanController = new ScanController(getActivity().getApplicationContext(), mScanType, this);
            mScanController.startScan();

            // Channel id -1 is stored as soon as a scan starts, so the stored channel is cleared
            // even if the scan is later cancelled.
            DTVPreference.setChannelId(getActivity(), -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mScanInterrupted) {
            // Resuming after an interruption closes the dialog instead of restarting the scan;
            // dismissAllowingStateLoss does not throw if the host's state is already saved.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCancellingScan = true;

        mScanController.abortScan();
    }

    @Override
    public void onStop() {
        // Leaving the screen mid-scan, with no cancel and no outcome yet, counts as an
        // interruption and stops the scan.
        if (!mCancellingScan && !mResponseSent) {
            mScanInterrupted = true;
            mScanController.abortScan();
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as an ordinal, which onCreateDialog maps back through ScanType.values().
        outState.putInt(KEY_SCAN_TYPE, mScanType.ordinal());
        super.onSaveInstanceState(outState);
    }

    private void updateScanProgress(Dialog dialog,
                                    int channelCount,
                                    int progress,
                                    String channelName) {

        if (dialog != null) {
            TextView timer = dialog.findViewById(R.id.tv_scan_percentage);
            ProgressBar progressBar = dialog.findViewById(R.id.pb_scan_progress);

            // Both views must exist in dialog_scan, because neither lookup is null-checked.
            timer.setText(getString(R.string.scan_percentage, progress));
            progressBar.setProgress(progress);

            if (channelName != null) {
                TextView channelFoundTextView = dialog.findViewById(R.id.tv_scan_channel_name);
                channelFoundTextView.setText(getString(R.string.scan_channel_found, channelName));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the listener cleared, any later onScanCompleted reports nothing.
        mListener = null;
    }

    @Override
    public void onProgressUpdated(final int channelCount,
                                  final int progress,
                                  final String channelName) {

        if (getActivity() != null) {
            // Progress is posted to the UI thread before any view is touched, and dropped when the
            // dialog is no longer attached to an activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateScanProgress(getDialog(), channelCount, progress, channelName);
                }
            });
        }
    }

    @Override
    public void onScanCompleted(final int channelCount) {
        if (mListener != null && !mResponseSent) {
            mResponseSent = true;
            // Example: after the cancel button, mCancellingScan is true and onScanCancelled gets
            // the count found so far; after leaving the screen first, mScanInterrupted is true and
            // onScanInterrupted is called instead.
            if (mCancellingScan) {
                mListener.onScanCancelled(channelCount);
            } else {
                if (!mScanInterrupted) {
                    mListener.onScanFinished(channelCount);
                } else {
                    mListener.onScanInterrupted();

                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the dialog may be
                                // detached or hidden between posting and running.
                                if (isAdded() && isVisible()) {
                                    dismissAllowingStateLoss();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // no-op
    }
}
