/*
 * Exposes a USB digital-TV tuner to bound clients through an IDTVService binder and streams its
 * transport data over a local socket. Clients go through modInit, tunerInit, tune and openSocket,
 * then back down through closeSocket and tunerClose. mTunerState records how far that sequence has
 * gone, and the tuning calls check it first. modInit powers the module up through ModControlHelper
 * and blocks in waitFor until the broadcast receiver calls notifyResponseReceived or the timeout
 * passes. The receiver can also reset the state and drop the volatile Endeavour handle at any
 * time, so the binder methods copy the handle into a local before using it.
 */
package com.motorola.dtv.mod.tuner.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.api.Endeavour;
import com.motorola.dtv.mod.R;
import com.motorola.dtv.mod.control.service.ModControlHelper;
import com.motorola.dtv.mod.tuner.IDTVService;
import com.motorola.dtv.mod.util.Logger;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ModTunerService extends Service {
    private static final String LOG_TAG = ModTunerService.class.getSimpleName();

    /**
     * Spacing added per channel step when tune turns a channel number into a frequency.
     */
    private static final int CHANNEL_BANDWIDTH = 6000;

    /**
     * Returned by getSignalRSSI whenever no reading is available: before init, with no device
     * handle, or when the status call reports an error.
     */
    private static final double RSSI_INVALID_VALUE = Double.MAX_VALUE;
    /**
     * Scales the fractional error rates from the status call into integers for Signal; for example
     * 0.00002 becomes 200 after truncation.
     */
    private static final float PER_BER_MULTIPLIER = 10000000f;
    /**
     * Upper bounds passed to waitFor: 3 s for the module to attach, 2 min for the USB power-on
     * outcome and 2 s for shutdown.
     */
    private static final long ATTACH_WAIT_TIMEOUT = TimeUnit.SECONDS.toMillis(3);
    private static final long PERMISSION_WAIT_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
    private static final long SHUTDOWN_WAIT_TIMEOUT = TimeUnit.SECONDS.toMillis(2);
    /**
     * Prefix of the local socket name; openSocket appends a random number to it for each session.
     */
    private static final String DTV_SOCKET_NAME = "dtvtssocket";

    /**
     * Ordered stages of the tuner; tune, openSocket, closeSocket and tunerClose move between them,
     * and cleanup or a conflict broadcast drops back to the first.
     */
    private enum State {
        STATE_TUNER_NOT_INITIALIZED,
        STATE_TUNER_INITIALIZED,
        STATE_TUNER_TUNED,
        STATE_TUNER_SOCKET_OPENED
    };

    /**
     * What a binder thread blocked in waitFor expects; the receiver compares against it to decide
     * whether a broadcast should wake that thread.
     */
    private enum ResponseWaiting {
        RESPONSE_WAIT_MOD_ATTACH,
        RESPONSE_WAIT_USB,
        RESPONSE_WAIT_SHUTDOWN,
        RESPONSE_WAIT_NONE
    };

    private State mTunerState = State.STATE_TUNER_NOT_INITIALIZED;

    /**
     * Volatile because binder threads write it and the broadcast receiver reads and resets it.
     */
    private volatile ResponseWaiting mResponseWaiting = ResponseWaiting.RESPONSE_WAIT_NONE;

    private volatile Endeavour mEndeavour;

    private final ModTunerSocket mTunerSocket = new ModTunerSocket();

    private UsbManager mUsbManager;

    private BroadcastReceiver mReceiver;

    /**
     * Monitor used only for the wait/notify handshake between waitFor and notifyResponseReceived.
     */
    private final Object mAsyncLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(LOG_TAG, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(LOG_TAG, "onUnbind");
        // A client that unbinds mid-session still gets its socket closed and the stream registers
        // reset through tunerClose, before cleanup releases everything.
        if (mTunerState != State.STATE_TUNER_NOT_INITIALIZED) {
                try {
                    mBinder.tunerClose();
                } catch (RemoteException re) {
                    Logger.e(LOG_TAG, "Error closing tuner while unbiding service");
                }
        }
        cleanup();
        return super.onUnbind(intent);
    }

    /**
     * Blocks the calling binder thread until notifyResponseReceived or the timeout. The field is
     * set under the lock so the receiver can see what is awaited, and an event that has already
     * happened is not waited for. An interrupt ends the wait early, so callers re-check their
     * condition afterwards.
     */
    private void waitFor(ResponseWaiting response, long timeout) {
        synchronized (mAsyncLock) {
            mResponseWaiting = response;
            if (isResponseReady(response)) {
                mResponseWaiting = ResponseWaiting.RESPONSE_WAIT_NONE;
                return;
            }
            try {
                // wait releases mAsyncLock so notifyResponseReceived can enter it; a timeout just
                // returns and leaves mResponseWaiting set.
                mAsyncLock.wait(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Checks whether the awaited condition already holds. For the shutdown wait it is always
     * false, so that wait lasts until the broadcast arrives or the timeout passes.
     */
    private boolean isResponseReady(ResponseWaiting response) {
        if (response == ResponseWaiting.RESPONSE_WAIT_MOD_ATTACH) {
            return ModControlHelper.isAttached();
        }
        // The USB wait lasts until the permission outcome, not just until the device is enumerated.
        return response == ResponseWaiting.RESPONSE_WAIT_USB && ModControlHelper.isUsbAttached()
                && ModControlHelper.hasUsbPermission();
    }

    /**
     * Returns the service to its unbound baseline by releasing the state, the device handle, the
     * receiver and the socket threads. It runs from onUnbind, from a failed attach and from the
     * disconnect, shutdown and tuner-off broadcasts.
     */
    private void cleanup() {
        mTunerState = State.STATE_TUNER_NOT_INITIALIZED;
        mEndeavour = null;
        unregisterBroadcastReceiver();
        mTunerSocket.closeSocket();
    }

    private final IDTVService.Stub mBinder = new IDTVService.Stub() {
        @Override
        public int modInit() throws RemoteException {
            Logger.d(LOG_TAG, "modInit");
            // Fast path: a repeat call skips the power-up sequence only when the tuner is already
            // initialized and the module, the USB device and the handle are all present.
            if (mTunerState == State.STATE_TUNER_INITIALIZED) {
                if (ModControlHelper.isAttached() &&
                        ModControlHelper.isUsbAttached() && mEndeavour != null) {
                        Logger.d(LOG_TAG, "Mod already initialized");
                    return ModTunerConstants.MOD_INIT_RESULT_SUCCESS;
                }
            }

            // Registered before any power-up request so that the broadcasts which end the waits
            // cannot be missed.
            registerBroadcastReceiver();

            if (!ModControlHelper.isAttached()) {
                ModControlHelper.init(ModTunerService.this);
                // init may attach the module at once, so attachment is checked again before
                // blocking, and again after the wait because waitFor can also return on timeout.
                if (!ModControlHelper.isAttached()) {
                    waitFor(ResponseWaiting.RESPONSE_WAIT_MOD_ATTACH, ATTACH_WAIT_TIMEOUT);
                }
                if (!ModControlHelper.isAttached()) {
                    Logger.e(LOG_TAG, "DTV MOD not attached");
                    cleanup();
                    return ModTunerConstants.MOD_INIT_RESULT_FAILED;
                }
            }

            if (!ModControlHelper.isUsbAttached()) {
                // The handle is cleared before powering on so that the open step below creates a
                // new one for the newly enumerated device.
                mEndeavour = null;
                ModControlHelper.tunerPowerOn(ModTunerService.this);
                if (!ModControlHelper.isUsbAttached()) {
                    waitFor(ResponseWaiting.RESPONSE_WAIT_USB, PERMISSION_WAIT_TIMEOUT);
                }
                // After the wait, the outcome is sorted in a fixed order: raw permission first,
                // then enumeration, then USB permission. Only a refused USB permission powers the
                // tuner off again.
                if (!ModControlHelper.hasRawPermission()) {
                    Logger.e(LOG_TAG, "Raw permission revoked");
                    return ModTunerConstants.MOD_INIT_RESULT_NO_RAW_PERMISSION;
                }
                if (!ModControlHelper.isUsbAttached()) {
                    Logger.e(LOG_TAG, "USB tuner not enumerated");
                    return ModTunerConstants.MOD_INIT_RESULT_FAILED;
                }
                if (!ModControlHelper.hasUsbPermission()) {
                    Logger.e(LOG_TAG, "Permission not granted");
                    ModControlHelper.tunerPowerOff(ModTunerService.this);
                    return ModTunerConstants.MOD_INIT_RESULT_NO_PERMISSION;
                }
            }

            // Open the USB device
            if (mEndeavour != null) {
                // An existing handle is reused only when USB was already attached, because the
                // branch above clears it otherwise.
                return ModTunerConstants.MOD_INIT_RESULT_SUCCESS;
            }
            mEndeavour = new Endeavour();
            final long open = mEndeavour.open(mUsbManager,
                    ModTunerService.this,
                    R.xml.device_filter);
            // Two specific open codes get their own log messages, and any other nonzero code is a
            // generic failure. In all three failing branches the handle is cleared, so the next
            // modInit tries the open again.
            if (open == 100663297L) {
                Logger.e(LOG_TAG, "Endeavour: USB device not found");
                mEndeavour = null;
                return ModTunerConstants.MOD_INIT_RESULT_FAILED;
            } else if (open == 100663298L) {
                Logger.e(LOG_TAG, "Endeavour: Wrong USB device");
                mEndeavour = null;
                return ModTunerConstants.MOD_INIT_RESULT_FAILED;
            } else if (open != 0L) {
                Logger.e(LOG_TAG, "Endeavour: Unknown error while opening USB");
                mEndeavour = null;
                return ModTunerConstants.MOD_INIT_RESULT_FAILED;
            }
            return ModTunerConstants.MOD_INIT_RESULT_SUCCESS;
        }

        // Shuts down the MOD and the module used to control it.
        @Override
        public void shutdownModService() throws RemoteException {
            Logger.d(LOG_TAG, "shutdownModService");
            // Asks the control helper to shut the module down, then blocks until a
            // mod_service_shutdown or tuner_off broadcast, which also runs cleanup, or the
            // timeout.
            ModControlHelper.shutdown(ModTunerService.this);
            waitFor(ResponseWaiting.RESPONSE_WAIT_SHUTDOWN, SHUTDOWN_WAIT_TIMEOUT);
        }

        // Initialize the tuner
        @Override
        public boolean tunerInit() throws RemoteException {
            Logger.d(LOG_TAG, "tunerInit");
            // Only the initialized stage returns early. From the tuned or socket-opened stages,
            // modInit and endeavour.init run again and the state is set back to initialized.
            if (mTunerState == State.STATE_TUNER_INITIALIZED) {
                return true;
            }

            if (modInit() != ModTunerConstants.MOD_INIT_RESULT_SUCCESS) {
                return false;
            }

            // Local copy, because the receiver may null the volatile field at any moment.
            final Endeavour endeavour = mEndeavour;
            if (endeavour == null) {
                return false;
            }
            long init = endeavour.init();
            if (init == 0L) {
                mTunerState = State.STATE_TUNER_INITIALIZED;
                return true;
            }
            Logger.e(LOG_TAG, "Error initializing USB tuner, errno=0x" +
                    String.format("%x", init));
            return false;
        }

        // Tune the tuner to the given channel
        @Override
        public boolean tune(int chno) throws RemoteException {
            Logger.d(LOG_TAG, "tune: " + chno);
            if (mTunerState == State.STATE_TUNER_NOT_INITIALIZED) {
                return false;
            }

            // Two bands are accepted: channels 7-13 start at 177143 and channels 14-69 at 473143,
            // and each channel adds CHANNEL_BANDWIDTH. Example: channel 20 gives 473143 + (20 -
            // 14) × 6000 = 509143, while channel 6 or 70 returns false.
            int startFreq = 177143;
            int startCh = 7;

            if (chno >= 7 && chno <= 13) {
                startFreq = 177143;
                startCh = 7;
            } else if (chno >= 14 && chno <= 69) {
                startFreq = 473143;
                startCh = 14;
            } else {
                return false;
            }

            // Any open stream is stopped first; if closing fails the state stays socket-opened and
            // tuning is refused.
            closeSocket();
            if (mTunerState == State.STATE_TUNER_SOCKET_OPENED) {
                return false;
            }

            int chFreq = startFreq + ((chno - startCh) * CHANNEL_BANDWIDTH);
            final Endeavour endeavour = mEndeavour;
            if (endeavour != null) {
                // The same two registers are zeroed here, set to 1 by openSocket and zeroed again
                // by closeSocket, so they bracket the streaming period.
                endeavour.IT9300_writeRegister(0, 55884, 0);
                endeavour.IT9300_writeRegister(0, 55888, 0);

                // A single-element array serves as the out-parameter for the lock flag. A zero
                // return without lock still counts as failure and leaves the state unchanged.
                final boolean[] locked = new boolean[]{false};
                if (endeavour.FC8350_setFrequency(chFreq, locked) != 0L
                        || !locked[0]) {
                    return false;
                }
                mTunerState = State.STATE_TUNER_TUNED;
                return true;
            }
            return false;
        }

        // Opens the socket where the TS will be sent
        @Override
        public String openSocket() throws RemoteException {
            Logger.d(LOG_TAG, "openSocket");
            // Streaming requires a successful tune, so a second call while a socket is open
            // returns null.
            if (mTunerState != State.STATE_TUNER_TUNED) {
               return null;
            }

            // The suffix is drawn from 0 to 65534, giving names such as dtvtssocket4821. The full
            // name is returned so the client knows where to connect.
            Random rand = new Random();
            int n = rand.nextInt(65535);
            final String sockName = DTV_SOCKET_NAME + n;
            final Endeavour endeavour = mEndeavour;
            if (endeavour != null) {
                endeavour.IT9300_writeRegister(0, 55884, 1);
                endeavour.IT9300_writeRegister(0, 55888, 1);
                // The state advances only when the filter mode call returns zero and the server
                // thread starts. Otherwise null is returned and the state stays tuned.
                if (endeavour.IT9300_simplePidFilter_SetMode(0, 0, 2) != 0L
                        || !mTunerSocket.openSocket(sockName)) {
                    return null;
                }
                mTunerState = State.STATE_TUNER_SOCKET_OPENED;
                return sockName;
            }
            return null;
        }

        // Closes the socket open to send TS to the clients
        @Override
        public void closeSocket() throws RemoteException {
            Logger.d(LOG_TAG, "closeSocket");
            if (mTunerState != State.STATE_TUNER_SOCKET_OPENED) {
                return;
            }
            // The state returns to tuned only if the socket helper reports it had a server thread;
            // the registers are zeroed in either case.
            if (mTunerSocket.closeSocket()) {
                mTunerState = State.STATE_TUNER_TUNED;
            } else {
                Logger.e(LOG_TAG, "Error closing socket");
            }
            final Endeavour endeavour = mEndeavour;
            if (endeavour != null) {
                endeavour.IT9300_writeRegister(0, 55884, 0);
                endeavour.IT9300_writeRegister(0, 55888, 0);
            }
        }

        // Closes the socket and returns the tuner to the initialized state
        @Override
        public void tunerClose() throws RemoteException {
            Logger.d(LOG_TAG, "tunerClose");
            if (mTunerState == State.STATE_TUNER_NOT_INITIALIZED) {
                return;
            }

            // closeSocket runs first, so the stream registers are reset before the state drops
            // back to initialized.
            closeSocket();
            mTunerState = State.STATE_TUNER_INITIALIZED;
        }

        // Gets RSSI of the signal
        @Override
        public double getSignalRSSI() throws RemoteException {
            Logger.d(LOG_TAG, "getSignalRSSI");
            if (mTunerState == State.STATE_TUNER_NOT_INITIALIZED) {
                return RSSI_INVALID_VALUE;
            }

            // Out-parameter arrays filled by the status call; only the integer in the second one
            // is returned here, widened to double.
            final boolean[] locked = new boolean[] {false};
            final int[] flockStatus = new int[] {0};
            final double[] ber = new double[] {0};
            final double[] per = new double[] {0};
            final double[] berIt = new double[] {0};
            final double[] perIt = new double[] {0};

            final Endeavour endeavour = mEndeavour;
            if (endeavour == null) {
                return RSSI_INVALID_VALUE;
            }
            long statusError =
                    endeavour.FC8350_getStatus(locked, flockStatus, ber, per, berIt, perIt);
            if (statusError == 0L) {
                return flockStatus[0];
            }
            return RSSI_INVALID_VALUE;
        }

        @Override
        public String getSignal() throws RemoteException {
            Logger.d(LOG_TAG, "getSignal");
            if (mTunerState == State.STATE_TUNER_NOT_INITIALIZED) {
                return null;
            }

            final boolean[] locked = new boolean[] {false};
            final int[] flockStatus = new int[] {0};
            final double[] per = new double[] {0};
            final double[] ber = new double[] {0};
            final double[] perIt = new double[] {0};
            final double[] cn = new double[] {0};

            final Endeavour endeavour = mEndeavour;
            if (endeavour == null) {
                return null;
            }
            long statusError =
                    endeavour.FC8350_getStatus(locked, flockStatus, per, ber, perIt, cn);
            if (statusError == 0L) {
                // Packs the status into Signal's semicolon-separated string. The lock flag becomes
                // 1 or 0 and cn is truncated to int. Each rate is scaled by PER_BER_MULTIPLIER and
                // passed twice as an A, B or C pair, and the integer status value fills the final
                // rssi field, for example "1;18;200;200;0;0;0;0;-50.0".
                Signal signal = new Signal(locked[0] ? 1 : 0,
                        (int) cn[0], (int) (per[0] * PER_BER_MULTIPLIER),
                        (int) (per[0] * PER_BER_MULTIPLIER),
                        (int) (ber[0] * PER_BER_MULTIPLIER),
                        (int) (ber[0] * PER_BER_MULTIPLIER),
                        (int) (perIt[0] * PER_BER_MULTIPLIER),
                        (int) (perIt[0] * PER_BER_MULTIPLIER),
                        (long) flockStatus[0]);
                return signal.toString();
            }
            return null;
        }

        @Override
        public boolean isFullSegSupported() throws RemoteException {
            Logger.d(LOG_TAG, "isFullSegSupported");
            // Reported without querying the device.
            return true;
        }
    };

    private void registerBroadcastReceiver() {
        // Guarded so that repeated modInit calls register the receiver only once; cleanup nulls
        // mReceiver so that a later call registers it again.
        if (mReceiver == null) {
            IntentFilter filter = new IntentFilter("mod_connected");
            filter.addAction("mod_disconnected");
            filter.addAction("tuner_on_success");
            filter.addAction("tuner_on_failed_permission");
            filter.addAction("tuner_on_failed");
            filter.addAction("tuner_off");
            filter.addAction("tuner_conflict_on");
            filter.addAction("tuner_conflict_off");
            filter.addAction("raw_permission_revoked");
            filter.addAction("mod_service_shutdown");
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action == null) {
                        return;
                    }

                    switch (action) {
                        case "mod_connected":
                            // Wakes only an attach wait; a mod_connected that arrives at any other
                            // time is ignored.
                            if (mResponseWaiting == ResponseWaiting.RESPONSE_WAIT_MOD_ATTACH) {
                                notifyResponseReceived();
                            }
                            break;
                        case "mod_disconnected":
                            // A disconnect wakes any pending wait so the blocked caller re-checks
                            // and fails, and then everything is torn down.
                            if (mResponseWaiting != ResponseWaiting.RESPONSE_WAIT_NONE) {
                                notifyResponseReceived();
                            }
                            cleanup();
                            break;
                        // Every power-on outcome ends the USB wait; modInit then reads the
                        // permission and enumeration state itself to tell the outcomes apart.
                        case "tuner_on_success":
                        case "tuner_on_failed_permission":
                        case "tuner_on_failed":
                        case "raw_permission_revoked":
                            if (mResponseWaiting == ResponseWaiting.RESPONSE_WAIT_USB) {
                                notifyResponseReceived();
                            }
                            break;
                        case "mod_service_shutdown":
                        case "tuner_off":
                            // cleanup runs before the wake-up, so the shutdown caller returns to a
                            // service that has already been reset.
                            cleanup();
                            if (mResponseWaiting == ResponseWaiting.RESPONSE_WAIT_SHUTDOWN) {
                                notifyResponseReceived();
                            }
                            break;
                        case "tuner_conflict_on":
                            // Like cleanup, but the receiver stays registered, so later broadcasts
                            // such as tuner_conflict_off are still received.
                            mTunerState = State.STATE_TUNER_NOT_INITIALIZED;
                            mEndeavour = null;
                            mTunerSocket.closeSocket();
                            break;
                        case "tuner_conflict_off":
                            break;
                    }
                }
            };
            // Registered with LocalBroadcastManager, so only broadcasts sent within this process
            // arrive.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        }
    }

    private void notifyResponseReceived() {
        // The awaited field is reset before notifying, so a second broadcast of the same kind does
        // not notify again; notify wakes one thread blocked in waitFor.
        mResponseWaiting = ResponseWaiting.RESPONSE_WAIT_NONE;
        synchronized (mAsyncLock) {
            mAsyncLock.notify();
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
