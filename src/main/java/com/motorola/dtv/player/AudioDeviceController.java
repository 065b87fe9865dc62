/*
 * Tracks which audio outputs (built-in speaker, Bluetooth A2DP, wired or USB headset) are
 * connected, picks one for playback and hands that choice to ChannelController. Device add and
 * remove callbacks, media route selection changes, the Bluetooth adapter turning off and the
 * manual routeTo* calls all lead into mapAudioDevices. That method rescans outputs on a new thread
 * and lets configAudioDevice choose between automatic priority routing and the user's manual
 * choice. The device fields and selection state are shared between caller threads and those worker
 * threads, guarded by this object's monitor. The chosen device and the reported selection are
 * passed out only after the lock is released.
 */
package com.motorola.dtv.player;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles audio output device detection and selection
 */
class AudioDeviceController {

    private static final String TAG = AudioDeviceController.class.getSimpleName();

    private Context mContext;
    /**
     * When true, configAudioDevice picks by priority: Bluetooth, then headset, then speaker. The
     * routeTo* methods clear it, and configAudioDevice sets it again whenever the manual choice
     * can no longer be honoured.
     */
    private boolean mAutoOutput = true;
    private AudioManager mAudioManager;
    /**
     * Results of the latest scan, one device per category. They are reset to null and refilled on
     * every mapAudioDevices run, so null means not connected, or for Bluetooth that the adapter is
     * turning off.
     */
    private AudioDeviceInfo mSpeaker = null, mBlueToothA2DP = null, mWiredHeadset = null;
    /**
     * AudioDeviceInfo type of the user's last manual choice, set only by the routeTo* methods; -1
     * until one of them runs.
     */
    private int mCurrentSelection = -1;
    /**
     * Type reported as the active output, or -1 when no external output is connected. It is read
     * by getCurrentAudioDevice and passed to ChannelController with each routing decision.
     */
    private int mLastOutputSelection = -1;
    /**
     * The same route-type mask is used both to read the currently selected route and to register
     * for route changes.
     */
    private static final int ROUTE_TYPE_ANY = 15;
    /**
     * Set while a selected media route passes isRouteSupported. It makes configAudioDevice fall
     * back to default routing instead of forcing the speaker.
     */
    private boolean mIsChromecast = false;
    /**
     * Set when the adapter starts turning off and cleared when it starts turning on. While set,
     * isBluetooth rejects every A2DP device, so scans treat Bluetooth as absent even before the
     * system removes it.
     */
    private boolean mBTOff = false;
    private BroadcastReceiver mBluetoothReceiver;
    /**
     * Route that last set mIsChromecast, so only unselecting that same route clears the flag.
     */
    private MediaRouter.RouteInfo mLastRoute;

    AudioDeviceController(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any output added or removed triggers a full rescan rather than applying the passed
        // arrays. The null handler makes the platform deliver these callbacks on the main looper.
        mAudioManager.registerAudioDeviceCallback(
                new AudioDeviceCallback() {
                    @Override
                    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                        super.onAudioDevicesAdded(addedDevices);
                        mapAudioDevices();
                    }

                    @Override
                    public void onAudioDevicesRemoved(AudioDeviceInfo[] addedDevices) {
                        super.onAudioDevicesRemoved(addedDevices);
                        mapAudioDevices();
                    }
                }, null);

