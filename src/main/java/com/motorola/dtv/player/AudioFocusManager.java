/*
 * Keeps a single audio-focus holder for media playback and relays focus changes to
 * ChannelController and to local broadcasts. initialize must run first, because requests, abandons
 * and notifications use the managers it fetches. On API 26 and above a request uses
 * AudioFocusRequest with delayed gain; on earlier versions it uses the stream-based call and also
 * listens to call state so audio is unmuted after a call ends. Every grant, gain, transient loss
 * and abandon sends the focus-changed broadcast, and a permanent loss also sends AUDIOFOCUS_LOST
 * and gives up focus.
 */
package com.motorola.dtv.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.util.Logger;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Action of the local broadcast sent only on a permanent focus loss.
     */
    public static final String AUDIOFOCUS_LOST = "audiofocus_lost";

    private static final AudioFocusManager INSTANCE = new AudioFocusManager();
    private static final String TAG = AudioFocusManager.class.getSimpleName();

    /**
     * One listener instance is reused, so the LISTEN_NONE call in abandonAudioFocus unregisters
     * the same object that requestAudioFocus registered.
     */
    private PhoneListener mPhoneListener = new PhoneListener();
    private AudioManager mAudioManager;
    private TelephonyManager mTelephonyManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Set by a granted request or a GAIN callback, and cleared by abandon and by transient or
     * permanent loss. Ducking leaves it unchanged.
     */
    private boolean mHasFocus = false;

    // Private constructor prevents instantiation from other classes
    private AudioFocusManager() {
    }

    public static AudioFocusManager getInstance() {
        return INSTANCE;
    }


    /**
     * The first managers obtained are kept, and later calls do not replace them. The
     * TelephonyManager is checked separately, so a null result is fetched again on the next call.
     */
    public void initialize(Context context) {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    /**
     * If focus is already held, this returns true without notifying anyone. Otherwise
     * ChannelController's audio listeners are notified before the request is made.
     */
    public boolean requestAudioFocus() {
        if (mHasFocus){
            Logger.i(TAG, "requestAudioFocus(): Audio focus already granted");
            return mHasFocus;
        }

        Logger.i(TAG, "requestAudioFocus(): Requesting focus");

        ChannelController.getInstance().notifyAudioListeners();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because delayed gain is accepted, the request can return AUDIOFOCUS_REQUEST_DELAYED
            // rather than GRANTED. mHasFocus then stays false until a later GAIN callback sets it.
            mHasFocus = requestAudioFocusO();
        } else {
            // Call-state listening is registered before the request and stays active even if the
            // request is denied.
            mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            mHasFocus = requestAudioFocusPreO();
        }

        //If the focus was granted notify audio focus changed
        if (mHasFocus) {
            notifyAudioFocusChanged();
        }

        return mHasFocus;
    }

    private boolean requestAudioFocusPreO() {
        int status = mAudioManager.requestAudioFocus(AudioFocusManager.this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Logger.i(TAG, "requestAudioFocus status=" + status);
        return status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean requestAudioFocusO() {
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attr)
                .setOnAudioFocusChangeListener(this)
                .setAcceptsDelayedFocusGain(true)
                .build();
        int status = mAudioManager.requestAudioFocus(request);
        Logger.i(TAG, "requestAudioFocus status=" + status);
        return status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Clears the flag and broadcasts even when focus was not held. Before API 26 it also stops
     * call-state listening.
     */
    public void abandonAudioFocus() {
        Logger.i(TAG, "abandonAudioFocus");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
        mAudioManager.abandonAudioFocus(this);
        mHasFocus = false;
        notifyAudioFocusChanged();
    }

    public boolean hasAudioFocus() {
        return mHasFocus;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Logger.i(TAG, "Audio focus: gain");
                mHasFocus = true;
                ChannelController.getInstance().resumeAudio(false);
                notifyAudioFocusChanged();
                break;

            // Ducking keeps mHasFocus true and sends no focus-changed broadcast.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Logger.i(TAG, "Audio focus: transient loss with duck");
                ChannelController.getInstance().duckAudio();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger.i(TAG, "Audio focus: transient loss");
                mHasFocus = false;
                ChannelController.getInstance().audioFocusLostTransient();
                notifyAudioFocusChanged();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Logger.i(TAG, "Audio focus: permanent loss");
                mHasFocus = false;
                ChannelController.getInstance().audioFocusLost();
                //Broadcast that audio focus was lost
                Intent intent = new Intent(AUDIOFOCUS_LOST);
                mLocalBroadcastManager.sendBroadcast(intent);
                // abandonAudioFocus clears mHasFocus, broadcasts the change and, before API 26,
                // stops call-state listening.
                abandonAudioFocus();
                notifyAudioFocusChanged();
                break;
        }
    }

    private void notifyAudioFocusChanged() {
        Intent intent = new Intent("com.motorola.dtv.AUDIO_FOCUS_CHANGED");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Remembers the previous call state so the delayed unmute runs only on a transition from a
     * non-idle state to idle. Example: RINGING, then OFFHOOK, then IDLE fires once, on IDLE; an
     * IDLE report while already idle fires nothing.
     */
    private static class PhoneListener extends PhoneStateListener {

        private int mLastState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (mLastState != TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_IDLE) {
                //Call ended: unmute audio after a short delay
                Handler handler = new Handler(Looper.getMainLooper());
                // The unmute is posted to the main looper 650 ms after the call ends, not run on
                // the callback thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG, "Call ended: requesting focus");
                        ChannelController.getInstance().unmuteAudio(false);
                    }
                }, 650);
            }
            mLastState = state;
        }
    }
}
