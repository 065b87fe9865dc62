/*
 * Runs a command-driven control service for an attachable DTV mod: start intents carrying an
 * integer "command" extra drive init, shutdown, tuner power on and power off, each gated by a
 * two-value service state. Init binds the mod manager service. Once it is connected, the service
 * looks up attached mods, registers receivers for attach, detach, USB conflict and permission
 * events, and records the results in ModControlHelper's shared flags. Power on opens a
 * CommandExecutor, authenticates, starts a periodic keep-alive, switches the tuner on, and then
 * polls for the tuner's USB device and its permission. Outcomes reach the rest of the app as local
 * broadcasts such as "tuner_on_success" and "tuner_on_failed".
 */
package com.motorola.dtv.mod.control.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.mod.R;
import com.motorola.dtv.mod.control.commands.GetStatusResponse;
import com.motorola.dtv.mod.control.raw.CommandExecutor;
import com.motorola.dtv.mod.util.Logger;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ModControlService extends ModIntentService {
    private static final String TAG = ModControlService.class.getSimpleName();

    /**
     * Start intents put one of these values under the "command" key; any other value, including a
     * missing extra (read as -1), is ignored by onHandleIntent.
     */
    static final String MOD_CONTROL_COMMAND_KEY = "command";
    static final int MOD_CONTROL_COMMAND_INIT = 1;
    static final int MOD_CONTROL_COMMAND_SHUTDOWN = 2;
    static final int MOD_CONTROL_COMMAND_TUNER_POWER_ON = 3;
    static final int MOD_CONTROL_COMMAND_TUNER_POWER_OFF = 4;

    /**
     * The OEM request and response actions form the automatic permission path;
     * ACTION_USB_PERMISSION is the PendingIntent action used by the manual UsbManager fallback and
     * is handled by UsbReceiver.
     */
    private static final String ACTION_OEM_USB_PERMISSION_REQUEST =
            "com.motorola.mod.action.OEM_USB_PERMISSION_REQUEST";
    private static final String ACTION_OEM_USB_PERMISSION_RESPONSE =
            "com.motorola.mod.action.OEM_USB_PERMISSION_RESPONSE";
    private static final String ACTION_USB_PERMISSION = "com.motorola.dtv.ACTION_USB_PERMISSION";

    /**
     * Compared with the ModDevice identifiers in isDTVMod; the USB device itself is matched by the
     * ids read from the device_filter XML resource.
     */
    private static final int DTV_MOD_VID = 0x0128;
    private static final int DTV_MOD_PID = 0x000E0001;

    /**
     * Together these give the polling budget: 25 checks spaced 100 ms apart is about 2500 ms
     * before waitUsbEnumeration gives up.
     */
    private static final long USB_ENUMERATION_POLLING_INTERVAL = 100; // every 100ms while enumerating
    private static final int USB_ENUMERATION_MAXIMUM_CHECKS = 25; // up to 2500ms for enumeration

    /**
     * Delay after an automatic permission request before falling back to a manual request.
     */
    private static final int SUPPRESS_TIMEOUT = 5000; // ms

    /**
     * Period at which setKeepAlive re-sends the keep-alive command while an executor exists.
     */
    private static final long KEEP_ALIVE_INTERVAL = TimeUnit.SECONDS.toMillis(10); // 10s

    private UsbManager mManager;

    private BroadcastReceiver mModReceiver;
    private BroadcastReceiver mUsbReceiver;
    /**
     * True only while bindService reported success and no disconnect has been seen; onInit binds
     * only when it is false.
     */
    private boolean mModServiceStarted = false;

    private CommandExecutor mExecutor;

    private final Handler mHandler = new Handler();

    private UsbDevice mUsbDevice;

    /**
     * Counted down by waitUsbEnumeration and restored to the full budget by reset and onPowerOn.
     */
    private int mUsbRemainingChecks = USB_ENUMERATION_MAXIMUM_CHECKS;

    /**
     * Holds the latest keep-alive runnable; it is cancelled through
     * mHandler.removeCallbacksAndMessages in reset, not through this reference.
     */
    private Runnable mKeepAliveRunnable;

    /**
     * Start id of the init intent, later passed to stopSelf in onShutdown.
     */
    private int mStartId;

    /**
     * Only onInit moves the state to INIT, and only onShutdown moves it back; both receivers drop
     * every event while it is SHUTDOWN.
     */
    private ServiceState mServiceState = ServiceState.SERVICE_STATE_SHUTDOWN;

    /**
     * Set once an automatic permission response has been handled, so the delayed manual fallback
     * and any later automatic responses are skipped.
     */
    private boolean mSuppressRespond = false;

    /**
     * Incremented for each permission request, so a delayed fallback that belongs to an earlier
     * request sees a different id and does nothing.
     */
    private int mSupressSequenceId = 0;

    /**
     * Allows one mod reset per failed enumeration; set in resetMod and cleared when the USB device
     * is found or the manager reconnects.
     */
    private boolean mAlreadyReset = false;

    private enum ServiceState {
        SERVICE_STATE_INIT,
        SERVICE_STATE_SHUTDOWN,
    }

    public ModControlService() {
        super("ModControlService");
    }

    public ModControlService(String name) {
        super(name);
    }

    /**
     * Both fields are nulled after unregistering, so registerModReceivers can create fresh
     * receivers on the next connection.
     */
    private synchronized void unregisterModReceivers() {
        if (mModReceiver != null) {
            this.unregisterReceiver(mModReceiver);
            mModReceiver = null;
        }

        if (mUsbReceiver != null) {
            this.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }

    /**
     * ModReceiver is registered with the mod-internal permission string, so only broadcasters
     * holding it reach it. ACTION_BATTERY_CHANGED is a sticky broadcast, so UsbReceiver gets the
     * current battery state right after registration.
     */
    private void registerModReceivers() {
        if (mModReceiver == null) {
            mModReceiver = new ModReceiver();
            IntentFilter modFilter = new IntentFilter("com.motorola.mod.action.MOD_ATTACH");
            modFilter.addAction("com.motorola.mod.action.MOD_DETACH");
            modFilter.addAction("com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED");
            modFilter.addAction(ACTION_OEM_USB_PERMISSION_RESPONSE);
            this.registerReceiver(mModReceiver, modFilter,
                    "com.motorola.mod.permission.MOD_INTERNAL", null);
        }

        if (mUsbReceiver == null) {
            mUsbReceiver = new UsbReceiver();
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            this.registerReceiver(mUsbReceiver, filter);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected void onHandleIntent(Intent intent, int startId) {
        if (intent == null) {
            return;
        }
        int command = intent.getIntExtra(MOD_CONTROL_COMMAND_KEY, -1);
        switch (command) {
            case MOD_CONTROL_COMMAND_INIT:
                this.onInit(startId);
                break;
            case MOD_CONTROL_COMMAND_SHUTDOWN:
                this.onShutdown();
                break;
            case MOD_CONTROL_COMMAND_TUNER_POWER_ON:
                this.onPowerOn();
                break;
            case MOD_CONTROL_COMMAND_TUNER_POWER_OFF:
                this.onPowerOff();
                break;
        }
    }

    /**
     * Acts only from SHUTDOWN: it stores the start id, clears shared flags and binds the manager
     * if it is not already bound. setReady(true) runs in both branches, so a repeated init still
     * reports readiness.
     */
    private synchronized void onInit(int startId) {
        Logger.i(TAG, "Init");
        if (mServiceState == ServiceState.SERVICE_STATE_SHUTDOWN) {
            mStartId = startId;
            this.reset();
            if (!mModServiceStarted) {
                connectModService();
            }
            mServiceState = ServiceState.SERVICE_STATE_INIT;
        } else {
            Logger.i(TAG, "Service already initialized");
        }
        ModControlHelper.setReady(true);
    }

    /**
     * When initialized, it turns the tuner off if status reports it on, stops the executor,
     * unbinds (which also removes the receivers) and stops the service. When not initialized, it
     * still broadcasts "mod_service_shutdown" and stops, so listeners get the notice either way.
     */
    private synchronized void onShutdown() {
        Logger.i(TAG, "Shutdown");
        if (mServiceState == ServiceState.SERVICE_STATE_INIT) {
            this.reset();
            ModControlHelper.setReady(false);
            if (mExecutor != null) {
                if (powerOffIfNeeded()) {
                    this.sendLocalBroadcast("tuner_off");
                }
                mExecutor.shutdown();
                mExecutor = null;
            }
            this.sendLocalBroadcast("mod_service_shutdown");
            mServiceState = ServiceState.SERVICE_STATE_SHUTDOWN;
            disconnectModService();
            stopSelf(mStartId);
        } else {
            Logger.i(TAG, "Service not initialized");
            sendLocalBroadcast("mod_service_shutdown");
            stopSelf(mStartId);
        }
    }

    /**
     * Clearing the handler cancels every pending runnable posted on it: enumeration polls, the
     * permission fallback, the keep-alive chain and delayed attach or conflict-off work. The
     * executor and the service state are left to the callers.
     */
    private void reset() {
        ModControlHelper.setUsbAttached(false);
        ModControlHelper.setAttached(false);
        ModControlHelper.setHasUsbPermission(false);
        ModControlHelper.setHasUsbConflict(false);
        mUsbRemainingChecks = USB_ENUMERATION_MAXIMUM_CHECKS;
        mUsbDevice = null;
        mSuppressRespond = false;
        mHandler.removeCallbacksAndMessages(null);
        mKeepAliveRunnable = null;
    }

    /**
     * Example: on the first power on the executor is created. If init throws SecurityException,
     * "raw_permission_revoked" is sent without shutdown. If authentication fails,
     * "tuner_on_failed" is sent and the whole service shuts down. Later power ons reuse the
     * existing executor and its keep-alive chain.
     */
    private synchronized void onPowerOn() {
        Logger.i(TAG, "Power on");
        if (mServiceState == ServiceState.SERVICE_STATE_INIT) {
            // Clears the USB flags from any earlier power cycle and assumes raw permission until
            // init shows otherwise.
            ModControlHelper.setUsbAttached(false);
            ModControlHelper.setHasUsbPermission(false);
            ModControlHelper.setHasRawPermission(true);
            if (mExecutor == null) {
                mExecutor = new CommandExecutor();

                try {
                    mExecutor.init();
                } catch (SecurityException e) {
                    Logger.i(TAG, "Mod raw permission revoked");
                    mExecutor = null;
                    ModControlHelper.setHasRawPermission(false);
                    onPowerOnFail("raw_permission_revoked", false);
                    return;
                }

                if (!mExecutor.authenticate()) {
                    Logger.e(TAG, "MOD authentication error");
                    onPowerOnFail("tuner_on_failed", true);
                    return;
                }
                setKeepAlive();
            }
            // A tuner that is already on is switched off before it is switched on again.
            this.powerOffIfNeeded();
            if (mExecutor.setDTVPwr(true)) {
                Logger.i(TAG, "Tuner powered on, waiting USB enumeration");
                // Each successful power on restarts enumeration with the full 25-check budget.
                mUsbRemainingChecks = USB_ENUMERATION_MAXIMUM_CHECKS;
                waitUsbEnumeration();
            } else {
                Logger.e(TAG, "Error powering tuner on");
                onPowerOnFail("tuner_on_failed", false);
            }
        }
    }

    /**
     * Returns true whenever it sent the off command, that is, when a status was returned and it
     * reported DTV power on. A null status counts as off.
     */
    private boolean powerOffIfNeeded() {
        GetStatusResponse status = mExecutor.getStatus();
        if (status != null && status.getDTVPowerOn()) {
            mExecutor.setDTVPwr(false);
            return true;
        }
        return false;
    }

    /**
     * Only the authentication failure passes shutdown=true. onShutdown is synchronized like its
     * caller, which works because Java monitors are re-entrant.
     */
    private void onPowerOnFail(@NonNull final String broadcast, boolean shutdown) {
        sendLocalBroadcast(broadcast);
        if (shutdown) {
            onShutdown();
        }
    }

    /**
     * Does nothing unless initialized with an executor. The executor is kept, so the keep-alive
     * continues and the next power on reuses it.
     */
    private synchronized void onPowerOff() {
        Logger.i(TAG, "Power off");
        if (mServiceState == ServiceState.SERVICE_STATE_INIT && mExecutor != null) {
            if (!mExecutor.setDTVPwr(false)) {
                Logger.e(TAG, "Error powering tuner off");
            }
            ModControlHelper.setUsbAttached(false);
            ModControlHelper.setHasUsbPermission(false);
        }
    }

    /**
     * Example: requests at t=0 s and t=1 s get ids 1 and 2. At t=5 s the first fallback sees id 2
     * and returns; at t=6 s the second asks the user, unless an automatic response arrived or the
     * mod or its USB device has gone.
     */
    private void grantUsbDevicePermission(UsbDevice device) {
        Logger.i(TAG, "Requesting USB permission");
        mSuppressRespond = false;
        mSupressSequenceId++;
        final int sequenceId = mSupressSequenceId;
        Intent request = new Intent(ACTION_OEM_USB_PERMISSION_REQUEST);
        request.putExtra("usb", device);
        this.sendBroadcast(request);
        // Fall back to a manual permission request if no automatic response arrived in time
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sequenceId == mSupressSequenceId && !mSuppressRespond
                        && ModControlHelper.isAttached() && ModControlHelper.isUsbAttached()) {
                    Logger.i(TAG, "Permission not granted, asking manually");
                    mManager.requestPermission(device, PendingIntent.getBroadcast(
                            ModControlService.this, 0, new Intent(ACTION_USB_PERMISSION), 0));
                }
            }
        }, SUPPRESS_TIMEOUT);
    }

    /**
     * Stops silently if no mod is attached. If the device is missing, the sticky battery intent is
     * read with a null receiver to check for a USB charging conflict. A conflict skips further
     * waiting. Otherwise the first call with a budget of 25 plus 25 reposts leads, on the 26th
     * call, to a single mod reset; a second exhausted budget sends "tuner_on_failed".
     */
    private void waitUsbEnumeration() {
        Logger.i(TAG, "Checking USB device");
        if (ModControlHelper.isAttached()) {
            mUsbDevice = getDTVUsbDevice();
            if (mUsbDevice != null) {
                Logger.i(TAG, "USB device found");
                mAlreadyReset = false;
                ModControlHelper.setUsbAttached(true);
                if (mManager.hasPermission(mUsbDevice)) {
                    Logger.i(TAG, "USB permission already granted");
                    ModControlHelper.setHasUsbPermission(true);
                    // With permission already held there is no request, so success is reported at
                    // once.
                    sendLocalBroadcast("tuner_on_success");
                } else {
                    grantUsbDevicePermission(mUsbDevice);
                }
            } else {
                Intent batteryStatus = registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                boolean isConflicting = batteryStatus != null && isUsbConflicting(batteryStatus);
                if (mUsbRemainingChecks > 0 && !isConflicting) {
                    mUsbRemainingChecks--;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitUsbEnumeration();
                        }
                    }, USB_ENUMERATION_POLLING_INTERVAL);
                } else {
                    if (!mAlreadyReset && !isConflicting) {
                        Logger.i(TAG, "USB device not found, resetting mod");
                        resetMod();
                    } else {
                        Logger.e(TAG, "USB device not found!");
                        sendLocalBroadcast("tuner_on_failed");
                    }
                }
            }
        }
    }

    /**
     * mAlreadyReset is set before the null checks, so a missing manager or device still uses up
     * the one reset, and in that case nothing is broadcast.
     */
    private void resetMod() {
        ModManager manager = ModControlHelper.getModManager();
        ModDevice device = ModControlHelper.getModDevice();
        mAlreadyReset = true;
        if (manager != null && device != null) {
            try {
                manager.reset(device);
            } catch (RemoteException | SecurityException e) {
                Logger.e(TAG, "Error resetting mod: " + e.getMessage());
                sendLocalBroadcast("tuner_on_failed");
            }
        }
    }

    /**
     * Reads vendor-id and product-id from the device_filter XML as decimal strings; when there are
     * several usb-device entries, the last one read is used. A parse error returns null, the same
     * as "not found", so polling goes on.
     */
    private UsbDevice getDTVUsbDevice() {
        Resources resources = this.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.device_filter);
        int vendorId = 0;
        int productId = 0;
        try {
            for (parser.next(); parser.getEventType() != XmlResourceParser.END_DOCUMENT;
                 parser.next()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                if (tagName.equals("usb-device")) {
                    AttributeSet attrs = Xml.asAttributeSet(parser);
                    vendorId = Integer.parseInt(attrs.getAttributeValue(null, "vendor-id"));
                    productId = Integer.parseInt(attrs.getAttributeValue(null, "product-id"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return null;
        } finally {
            parser.close();
        }
        // Returns the first attached USB device whose vendor and product ids both match.
        for (UsbDevice device : mManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Handles mod manager broadcasts while initialized. Attach waits 1000 ms before listing mods,
     * while detach checks at once. A conflict clears the USB-attached flag, so a pending
     * permission fallback will not fire.
     */
    private class ModReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (mServiceState == ServiceState.SERVICE_STATE_SHUTDOWN) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.motorola.mod.action.MOD_ATTACH":
                    // Check the connected mods after a short delay
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkConnectedMods();
                        }
                    }, 1000);
                    break;
                case "com.motorola.mod.action.MOD_DETACH":
                    checkConnectedMods();
                    break;
                case "com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED":
                    Logger.i(TAG, "USB conflict detected");
                    ModControlHelper.setHasUsbConflict(true);
                    ModControlHelper.setUsbAttached(false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("tuner_conflict_on"));
                    break;
                case ACTION_OEM_USB_PERMISSION_RESPONSE:
                    // Only the first automatic response per request is used, and only while the
                    // USB device is attached. Permission needs both the "code" extra and a
                    // UsbManager confirmation. A negative response still sets mSuppressRespond,
                    // which cancels the manual fallback and sends no broadcast.
                    if (ModControlHelper.isUsbAttached() && !mSuppressRespond &&
                            mServiceState == ServiceState.SERVICE_STATE_INIT) {
                        UsbDevice device = intent.getParcelableExtra("usb");
                        boolean standard = intent.getBooleanExtra("code", false);
                        Logger.i(TAG, "Automatic permission response received: " + standard);
                        boolean ok = standard && mManager.hasPermission(device);
                        ModControlHelper.setHasUsbPermission(ok);
                        mSuppressRespond = true;
                        if (ok) {
                            sendLocalBroadcast("tuner_on_success");
                        }
                    }
                    break;
            }
        }
    }


    /**
     * BIND_AUTO_CREATE starts the manager service if needed; the bindService result decides
     * whether later inits rebind.
     */
    private void connectModService() {
        Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        intent.setComponent(ModManager.MOD_SERVICE_NAME);
        mModServiceStarted = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Receivers are removed here only if a binding exists.
     */
    private void disconnectModService() {
        if (mModServiceStarted) {
            unbindService(mConnection);
            mModServiceStarted = false;
            unregisterModReceivers();
        }
    }

    /**
     * The connection wraps the binder in a ModManager shared through ModControlHelper. A
     * disconnect clears the manager and device and resets mModServiceStarted, so the next init
     * binds again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.i(TAG, "Service connected");
            IModManager managerService = IModManager.Stub.asInterface(binder);
            ModControlHelper.setModManager(new ModManager(ModControlService.this, managerService));
            checkConnectedMods();
            // Receivers are registered only once a manager exists, and are removed when the
            // connection drops or the service is unbound.
            registerModReceivers();
            mAlreadyReset = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.i(TAG, "Service disconnected");
            mModServiceStarted = false;
            ModControlHelper.setModManager(null);
            ModControlHelper.setModDevice(null);
            unregisterModReceivers();
        }
    };

    /**
     * A missing manager, a null list or an empty list counts as "no mod". Only the first listed
     * device is checked, and if it is not the DTV mod nothing changes. A RemoteException leaves
     * all state as it was.
     */
    private void checkConnectedMods() {
        if (ModControlHelper.getModManager() == null) {
            onModDevice(null);
            return;
        }
        try {
            List<ModDevice> devices = ModControlHelper.getModManager().getModList(false);
            if (devices == null || devices.size() == 0) {
                onModDevice(null);
            } else {
                final ModDevice dtvMod = devices.get(0);
                onModDevice(dtvMod);
            }
        } catch (RemoteException e) {
            Logger.e(TAG, "Error getting mod list");
        }
    }

    /**
     * A null device acts only if a mod was attached: it resets flags and stops the executor
     * without first powering the tuner off. Each DTV attach records the device and broadcasts
     * "mod_connected" again, even if already attached.
     */
    private synchronized void onModDevice(ModDevice device) {
        if (device == null) {
            if (ModControlHelper.isAttached()) {
                Logger.i(TAG, "MOD detached");
                this.reset();
                if (mExecutor != null) {
                    mExecutor.shutdown();
                    mExecutor = null;
                }
                this.sendLocalBroadcast("mod_disconnected");
                ModControlHelper.setModDevice(null);
            }
        } else if (isDTVMod(device)) {
            Logger.i(TAG, "DTV Mod found");
            ModControlHelper.setModDevice(device);
            ModControlHelper.setAttached(true);
            this.sendLocalBroadcast("mod_connected");
        }
    }

    /**
     * Both identifiers must match, and the device must also declare the RAW protocol the executor
     * uses.
     */
    private boolean isDTVMod(ModDevice device) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        if (DTV_MOD_VID == vid && DTV_MOD_PID == pid) {
            return device.hasDeclaredProtocol(ModProtocol.Protocol.RAW);
        } else {
            Logger.e(TAG, "Device attached is not DTV Mod");
            return false;
        }
    }

    private void sendLocalBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends a keep-alive at once and reposts itself every 10 s, for example at 0, 10 and 20 s
     * after power on. The chain ends when the executor is null at run time or when reset clears
     * the handler.
     */
    private synchronized void setKeepAlive() {
        if (mExecutor == null) {
            return;
        }
        mExecutor.keepAlive();
        mKeepAliveRunnable = new Runnable() {
            @Override
            public void run() {
                setKeepAlive();
            }
        };
        mHandler.postDelayed(mKeepAliveRunnable, KEEP_ALIVE_INTERVAL);
    }

    /**
     * Handles the manual permission result and battery changes while initialized. The shared
     * permission flag follows the extra alone, but success also needs UsbManager to confirm.
     * Otherwise "tuner_on_failed_permission" is sent.
     */
    private class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (mServiceState == ServiceState.SERVICE_STATE_SHUTDOWN) {
                return;
            }
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case ACTION_USB_PERMISSION:
                    UsbDevice device =
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Logger.i(TAG, "Manual permission response received: " + granted);
                    ModControlHelper.setHasUsbPermission(granted);
                    if (granted && mManager.hasPermission(device)) {
                        sendLocalBroadcast("tuner_on_success");
                    } else {
                        sendLocalBroadcast("tuner_on_failed_permission");
                    }
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    // When the conflict ends, the flag is cleared at once, but
                    // "tuner_conflict_off" is sent 2500 ms later; a reset in between cancels it.
                    if (!isUsbConflicting(intent)) {
                        if (ModControlHelper.hasUsbConflict()) {
                            ModControlHelper.setHasUsbConflict(false);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.i(TAG, "USB conflict OFF");
                                    LocalBroadcastManager.getInstance(
                                            context).sendBroadcast(
                                            new Intent("tuner_conflict_off"));
                                }
                            }, 2500);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Conflict means a mod is attached and the battery is charging or full while plugged into USB.
     * Example: status CHARGING with plugged AC gives false, and so does any intent other than
     * battery-changed.
     */
    private boolean isUsbConflicting(Intent intent) {
        if (ModControlHelper.isAttached() &&
                Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean chargingOrFull = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;

            return chargingOrFull && usbCharge;
        }
        return false;
    }
}
