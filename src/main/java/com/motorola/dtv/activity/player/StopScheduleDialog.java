/*
 * Asks the user to confirm or reject a stop, and treats silence as acceptance: a CountDownTimer
 * started in onCreateDialog calls onStopAccepted after SchedulingConstants.DIALOG_DURATION.
 * setListener must be called first, because without a listener no choice is reported and the
 * timeout does not close the dialog. onDismiss cancels the timer, so a button press, cancel or
 * timeout produces one result only.
 */
package com.motorola.dtv.activity.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.motorola.dtv.R;
import com.motorola.dtv.dialog.DTVDialogFragment;
import com.motorola.dtv.scheduling.SchedulingConstants;

public class StopScheduleDialog extends DTVDialogFragment implements View.OnClickListener {

    public interface StopScheduleListener {
        void onStopAccepted();
        void onStopRejected();
    }

    private StopScheduleListener mListener;
    private CountDownTimer mTimer;

    public void setListener(StopScheduleListener listener) {
        mListener = listener;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.dialog_stop_schedule, null);
        Button confirm = rootView.findViewById(R.id.btn_confirm);
        Button cancel = rootView.findViewById(R.id.btn_cancel);
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // The tick interval equals the whole duration, so only onFinish does any work.
        mTimer = new CountDownTimer(SchedulingConstants.DIALOG_DURATION, SchedulingConstants.DIALOG_DURATION) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (mListener != null) {
                    mListener.onStopAccepted();
                    // The timeout can fire after the activity has saved its state, where a plain
                    // dismiss would throw.
                    dismissAllowingStateLoss();
                }
            }
        };
        mTimer.start();
        builder.setView(rootView);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Dismissing first runs onDismiss, which cancels the timer, so the timeout cannot
            // report a second acceptance after this choice.
            dismiss();
            if (v.getId() == R.id.btn_confirm){
                mListener.onStopAccepted();
            } else if (v.getId() == R.id.btn_cancel) {
                mListener.onStopRejected();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            // Back or touching outside counts as a rejection.
            mListener.onStopRejected();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
}
