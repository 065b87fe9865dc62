/*
 * Shows a non-cancelable progress dialog while the tuner controller initializes the Mod, then acts
 * on the tuner's response. Success leads into the app, a missing USB permission shows a dialog
 * whose button starts initialization again, and a failure leads to the not-connected screen or to
 * a toast and finish. A local "mod_disconnected" broadcast also leads to the not-connected screen,
 * and a TUNE_STATE broadcast with a tuned channel also enters the app. The receivers and the
 * response listener are added in onStart and removed in onStop, so each start runs a new
 * initialization. Responses are matched by transaction id under the activity's lock, and one that
 * arrives before initMod has returned its id is parked and replayed by initializeMod.
 */
package com.motorola.dtv.activity.mod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.activity.BaseActivity;
import com.motorola.dtv.mod.control.service.ModControlHelper;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.PlayerTuneState;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.Logger;

public final class ModInitializingActivity extends BaseActivity
        implements TunerController.TunerResponseListener {

    private static final String LOG_TAG = "ModInitializingActivity";

    /**
     * Each tag is used to show its dialog and to find a copy the framework restored, so
     * showModInitializingDialog can dismiss either kind.
     */
    private static final String TAG_INITIALIZING_MOD = "initializing_mod";
    private static final String TAG_PERMISSION_USB = "permission_usb";

    /**
     * Holds whichever dialog is on screen, the progress or the permission one; both show methods
     * dismiss it before replacing it.
     */
    private DialogFragment mDialog;
    /**
     * A new receiver is created on each registration and nulled on unregistration, so onStop
     * removes it only when one is registered.
     */
    private BroadcastReceiver mTuneReceiver;

    /**
     * Stays -1 until initMod returns an id; responses carrying any other id are not acted on
     * directly, and the latest one is kept until initMod returns.
     */
    private int mTransactionId = -1;

    /**
     * Holds the latest response whose id did not match mTransactionId, with that id in
     * mPendingTransactionId. A later mismatch overwrites it, and it is replayed only if its id
     * equals the one initMod returns.
     */
    private TunerController.TunerResponseListener.TunerResponse mPendingResponse;
    private int mPendingTransactionId = -1;

    /**
     * Registered in onStart and removed in onStop, so a disconnect is acted on only while the
     * screen is started.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Logger.d(LOG_TAG, "onReceive() called with: context = [" + context
                    + "], intent = [" + action + "]");

            if ("mod_disconnected".equals(action)) {
                goToModNotConnected();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialogs);
    }

    @Override
    protected boolean isThemedActivity() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("mod_disconnected");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // The dialog is shown before initialization starts, so a response that comes back quickly
        // can replace it with the permission dialog.
        showModInitializingDialog();
        initializeMod();
        registerTuneStateReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // With the listener removed, responses after stop are not seen; the next onStart registers
        // it again and starts a new transaction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        TunerController.getInstance().unregisterResponseListener(this);
        unregisterTuneStateReceiver();
    }

    private void showModInitializingDialog() {
        // onStart and reinitialize both reach here, so the previous dialog is dismissed first to
        // keep only one on screen; after a recreation it is the one the framework restored.
        if (mDialog == null) {
            mDialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_INITIALIZING_MOD);
        }
        if (mDialog == null) {
            mDialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PERMISSION_USB);
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new ModInitializingDialog();
        mDialog.setCancelable(false);
        mDialog.show(getFragmentManager(), TAG_INITIALIZING_MOD);
    }

    /**
     * This can be reached more than once, from a success or ready response and from the tune
     * broadcast.
     */
    private void proceedToApp() {
        ((DTVPlayerApplication) getApplication()).startApp(this, false);
    }

    /**
     * The permission dialog uses its own tag, so after a recreation showModInitializingDialog can
     * still find and dismiss it.
     */
    private void showPermissionDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        mDialog = new ModPermissionDialog();
        mDialog.setCancelable(false);
        mDialog.show(getFragmentManager(), TAG_PERMISSION_USB);
    }

    /**
     * The listener is registered before initMod, so a response sent during initMod still reaches
     * onOperationFinished. It arrives while mTransactionId is still stale and gets parked. For
     * example, if initMod returns 7 but the response for 7 comes first, it is stored with id 7 and
     * replayed below.
     */
    private void initializeMod() {
        ChannelController.getInstance().initModService();
        TunerController.getInstance().registerResponseListener(this);
        int transactionId = TunerController.getInstance().initMod(this);
        TunerController.TunerResponseListener.TunerResponse pending = null;
        synchronized (this) {
            mTransactionId = transactionId;
            if (mPendingResponse != null && mPendingTransactionId == transactionId) {
                pending = mPendingResponse;
                mPendingResponse = null;
            }
        }
        // The replay happens outside the lock, so the response handling does not run while the
        // activity's monitor is held.
        if (pending != null) {
            onOperationFinished(pending, transactionId);
        }
    }

    private void goToModNotConnected() {
        startActivity(new Intent(this, ModNotConnectedActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * The permission dialog's button calls this. The new transaction id replaces the old one, so
     * any late response from the earlier attempt is parked and not acted on.
     */
    private void reinitialize() {
        showModInitializingDialog();
        initializeMod();
    }

    /**
     * Only the failure branch posts its work to the UI thread; the other branches run on the
     * caller's thread.
     */
    @Override
    public void onOperationFinished(TunerController.TunerResponseListener.TunerResponse response
            , int transactionId) {

        // A response from an earlier transaction must not drive this screen. One that arrives
        // before initMod has returned its id is kept until the id is known.
        synchronized (this) {
            if (transactionId != mTransactionId) {
                mPendingResponse = response;
                mPendingTransactionId = transactionId;
                return;
            }
        }
        if (transactionId == mTransactionId) {
            switch (response) {
                case TUNER_RESPONSE_MOD_INIT_SUCCESS:
                    proceedToApp();
                    break;

                case TUNER_RESPONSE_MOD_INIT_NO_PERMISSION:
                    showPermissionDialog();
                    break;

                case TUNER_RESPONSE_MOD_INIT_FAILURE:
                    // A failure while the Mod is no longer attached is treated as a disconnect.
                    // Otherwise the user sees a toast, the screen closes and the Mod service is
                    // shut down.
                    if (!ModControlHelper.isAttached()) {
                        goToModNotConnected();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ModInitializingActivity.this
                                        , R.string.fail_initialize
                                        , Toast.LENGTH_SHORT).show();
                                finish();
                                ChannelController.getInstance().shutdownModService();
                            }
                        });
                    }
                    break;

                case TUNER_RESPONSE_INVALID_STATE:
                    // The app is entered only if the tuner already reports ready; otherwise
                    // nothing happens and the progress dialog stays.
                    if (ModApi.get().isModTunerReady()) {
                        proceedToApp();
                    }
                    break;

                // The raw-permission response enters the app the same way a success does.
                case TUNER_RESPONSE_MOD_INIT_NO_RAW_PERMISSION:
                    ((DTVPlayerApplication) getApplication()).startApp(this, false);
                    break;
            }
        }
    }

    private void registerTuneStateReceiver() {
        mTuneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both the action and the controller's current tune state are checked, so a
                // broadcast for any other tune state is ignored.
                if (intent != null
                        && "com.motorola.dtv.TUNE_STATE"
                                .equals(intent.getAction())
                        && ChannelController.getInstance().getTuneState() == PlayerTuneState.TUNED) {
                    Logger.i(LOG_TAG, "Channel was tuned, proceeding to app");
                    proceedToApp();
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.motorola.dtv.TUNE_STATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mTuneReceiver, filter);
    }

    private void unregisterTuneStateReceiver() {
        if (mTuneReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTuneReceiver);
            mTuneReceiver = null;
        }
    }

    /**
     * It is a static nested class so the framework can recreate it after a configuration change.
     */
    public static class ModInitializingDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.mod_init_dialog_title)
                    .setView(R.layout.dialog_mod_initializing)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        // Because the fragment is made non-cancelable, Back is handled here
                        // instead: it closes the dialog and finishes the activity.
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                getActivity().finish();
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
        }
    }

    public static class ModPermissionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.mod_init_permission_dialog_title)
                    .setMessage(R.string.mod_init_permission_dialog_text)
                    .setPositiveButton(R.string.mod_init_permission_dialog_positive
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // getActivity is null once the fragment is detached, so a
                                    // click at that point is ignored.
                                    ModInitializingActivity activity
                                            = (ModInitializingActivity) getActivity();
                                    if (activity != null) {
                                        activity.reinitialize();
                                    }
                                }
                            })
                    .create();
        }
    }
}