        MediaRouter.SimpleCallback callback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                // Routes that fail isRouteSupported leave mIsChromecast and mLastRoute unchanged.
                if (isRouteSupported(info)) {
                    Logger.i(TAG, "Chromecast detected");
                    mIsChromecast = true;
                    mLastRoute = info;
                    mapAudioDevices();
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                // If no supported route was ever seen, mLastRoute is null and this comparison is
                // false, so the flag stays as it was.
                if (info.equals(mLastRoute)) {
                    Logger.i(TAG, "Chromecast removed");
                    mIsChromecast = false;
                    mapAudioDevices();
                }
            }
        };

        MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (router != null) {
            // The callback only reports later changes, so a route already selected at construction
            // is detected here.
            MediaRouter.RouteInfo route = router.getSelectedRoute(ROUTE_TYPE_ANY);
            if (isRouteSupported(route)) {
                Logger.i(TAG, "Chromecast detected");
                mIsChromecast = true;
                mLastRoute = route;
            }
            router.addCallback(ROUTE_TYPE_ANY, callback);
        }

        // The first scan runs on its own thread, so the device fields may still be null when the
        // constructor returns.
        mapAudioDevices();

        // detect bluetooth on/off changes in the user setting.
        mBluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // Only two transitions matter. Turning off sets the flag and rescans at once
                    // so Bluetooth drops out; turning on only clears the flag, and the next rescan
                    // from any trigger picks the device up again.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            mBTOff = true;
                            mapAudioDevices();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            mBTOff = false;
                            break;
                        default:
                    }
                }
            }
        };

        mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void finalize() throws Throwable {
        if (mBluetoothReceiver != null)
            mContext.unregisterReceiver(mBluetoothReceiver);

        super.finalize();
    }

    /**
     * A null route or a null description gives false; otherwise the description must equal one of
     * two fixed strings exactly.
     */
    private boolean isRouteSupported(MediaRouter.RouteInfo route) {
        return route != null && route.getDescription() != null &&
                (route.getDescription().equals("Chromecast") ||
                route.getDescription().equals("Screen Mirroring"));
    }

    /**
     * Example: a headset is plugged in but the phone is ringing, so the call state is not idle and
     * the result is false. With only the speaker available it is also false, because there is
     * nothing to switch to.
     */
    synchronized boolean canSwitchAudioOutput() {
        boolean canSwitch = true;
        //Check if there is a call happening
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            canSwitch = false;
        }
        //Check for at least one audio output device
        if (mBlueToothA2DP == null && mWiredHeadset == null) {
            canSwitch = false;
        }

        return canSwitch;
    }

    /**
     * Sets the manual speaker choice and rescans asynchronously. If the scan finds neither
     * Bluetooth nor a headset, configAudioDevice returns to automatic routing anyway.
     */
    synchronized void routeToSpeaker() {
        mCurrentSelection = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        mAutoOutput = false;
        mapAudioDevices();
    }

    /**
     * Falls through headset, then Bluetooth, then speaker. The nested calls re-enter the same
     * monitor, which Java allows.
     */
    synchronized void routeToWiredHeadset() {
        if (mWiredHeadset != null) {
            mCurrentSelection = AudioDeviceInfo.TYPE_WIRED_HEADSET;
            mAutoOutput = false;
            mapAudioDevices();
        } else
            routeToBluetoothA2DP();
    }

    synchronized void routeToBluetoothA2DP() {
        if (mBlueToothA2DP != null) {
            mCurrentSelection = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
            mAutoOutput = false;
            mapAudioDevices();
        } else
            routeToSpeaker();
    }

    /**
     * Ordered headset, speaker, Bluetooth. The speaker is listed even if the last scan found no
     * speaker device.
     */
    synchronized List<AudioDevice> getAudioDeviceList() {
        List<AudioDevice> audioDevices = new ArrayList<>();
        if (mWiredHeadset != null) {
            audioDevices.add(AudioDevice.HEADSET);
        }
        audioDevices.add(AudioDevice.SPEAKER);
        if (mBlueToothA2DP != null) {
            audioDevices.add(AudioDevice.BLUETOOTH);
        }
        return audioDevices;
    }

    /**
     * Both -1 and TYPE_BUILTIN_SPEAKER map to SPEAKER. Because isBluetooth also checks mBTOff, an
     * A2DP selection reads as SPEAKER while the adapter is turning off.
     */
    synchronized AudioDevice getCurrentAudioDevice(){
        AudioDevice audioDevice = AudioDevice.SPEAKER;

        if (isBluetooth(mLastOutputSelection)){
            audioDevice = AudioDevice.BLUETOOTH;
        } else if (isHeadset(mLastOutputSelection)){
            audioDevice = AudioDevice.HEADSET;
        }

        return audioDevice;
    }

    /**
     * Retrieves the connected audio output devices and selects one for video playback
     */
    private void mapAudioDevices() {
        // The lock is held only while scanning and choosing; the existing note below explains why
        // the hand-off happens outside it.
        Runnable mapTask = new Runnable() {
            @Override public void run() {
                AudioDeviceInfo device;
                int lastOutputSelection;
                synchronized (AudioDeviceController.this) {
                AudioDeviceInfo[] deviceList = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                // Clearing before the loop makes unplugged devices disappear. If two devices share
                // a category, the later one in the array wins.
                mSpeaker = mBlueToothA2DP = mWiredHeadset = null;

                for (AudioDeviceInfo deviceInfo : deviceList) {
                    Logger.i(TAG, "deviceInfo detected type: " + deviceInfo.getType());
                    int type = deviceInfo.getType();
                    if(isSpeaker(type)){
                        mSpeaker = deviceInfo;
                    } else if(isBluetooth(type)){
                        mBlueToothA2DP = deviceInfo;
                    } else if(isHeadset(type)){
                        mWiredHeadset = deviceInfo;
                    }
                }

                // configAudioDevice may also change mAutoOutput and mLastOutputSelection as side
                // effects.
                device = configAudioDevice();

                //When both bluetooth and headset are disconnected, reset the last output selection
                if (mBlueToothA2DP == null && mWiredHeadset == null) {
                    // This also replaces the TYPE_BUILTIN_SPEAKER value that configAudioDevice may
                    // have just set in this case.
                    mLastOutputSelection = -1;
                }

                logOutputSelection(device);
                // Copied under the lock so the value passed out belongs to this scan, even if
                // another scan changes the field before the hand-off.
                lastOutputSelection = mLastOutputSelection;
                }
                // A null device means default routing, which logs as "default". Called outside the
                // lock: unmute reads the current device here while holding the stream selector's
                // lock, which this call takes.
                ChannelController.getInstance().setPreferredAudioOutputDevice(device, lastOutputSelection);
            }
        };
        // Each call starts its own thread. Concurrent scans take the monitor one at a time, and
        // each ends with its own hand-off to ChannelController.
        Thread thread = new Thread(mapTask);
        thread.start();
    }

    private boolean isSpeaker(int deviceType){
        return deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }
    /**
     * Wired headsets, wired headphones, analog line outputs and USB devices all count as the
     * headset category. The USB headset type is only checked on API 26 and above.
     */
    private boolean isHeadset(int deviceType){
        return 	deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET 		||
                deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES 	||
                deviceType == AudioDeviceInfo.TYPE_LINE_ANALOG 			||
                deviceType == AudioDeviceInfo.TYPE_USB_DEVICE
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && deviceType == AudioDeviceInfo.TYPE_USB_HEADSET)
                ;
    }
    private boolean isBluetooth(int deviceType){
        return deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && !mBTOff;
    }

    /**
     * Example: the user chose the headset, then unplugged it while Bluetooth stays connected. The
     * headset clause matches, routing returns to automatic, and Bluetooth is chosen with
     * mLastOutputSelection set to A2DP. Automatic routing then stays on until the next routeTo*
     * call.
     */
    private AudioDeviceInfo configAudioDevice(){
        AudioDeviceInfo audioDevice = null;

        //If both Bluetooth and headset are null, go back to auto routing
        if ((mBlueToothA2DP == null && mWiredHeadset == null) ||
                //If there is no current selection
                mCurrentSelection == -1 ||
                //OR the selected headset is now disconnected
                (mCurrentSelection == AudioDeviceInfo.TYPE_WIRED_HEADSET && mWiredHeadset == null) ||
                //OR the bluetooth is now disconnected
                (mCurrentSelection == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && mBlueToothA2DP == null) ||
                (mCurrentSelection == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && mSpeaker == null)
                ){
            //Go back to auto routing
            mAutoOutput = true;
        }

        if(mAutoOutput){
            if(mBlueToothA2DP != null){ //Bluetooth is the default selection in auto routing
                audioDevice = mBlueToothA2DP;
                mLastOutputSelection = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
            } else if (mWiredHeadset != null){
                audioDevice = mWiredHeadset;
                mLastOutputSelection = AudioDeviceInfo.TYPE_WIRED_HEADSET;
            } else {
                // The speaker is returned explicitly only when Bluetooth is turning off, a speaker
                // exists and no cast route is active. Otherwise null is returned, which means
                // default routing, while the speaker type is reported.
                if (mBTOff && mSpeaker != null && !mIsChromecast) {
                    audioDevice = mSpeaker;
                    mLastOutputSelection = -1;
                } else {
                    mLastOutputSelection = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                }
            }
        }
        else
        {
            //Manually selected output
            if (mCurrentSelection == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP){
                // The guard above ensures the manually chosen Bluetooth or headset device is
                // non-null whenever this branch is reached.
                audioDevice = mBlueToothA2DP;
                mLastOutputSelection = AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
            }else if (mCurrentSelection == AudioDeviceInfo.TYPE_WIRED_HEADSET){
                audioDevice = mWiredHeadset;
                mLastOutputSelection = AudioDeviceInfo.TYPE_WIRED_HEADSET;
            }else{
                audioDevice = mSpeaker;
                mLastOutputSelection = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                // With a cast route active, a manual speaker choice returns null so the route
                // keeps the audio, though mLastOutputSelection still reports the speaker.
                if (mIsChromecast)
                    return null;
            }
        }

        return audioDevice;
    }

    /**
     * Matches by reference against the fields the current scan has just filled.
     */
    private void logOutputSelection(AudioDeviceInfo audioDevice) {
        String description = "default";

        if (audioDevice != null) {
            if (audioDevice == mSpeaker)
                description = "speaker";
            else if (audioDevice == mWiredHeadset)
                description = "wired headset";
            else if (audioDevice == mBlueToothA2DP)
                description = "bluetooth";
        }
        Logger.i(TAG, "Audio routed to " + description);
    }

}
