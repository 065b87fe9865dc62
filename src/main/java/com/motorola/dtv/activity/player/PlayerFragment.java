package com.motorola.dtv.activity.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.activity.epg.ProgramGuideActivity;
import com.motorola.dtv.activity.main.PermissionHelper;
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetFragment;
import com.motorola.dtv.activity.player.gesture.AudioVolumeHelper;
import com.motorola.dtv.activity.player.gesture.BrightnessControlHelper;
import com.motorola.dtv.activity.player.gesture.GestureDetector;
import com.motorola.dtv.activity.player.gesture.VerticalSeekBarHandler;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.checkin.model.CheckinMuteChange;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.ginga.ApplicationListener;
import com.motorola.dtv.ginga.ErrorCode;
import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.GingaAppInfo;
import com.motorola.dtv.isdbt.si.data.GingaApplication;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.AudioLanguageListener;
import com.motorola.dtv.player.AudioOutputListener;
import com.motorola.dtv.player.CaptionListener;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.CopyControlController;
import com.motorola.dtv.player.CopyControlListener;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.player.EPGNotifierListener;
import com.motorola.dtv.player.GingaStatusListener;
import com.motorola.dtv.player.OnPlayerStatusListener;
import com.motorola.dtv.player.ParentalControlDialogs;
import com.motorola.dtv.player.ParentalControlListener;
import com.motorola.dtv.player.SleepController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.recording.RecordingButton;
import com.motorola.dtv.recording.RecordingStatusListener;
import com.motorola.dtv.scheduling.SchedulingConstants;
import com.motorola.dtv.service.tuning.TuningService;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.tool.ginga.GingaResolution;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.ScreenUtil;
import com.motorola.dtv.util.VideoUtils;
import com.motorola.dtv.view.DTVSpinner;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * A class representing the player fragment
 * hosted by the {@link PlayerActivity}
 */
public class PlayerFragment extends Fragment
        implements
        View.OnLayoutChangeListener,
        ChannelListHelper.ChannelListHelperCallback,
        GestureDiscoveryHelper.GestureDiscoveryControlListener,
        TalkbackWatcher.TalkbackWatcherListener,
        GestureDetector.GestureDirectionListener,
        ApplicationListener,
        AudioLanguageListener,
        AudioOutputListener,
        CaptionListener,
        CopyControlListener,
        EPGNotifierListener,
        GingaStatusListener,
        OnPlayerStatusListener,
        ParentalControlListener,
        RecordingButton.RecordButtonClickListener,
        RecordingStatusListener {

    private static final String TAG = PlayerFragment.class.getSimpleName();

    private static final int FAV_ANIM_DURATION = 800;
    private static final int MUTE_ANIM_DURATION = 600;
    /**
     * Delay in milliseconds before the runnable posted by setFadeOutTime hides the controls and,
     * when settings are hidden, the system UI.
     */
    private static final Integer FADE_OUT_TIME = 6000;
    /**
     * Request code passed to requestPermissions when sendSMSRequest asks for SEND_SMS.
     */
    private static final int ID_PERMISSION_SEND_SMS = 1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String SAVE_STATE_DISCOVERY_FUNCTION = "DiscoveryFunction";
    private static final String SAVE_EPG_DATA = "EPGData";

    /**
     * Which discovery highlight is active: getDiscoveryView maps FAVORITES to the favorites/all
     * flipper button and SCAN to the menu button, and NONE means no highlight. The value is saved
     * by ordinal, so reordering the constants changes how a saved state is read back.
     */
    enum DiscoveryType {DISCOVERY_TYPE_NONE, DISCOVERY_TYPE_FAVORITES, DISCOVERY_TYPE_SCAN}
    private DiscoveryType mDiscoveryType = DiscoveryType.DISCOVERY_TYPE_NONE;

    private ImageView mAllChBtn;
    private PlayerAudioHelper mAudioHelper;
    private AudioVolumeHelper mAudioVolumeHelper;
    private LinearLayout mAudioBtnContainer;
    private BatteryDialog mBatteryDialog;
    private BroadcastReceiver mBatteryReceiver;
    private TextView mBatteryText;
    private RelativeLayout mBottomMenu;
    private View mBottomMenuBackground;
    private BrightnessControlHelper mBrightnessHelper;
    private TextView mCaptionTextView;
    private ImageView mChannelDown;
    private ImageView mChannelUp;
    /**
     * Video dimensions from the last onVideoStarted; setScreenRatio uses their ratio in its
     * default mode and falls back to 16:9 while the height is still 0.
     */
    private int mDefaultHeight;
    private int mDefaultWidth;
    private FloatingActionButton mDiscoveryFab;
    /**
     * Set when the user picks "not now" in gesture discovery; it keeps showDiscoveryFabIfNeeded
     * from showing the FAB for the rest of this fragment instance.
     */
    private boolean mDiscoveryNotNow;
    private View mDummyViewFS;
    /**
     * EPG events copied in onEPGEventUpdate; set to null on every channel change and saved in the
     * instance state bundle.
     */
    private ArrayList<EPGData> mEPGData;
    private ExitDialog mExitDialog;
    private ImageView mFavChBtn;
    private ViewFlipper mFavFlipper;
    private ImageView mFavorite;
    private OnFragmentChangeListener mFragmentListener;
    private ImageView mFullScreenBtn;
    private View mGestureContainer;
    private GestureDiscoveryHelper mGestureDiscoveryHelper;
    private GestureDetector mGestureDetector;
    private VerticalSeekBarHandler mGestureInfoControl;
    private ImageView mHDBtn;
    private Handler mHandler;
    private ImageView mInfo;
    /**
     * True while the player controls are on screen; onTap toggles on it, and
     * startRecBlinkingAnimation and showDiscoveryFabIfNeeded only act in one state.
     */
    private boolean mIsSystemUIDisplayed;
    private View mLayoutContainer;
    private Group mLeftMenu;
    private Guideline mLeftMenuGuideline;
    private LinearLayout mLoading;
    private TextView mLoadingText;
    private ImageView mMenu;
    private PlayerMessageHelper mMessageHelper;
    private ImageView mMuteImage;
    private AlertDialog mParentalPasswordDialog;
    private ImageView mPowerOffBtn;
    private RecordingButton mRecord;
    private LinearLayout mRecIndicator;
    private ImageView mRecIndicatorIcon;
    private TextView mRecIndicatorText;
    private SurfaceView mSurfaceView;
    private FrameLayout mSurfaceContainer;
    private TextView mSleepCountdown;
    private RelativeLayout mSleepCountdownContainer;
    private DTVSpinner mSpinnerChannelName;
    private ServiceEntry mServiceEntry;

    private FrameLayout mGingaAppContainer;
    private View mGingaDSMCCContainer;
    private ProgressBar mGingaDownloadProgressView;
    private TextView mGingaDownloadPercentageTextView;
    private ImageButton mGingaInvitationIcon;
    private View mGingaMenuContainer;

    private BroadcastReceiver mSchedulingReceiver;
    private BroadcastReceiver mSleepReceiver;

    /**
     * Built during field initialisation, registered in onCreate and unregistered in onDestroy, so
     * a local "power_off" broadcast finishes the activity at any point of the fragment's life.
     */
    private final BroadcastReceiver mPowerOffReceiver = getPowerOffReceiver();

    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener;
    /**
     * The last hide task posted by setFadeOutTime, kept so resetFadeOutTime can remove it; null
     * until the first post.
     */
    private Runnable mFadeOutRunnable = null;
    /**
     * True from onVideoStarted until the next tune, freeze or resolution switch; showLoading does
     * nothing and showCaptionText and showRecordButton show their views only while it is set.
     */
    private boolean mIsVideoStarted = false;
    /**
     * When false, surfaceDestroyed and performFragmentStop leave video decoding running;
     * onChannelSwitch, onThemeChanged and forceFragmentStop clear it, while onVideoStarted and
     * performFragmentStart set it again.
     */
    private boolean mShouldReleaseSurface = true;
    /**
     * releaseTuner only closes the tuner while this is true; stop, finish, scan and forced release
     * set it.
     */
    private boolean mShouldStopTuner;
    /**
     * Set by onScanStarted after the tuner is released, and it makes every later releaseTuner call
     * a no-op until performFragmentStart clears it.
     */
    private boolean mIsScanning = false;
    /**
     * Whether video has played at least once since the last tune; onVideoTimeout uses it to choose
     * between the low signal and the channel not available message.
     */
    private boolean mHasVideoPlayerOnce = false;
    private boolean mIsSurfaceCreated = false;
    /**
     * Shared singleton holding the channel list, the current position and the favorites browse
     * mode; every channel move in this class goes through it.
     */
    private ChannelListHelper mChannelListHelper = ChannelListHelper.INSTANCE;
    private boolean mIsRecording = false;
    /**
     * Resolution kept by startGingaNCL and used by applicationLoaded to size the app container.
     */
    private GingaResolution mGingaResolution = GingaResolution.MULTIPLE_RESOLUTION;
    /**
     * Whether a Ginga app is running and its id; closeGinga stops the app only while the flag is
     * set, so failure callbacks clear it first.
     */
    private boolean mIsGingaRunning = false;
    private String mCurrentAppId;
    /**
     * Size handed to Ginga; starts at 1, is read from the display in setViewElements and replaced
     * by the view size in onLayoutChange.
     */
    private int mScreenWidth = 1;
    private int mScreenHeight = 1;
    /**
     * Asks onVideoStarted to start recording once video appears; while set, channel switching is
     * blocked, and tune failure or tune stop clear it.
     */
    private boolean mRecordOnTune = false;
    /**
     * Set by notifyChannelBlocked; while true hideMessageContainer keeps showing the parental
     * message and the record button stays hidden unless recording.
     */
    private boolean mIsChannelBlocked = false;
    /**
     * Scheduling event that arrived before the fragment was added; only the latest is kept, and
     * performFragmentStart posts it once and clears it.
     */
    private Runnable mScheduleRunnable = null;
    /**
     * Insets stored by updateNavigationBarPadding so reloadViews and setUpRecIndicator can apply
     * them again after a reload.
     */
    private int mRightNavigationBarWidth = 0;
    private int mLeftNavigationBarWidth = 0;
    private int mStatusBarHeight = 0;
    /**
     * Guard for performFragmentStart and performFragmentStop; most callbacks ignore events while
     * it is false.
     */
    private boolean mFragmentStarted = false;
    private boolean mIsLowSignal = false;
    private boolean mIsChannelNotAvailable = false;
    /**
     * Non-null only while a layout listener is attached to the discovery view, which keeps
     * setDiscoveryViewListener from adding a second one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    private ImageView mSignalView;
    /**
     * Signal polling timer created in performFragmentStart and cancelled in performFragmentStop.
     */
    private CountDownTimer mTimer;
    private RelativeLayout mTopMenu;
    private TextView mViewChannelName;
    private TalkbackWatcher mTalkbackWatcher = new TalkbackWatcher();

    /**
     * Ties the surface lifetime to decoding: a new surface resumes decoding into mSurfaceView, and
     * a destroyed one pauses decoding only while mShouldReleaseSurface is true. During a
     * resolution switch or theme restart the flag is false, so the old surface can go away without
     * stopping the decoder.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Logger.d(TAG, "surfaceCreated() called with: surfaceHolder = [" + surfaceHolder + "]");
            mIsSurfaceCreated = true;
            ChannelController.getInstance().resumeVideoDecoding(mSurfaceView);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Logger.d(TAG, "surfaceDestroyed() called with: " +
                    "surfaceHolder = [" + surfaceHolder + "]");
            mIsSurfaceCreated = false;
            if (mShouldReleaseSurface && ChannelController.getInstance().isDecoding()) {
                ChannelController.getInstance().pauseVideoDecoding(mSurfaceView);
            }
        }
    };

    /**
     * Volume gesture: ignored until the fragment is added and started, or when the volume gesture
     * preference is off. If audio is muted the gesture only unmutes; otherwise a positive change
     * lowers the media volume and any other value raises it.
     */
    @Override
    public void onVolumeChanged(float directionChange) {
        Logger.d(TAG, "onVolumeDown() called");
        if (isAdded() && mFragmentStarted) {
            Context context = getContext();

            // A null context skips the preference check, so the gesture then goes ahead rather
            // than being blocked.
            if ((context != null)
                    && !DTVPreference.getVolumeGestureSwitch(context)) {
                return;
            }

            if (ChannelController.getInstance().isMuted()) {
                ChannelController.getInstance().unmuteAudio(true);
            } else {
                if (directionChange > 0) {
                    mAudioVolumeHelper.decreaseMediaVolume();
                } else {
                    mAudioVolumeHelper.increaseMediaVolume();
                }
            }
        }
    }

    /**
     * Brightness gesture: passes the progress value to BrightnessControlHelper and shows the seek
     * bar, when started and when the brightness gesture preference allows it.
     */
    @Override
    public void onBrightnessChanged(float progress) {
        if (isAdded() && mFragmentStarted) {
            Context context = getContext();

            if ((context != null)
                    && !DTVPreference.getBrightnessGestureSwitch(context)) {
                return;
            }

            mBrightnessHelper.setBrightness(progress, false);
            mGestureInfoControl.showSeekControl(false);
        }
    }

    /**
     * Reapplies the brightness level, telling the helper whether the activity is in
     * picture-in-picture or multi-window so it can choose the level to use; needs a started
     * fragment and an existing helper.
     */
    void restoreBrightnessValue() {
        if (isAdded() && getActivity() != null
                && mFragmentStarted && mBrightnessHelper != null) {
            boolean isPipOrMulti = ScreenUtil.isInPictureInPicture(getActivity())
                    || ScreenUtil.isMultiWindow(getActivity());
            mBrightnessHelper.initBrightness(isPipOrMulti, mGestureDetector.getDeviceConfig());
        }
    }

    void saveBrightnessValue() {
        if (isAdded() && mFragmentStarted
                && mBrightnessHelper != null) {
            mBrightnessHelper.saveBrightnessLevel();
        }
    }

    /**
     * hideFragment is called first; when it returns true, or while gesture discovery is on screen,
     * the tap is consumed. Otherwise the tap toggles the controls and the system UI together,
     * using mIsSystemUIDisplayed as the current state.
     */
    @Override
    public void onTap() {
        Logger.d(TAG, "onTap() called");
        if (isAdded() && mFragmentStarted) {
            if ((!mFragmentListener.hideFragment())
                    && !this.isShowingGestureDiscovery()) {
                if (mIsSystemUIDisplayed) {
                    hideController();
                    mFragmentListener.hideSystemUI();
                } else {
                    showController();
                    mFragmentListener.showSystemUI();
                }
            }
        }
    }

    /**
     * Swipe to the next channel. Switching is skipped for an empty list, during a recording or
     * while a recording is pending on tune, but the spinner and controls are still refreshed so
     * the user sees which channel stays on.
     */
    @Override
    public void onNextChannel() {
        Logger.d(TAG, "onNextChannel() called");
        if (isAdded() && mFragmentStarted) {
            Context context = getContext();

            if ((context != null)
                    && !DTVPreference.getSwipeGestureSwitch(context)) {
                return;
            }

            if (!mChannelListHelper.isListEmpty()
                    && !mIsRecording
                    && !mRecordOnTune) {
                setFadeOutTime();
                setNextService(false, CheckinChannelChange.GESTURE);
            }
            setUpSpinner();
            showController();
            mFragmentListener.showSystemUI();
        }
    }

    /**
     * Mirror of onNextChannel that moves to the previous channel.
     */
    @Override
    public void onPreviousChannel() {
        Logger.d(TAG, "onPreviousChannel() called");
        if (isAdded() && mFragmentStarted) {
            Context context = getContext();

            if ((context != null)
                    && !DTVPreference.getSwipeGestureSwitch(context)) {
                return;
            }

            if (!mChannelListHelper.isListEmpty()
                    && !mIsRecording
                    && !mRecordOnTune) {
                setFadeOutTime();
                setNextService(true, CheckinChannelChange.GESTURE);
            }
            setUpSpinner();
            showController();
            mFragmentListener.showSystemUI();
        }
    }

    /**
     * Mute gesture: toggles mute, tells the discovery helper the new state, logs a checkin event
     * only when muting, and flashes the icon of the new state.
     */
    @Override
    public void onUnMute() {
        Logger.d(TAG, "onUnMute() called");
        if (isAdded() && mFragmentStarted) {
            Context context = getContext();

            if ((context != null)
                    && !DTVPreference.getMuteGestureSwitch(context)) {
                return;
            }

            // Read once before toggling so the discovery helper, the checkin branch and
            // animateMuteIcon all work from the same old state.
            boolean currentMuteState = ChannelController.getInstance().isMuted();
            if (this.isAdded()
                    && (mGestureDiscoveryHelper != null)
                    && mFragmentStarted) {
                mGestureDiscoveryHelper.onMuteChanged(getChildFragmentManager(), !currentMuteState);
            }
            if (currentMuteState) {
                ChannelController.getInstance().unmuteAudio(true);
            } else {
                DTVCheckinHelper.addMuteChange(this.isInLandscape() ?
                        CheckinMuteChange.GESTURE_LANDSCAPE :
                        CheckinMuteChange.GESTURE_PORTRAIT);
                ChannelController.getInstance().muteAudio(true);
            }
            // When gesture discovery is being displayed, we
            // should not show the controller
            if (!this.isShowingGestureDiscovery()) {
                showController();
                mFragmentListener.showSystemUI();
            }
            animateMuteIcon(currentMuteState);
        }
    }

    /**
     * Flashes the icon of the new state (wasMuted true shows volume up): a 600 ms fade in whose
     * end starts a 600 ms fade out that sets the icon GONE, about 1.2 s in total. Skipped while
     * gesture discovery is on screen.
     */
    private void animateMuteIcon(final boolean wasMuted) {
        if ((mMuteImage != null) && !this.isShowingGestureDiscovery()) {
            final Animation animIn;
            final Animation animOut;
            if (wasMuted) {
                mMuteImage.setImageResource(R.drawable.ic_volume_up);
            } else {
                mMuteImage.setImageResource(R.drawable.ic_volume_off);
            }
            animIn = new AlphaAnimation(0.0f, 1.0f);
            animOut = new AlphaAnimation(1.0f, 0.0f);
            animIn.setDuration(MUTE_ANIM_DURATION);
            animIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    mMuteImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMuteImage.startAnimation(animOut);
                }
            });
            mMuteImage.startAnimation(animIn);

            // animOut can still be configured after animIn has started because it is only started
            // from animIn's end callback.
            animOut.setDuration(MUTE_ANIM_DURATION);
            animOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mMuteImage != null) {
                        mMuteImage.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Hardware volume keys first hide the gesture seek bars; when audio is muted the key only
     * unmutes and flashes the icon, and the method returns true only in that case.
     */
    boolean onVolumeKeysPressed() {
        mGestureInfoControl.stopUiControl();
        if (ChannelController.getInstance().isMuted()) {
            DTVCheckinHelper.unmuteByKey();
            ChannelController.getInstance().unmuteAudio(true);
            animateMuteIcon(true);
            return true;
        }
        return false;
    }

    /**
     * The scheduling receiver, the power-off receiver and the audio output listener are registered
     * here and released in onDestroy, so they outlive the start/stop cycle that the other
     * listeners follow.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Context context = this.getContext();
        this.registerSchedulingReceiver();
        this.registerPowerOffReceiver();
        ChannelController.getInstance().addAudioOutputListener(this);
        if (context != null) {
            mTalkbackWatcher.init(context, this);
        }
    }

    /**
     * Inflates the layout and binds views before wiring listeners, then builds the gesture, seek
     * bar, volume and brightness helpers; they are only created when a context exists, and the
     * brightness helper also needs the activity window.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        setViewElements(view);
        setupClickListeners();

        // new Handler() binds to the looper of the calling thread, the main thread here, so
        // everything posted to mHandler runs on the UI thread.
        mHandler = new Handler();

        mLayoutContainer = view.findViewById(R.id.video_player);

        if (this.getContext() != null) {
            mGestureContainer = view.findViewById(R.id.gesture_discovery_container);
            mGestureDetector = new GestureDetector(this.getContext(), this);
            // configLayoutContainer needs mLayoutContainer and mGestureDetector assigned first.
            this.configLayoutContainer();
            mGestureDiscoveryHelper = new GestureDiscoveryHelper(this.getContext(), this);
            mGestureInfoControl = new VerticalSeekBarHandler(
                    this.getContext(),
                    view.findViewById(R.id.right_seek_bar),
                    view.findViewById(R.id.left_seek_bar));
            mAudioVolumeHelper = new AudioVolumeHelper(this.getContext(), mGestureInfoControl);
            if (getActivity() != null) {
                mBrightnessHelper = new BrightnessControlHelper(
                        this.getContext(), mGestureInfoControl, this.getActivity().getWindow());
                int orientation = getResources().getConfiguration().orientation;
                boolean isPipOrMulti = ScreenUtil.isInPictureInPicture(getActivity())
                        || ScreenUtil.isMultiWindow(getActivity());
                mBrightnessHelper.initBrightness(isPipOrMulti, mGestureDetector.getDeviceConfig());
            }
        }

        // Registered in performFragmentStart and unregistered in performFragmentStop, so
        // preference changes only reach a started fragment; each known key re-runs the matching
        // setup and other keys are ignored.
        mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                switch (key) {
                    case "sleep_timer":
                        prepareAlarm();
                        break;
                    case "caption":
                        if (mCaptionTextView != null && getActivity() != null) {
                            if (DTVPreference.getCaption(getActivity())) {
                                showCaptionText();
                            } else {
                                hideCaptionText();
                            }
                        }
                        break;
                    case "screen_ratio":
                        setScreenRatio();
                        break;
                    case "dark_theme":
                        onThemeChanged();
                        break;
                    default:
                }
            }
        };

        // Hides the Ginga views and zeroes the download percentage before any tune.
        resetGinga();

        return view;
    }

    /**
     * Installs exactly one input path on the video area: with talkback a click listener that acts
     * like a tap, and the FAB and discovery removed; otherwise a touch listener that feeds every
     * event to the gesture detector and consumes it. Each branch clears the other listener, so
     * switching modes leaves no stale handler.
     */
    private void configLayoutContainer() {
        if (mTalkbackWatcher.getTalkbackEnabled()) {
            Logger.d(TAG, "Configuring layout container for talkback");
            hideDiscoveryFab();
            popGestureDiscoveryFragment();
            mLayoutContainer.setOnTouchListener(null);
            mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTap();
                }
            });
        } else {
            Logger.d(TAG, "Configuring layout container for gestures");
            // Show discovery FAB if needed
            Activity activity = getActivity();
            if (activity != null) {
                this.showDiscoveryFabIfNeeded(activity);
            }
            mLayoutContainer.setOnClickListener(null);
            mLayoutContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mGestureDetector.onTouchEvent(motionEvent);
                    return true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        performFragmentStart();
    }

    /**
     * Runs once per started period; onResume also calls it, so the guard turns the second call
     * into a no-op. It resets per-session flags, makes sure a surface exists, registers controller
     * listeners, restores the record button from any recording in progress, then picks how
     * playback resumes. If the controller already records or streams the stored channel, only
     * decoding is resumed or started; if the stored id matches the controller's entry but nothing
     * plays, the channel is retuned; otherwise onListLoaded decides after loadList.
     */
    private void performFragmentStart() {
        if (mFragmentStarted) {
            return;
        }
        Logger.i(TAG, "Starting player fragment");
        mFragmentStarted = true;
        mShouldStopTuner = false;
        mIsVideoStarted = false;
        mHasVideoPlayerOnce = false;
        mShouldReleaseSurface = true;
        mIsScanning = false;
        if (mSurfaceView == null) {
            setupSurfaceView();
        }

        ChannelController channelController = ChannelController.getInstance();
        channelController.registerCopyControlListener(this);
        channelController.registerParentalListener(this);
        channelController.setCaptionListener(this);
        channelController.registerGingaListener(this);
        channelController.setEPGListener(this);
        channelController.setPlayerStatusListener(this);
        channelController.setAudioLanguageListener(this);

        mIsRecording = channelController.isRecording();
        if (mIsRecording) {
            channelController.setRecordingStatusListener(this);
            RecordingButton.ButtonState state;
            if (channelController.isPaused()) {
                state = RecordingButton.ButtonState.STATE_PAUSED;
            } else {
                state = RecordingButton.ButtonState.STATE_RECORDING;
            }
            long progress = channelController.getRecordingProgress();
            if (progress == -1) {
                progress = 1;
            }
            mRecord.setState(progress, state, true);
            startRecBlinkingAnimation();
        } else {
            mRecord.setState(0, RecordingButton.ButtonState.STATE_STOPPED, true);
            mRecord.setEnabled(true);
            stopRecBlinkingAnimation();
        }
        setUpFavoriteBtn();
        updateFavoritesNavigation();
        mServiceEntry = channelController.getCurrentServiceEntry();
        // Channel id saved by playChannel and onListLoaded, compared with the controller's current
        // entry to see whether the stored channel is the one the controller holds.
        int id = DTVPreference.getChannelId(getActivity());
        if ((mServiceEntry != null) && (mServiceEntry.getId() == id)
                && (mIsRecording || channelController.isStreaming())) {
            showLoading();
            if (channelController.isDecoding()) {
                channelController.resumeVideoDecoding(mSurfaceView);
            } else {
                // With no surface yet decoding starts on null, and surfaceCallback.surfaceCreated
                // later resumes it into the real surface.
                channelController.startDecoding((mIsSurfaceCreated) ? mSurfaceView : null);
            }
        } else if ((mServiceEntry != null) && (id == mServiceEntry.getId())) {
            tuneChannel(-1, CheckinChannelChange.SELF_TUNE);
        }
        if (mFragmentListener.isSettingsHidden()) {
            mFragmentListener.hideSystemUI();
            hideMessageContainer();
            mIsSystemUIDisplayed = false;
        }
        hideController();
        setUpFullScreenBtn();
        // Loads the channel list asynchronously; onListLoaded picks the channel and may tune.
        mChannelListHelper.loadList(getActivity(), this);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once and the limit check runs right away.
        if (mBatteryReceiver == null) {
            mBatteryReceiver = createBatteryReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            getActivity().registerReceiver(mBatteryReceiver, intentFilter);
        }

        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        // A new sleep receiver is built on every start because performFragmentStop unregisters it
        // and sets the field to null.
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case "com.motorola.dtv.SLEEP_COUNTDOWN":
                        int remainingSeconds = intent.getIntExtra("seconds", 0);
                        updateCountdownTimer(remainingSeconds);
                        break;
                    case "com.motorola.dtv.SLEEP_CANCELLED":
                        hideSleepCountdown();
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.dtv.SLEEP_COUNTDOWN");
        intentFilter.addAction("com.motorola.dtv.SLEEP_CANCELLED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSleepReceiver, intentFilter);

        // A new signal timer on every start; performFragmentStop cancels the previous one.
        createSignalUpdateTimer();
        // Replays a scheduling event that arrived while the fragment was not added.
        if (mScheduleRunnable != null) {
            mHandler.post(mScheduleRunnable);
            mScheduleRunnable = null;
        }

        View layout = getView();
        if (layout != null) {
            layout.addOnLayoutChangeListener(this);
        }

        // performFragmentStop may have shown a playing or recording notification; it is removed
        // once the player is visible again.
        NotificationController.getInstance().hideNotification(getActivity().getApplicationContext());
        // While discovery runs the controls stay up with no fade timer, so the highlighted button
        // stays visible.
        if (this.isDiscoveryRunning()) {
            mFragmentListener.showSystemUI();
            this.showController();
            this.resetFadeOutTime();
        }
        this.mAudioHelper.startHelper();
        // An ExitDialog found by tag while mExitDialog is null was not shown by this instance and
        // has no listener from it, so it is dismissed.
        if (this.getFragmentManager() != null) {
            ExitDialog dialog = (ExitDialog) this.getFragmentManager().findFragmentByTag(ExitDialog.class.getSimpleName());
            if ((mExitDialog == null) && (dialog != null)) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the USB conflict message only when the fragment is added and started, but hides the
     * video and loading view in every case.
     */
    void displayUSBConflictView() {
        Logger.i(TAG, "USB conflict detected");
        if ((mMessageHelper != null) && isAdded()
                && mFragmentStarted) {
            mMessageHelper.showMessage(getActivity(),
                    PlayerMessageHelper.MessageType.USB_CONFLICT,
                    ScreenUtil.isInPictureInPicture(getActivity()),
                    null);
        }
        hideVideo();
        hideLoading();
    }

    /**
     * performFragmentStart is a no-op here when onStart already ran; the extra branch covers video
     * paused without onStop, building a fresh surface and resuming decoding into it.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.performFragmentStart();

        ChannelController controller = ChannelController.getInstance();

        if (controller.isVideoPaused() && controller.isDecoding()) {
            Logger.d(TAG, "Video was paused without call to onStop(). Resuming video.");
            mIsVideoStarted = false;
            showLoading();
            setupSurfaceView();
            ChannelController.getInstance().resumeVideoDecoding(mSurfaceView);
        }
    }

    /**
     * Acts only when the bounds change. The work is posted so it runs after the current layout
     * pass; a running Ginga app was sized from the old width and height, so it is closed before
     * the surface is resized.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
        if (left != leftWas || top != topWas
                || right != rightWas || bottom != bottomWas) {
            mScreenHeight = bottom - top;
            mScreenWidth = right - left;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeGinga();
                    setScreenRatio();
                }
            });
        }
    }


    /**
     * Battery check: a limit option of 0 disables it. A level at or below the limit shows the
     * dialog once, because a non-null mBatteryDialog or an open exit dialog blocks a second one;
     * with a limit of 15, a level of 15 triggers it. A missing level extra counts as 0.
     */
    private BroadcastReceiver createBatteryReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                int batteryLimitOption = DTVPreference.getBatteryLimitOption(context);
                if (batteryLimitOption == 0) {
                    return;
                }
                int batteryLimit = DTVPreference.getBatteryLimit(context);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                if ((level <= batteryLimit) && (mExitDialog == null)
                        && (mBatteryDialog == null)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showBatteryLimit(batteryLimit);
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onStop() {
        performFragmentStop();
        super.onStop();
    }

    /**
     * Undoes performFragmentStart. The tuner is marked for closing only when surface release is
     * allowed, the app holds no audio focus, it is not the mod variant and VideoUtils needs no
     * flush; otherwise, with release allowed, only decoding is paused. A recording keeps the tuner
     * open, shows a recording notification and is handed to TuningService; without one a playing
     * notification is shown when the tuner stays open, and releaseTuner runs, which only closes
     * anything if mShouldStopTuner is true.
     */
    private void performFragmentStop() {
        if (!mFragmentStarted) {
            return;
        }
        Logger.i(TAG, "Player fragment stopped");
        mFragmentStarted = false;
        mIsVideoStarted = false;
        mHasVideoPlayerOnce = false;
        boolean shouldCloseTuner = false;
        ChannelController channelController = ChannelController.getInstance();
        channelController.setCaptionListener(null);
        channelController.unregisterGingaListener(this);
        channelController.removePlayerStatusListener(this);
        channelController.removeEPGListener(this);
        channelController.unregisterParentalListener(this);
        channelController.unregisterCopyControlListener(this);
        channelController.removeAudioLanguageListener(this);
        if (mShouldReleaseSurface && !channelController.hasAudioFocus()
                && !ModApi.get().isModVariant(getActivity())
                && !VideoUtils.flushOnPauseNeeded()) {
            mShouldStopTuner = true;
            shouldCloseTuner = true;
        }
        if (!mShouldStopTuner && mShouldReleaseSurface) {
            channelController.pauseVideoDecoding(mSurfaceView);
        }
        if (mIsRecording) {
            NotificationController.getInstance().showRecordingNotification(getActivity().getApplicationContext());
            TuningService.attachCurrentRecording(getActivity());
        } else {
            if (!mShouldStopTuner && mShouldReleaseSurface && !mChannelListHelper.isListEmpty()) {
                NotificationController.getInstance().showPlayingNotification(getActivity().getApplicationContext());
            }
            Application activityApplication = getActivity().getApplication();
            if (activityApplication instanceof DTVPlayerApplication) {
                ((DTVPlayerApplication) activityApplication).setCurrentScheduleId(-1);
            }
            mHandler.removeCallbacks(mFadeOutRunnable);
            // shouldCloseTuner is only true when this call marked the tuner, so a release
            // requested earlier by another path closes it without forcing.
            releaseTuner(shouldCloseTuner);
        }

        if (mBatteryReceiver != null) {
            getActivity().unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }

        if (mSleepReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }
        hideSleepCountdown();

        PreferenceManager.getDefaultSharedPreferences(getActivity()).
                unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        this.closeGinga();
        dismissDialogs();
        // The guard at the top means start ran first, so the timer exists here.
        mTimer.cancel();
        View layout = getView();
        if (layout != null) {
            layout.removeOnLayoutChangeListener(this);
        }

        this.mAudioHelper.stopHelper();

        if (mGestureDiscoveryHelper != null) {
            mGestureDiscoveryHelper.closeTooltipWindow();
        }

        this.mGestureInfoControl.stopUiControl();
    }

    /**
     * Saves the EPG list, which may be null, and the discovery type as its ordinal.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstance) {
        super.onSaveInstanceState(saveInstance);
        saveInstance.putParcelableArrayList(SAVE_EPG_DATA, mEPGData);
        saveInstance.putInt(SAVE_STATE_DISCOVERY_FUNCTION, mDiscoveryType.ordinal());
    }

    /**
     * Restores the saved state, falling back to NONE when the ordinal is out of range, and then
     * applies the resource-dependent layout through reloadViews.
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        if (savedInstance != null) {
            mEPGData = savedInstance.getParcelableArrayList(SAVE_EPG_DATA);
            DiscoveryType[] types = DiscoveryType.values();
            int ordinal = savedInstance.getInt(
                    SAVE_STATE_DISCOVERY_FUNCTION, DiscoveryType.DISCOVERY_TYPE_NONE.ordinal());
            if ((ordinal >= 0) && (ordinal < types.length)) {
                mDiscoveryType = types[ordinal];
            } else {
                mDiscoveryType = DiscoveryType.DISCOVERY_TYPE_NONE;
            }
        }
        reloadViews();
    }

    /**
     * Releases what onCreate registered and frees the surface.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Context context = this.getContext();
        if (context != null) {
            mTalkbackWatcher.shutdown(context);
        }
        unregisterSchedulingReceiver();
        releaseSurface();
        unregisterPowerOffReceiver();
        ChannelController.getInstance().removeAudioOutputListener(this);
    }

    /**
     * Extras default to -1 when missing. A broadcast that arrives before the fragment is added is
     * kept as mScheduleRunnable; a newer one replaces an older one still waiting.
     */
    private void registerSchedulingReceiver() {
        mSchedulingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final int type = intent.getIntExtra("event_type", -1);
                final int channel_id = intent.getIntExtra("channel_db_id", -1);
                final int operation = intent.getIntExtra("player_operation", -1);

                if (isAdded()) {
                    processSchedulingEvent(type, channel_id, operation);
                } else {
                    //Not added yet to the Activity, schedule it for later when
                    //the fragment starts
                    mScheduleRunnable = new Runnable() {
                        @Override
                        public void run() {
                            processSchedulingEvent(type, channel_id, operation);
                        }
                    };
                }
            }
        };

        IntentFilter filter =
                new IntentFilter("com.motorola.dtv.SCHEDULING_PLAYER");
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mSchedulingReceiver, filter);
    }

    /**
     * Operation 0 stops any recording and then either records on the current channel after
     * DELAY_TO_START_SCHEDULED_RECORDING when the ids match and type is non-zero, or tunes to the
     * channel, with a non-zero type setting mRecordOnTune so onVideoStarted begins recording.
     * Operation 1 only stops a recording; any other value is logged.
     */
    private void processSchedulingEvent(int type, int channel_id, int operation) {
        if (operation == 0) {
            if (mIsRecording) {
                ChannelController.getInstance().stopRecording();
                mIsRecording = false;
            }
            if (DTVPreference.getChannelId(getActivity()) == channel_id) {
                if (type != 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startRecording();
                        }
                    }, SchedulingConstants.DELAY_TO_START_SCHEDULED_RECORDING);
                }
            } else {
                if (type != 0) {
                    mRecordOnTune = true;
                }
                playServiceById(channel_id, CheckinChannelChange.SELF_TUNE);
            }
        } else if (operation == 1) {
            if (mIsRecording) {
                ChannelController.getInstance().stopRecording();
                mIsRecording = false;
            }
        } else {
            Logger.e(TAG, "Received an invalid (" + operation + ") broadcast operation!");
        }
    }

    private void unregisterSchedulingReceiver() {
        if (mSchedulingReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).
                    unregisterReceiver(mSchedulingReceiver);
            mSchedulingReceiver = null;
        }
    }

    /**
     * Releases the Surface and drops the view reference only when a holder exists, then empties
     * the container so no old SurfaceView stays in the hierarchy.
     */
    private void releaseSurface() {
        if (mSurfaceView != null) {
            SurfaceHolder holder = mSurfaceView.getHolder();
            if (holder != null) {
                holder.getSurface().release();
                mSurfaceView = null;
            }
        }
        if (mSurfaceContainer != null) {
            mSurfaceContainer.removeAllViews();
        }
    }

    /**
     * Common tune step: clears the per-tune flags, hides the record button unless recording, and
     * with a USB conflict shows that message instead of tuning. Callers pass -1 as the audio tag
     * except changeAudio, which passes the chosen audio component. The HD button is reset to a
     * disabled state until configHDBtn runs after tuning.
     */
    public void tuneChannel(int audioComponentTag, CheckinChannelChange change) {
        Logger.d(TAG, "tuneChannel() called with: audioComponentTag = [" + audioComponentTag + "]");
        boolean isUsbConflict = ModApi.get().hasUsbConflict();
        mIsVideoStarted = false;
        mHasVideoPlayerOnce = false;
        mIsChannelBlocked = false;
        if (!mIsRecording) {
            hideRecordButton();
        }
        if (!isUsbConflict) {
            ChannelController.getInstance().stopIfDecoding();
            showLoading();
            resetGinga();
            // The host is told about the change only when a tune is actually requested, before
            // it, so that the EPG a service of the same channel gives at once follows its reset.
            if (this.isAdded() && (mServiceEntry != null)) {
                mFragmentListener.channelChangedOnPlayer(mServiceEntry.getId());
                ChannelController.getInstance().tuneChannel(mServiceEntry, true, audioComponentTag, change);
            }
        } else {
            displayUSBConflictView();
        }
        resetHDBtn();
    }

    /**
     * Replaces the surface with a new black SurfaceView. The callback is taken off the old holder
     * first, so surfaceCallback no longer hears from the old view when releaseSurface removes it
     * from the container.
     */
    private void setupSurfaceView() {
        if (mSurfaceContainer != null) {
            if (mSurfaceView != null) {
                SurfaceHolder holder = mSurfaceView.getHolder();
                if (holder != null) {
                    holder.removeCallback(surfaceCallback);
                }
            }
            releaseSurface();
            mSurfaceView = new SurfaceView(getActivity());
            mSurfaceView.setBackgroundColor(Color.BLACK);
            mSurfaceContainer.addView(mSurfaceView);
            // Sizes the new view at once; the callback is added last, after the view is in the
            // container.
            setScreenRatio();
            mSurfaceView.getHolder().addCallback(surfaceCallback);
        }
    }

    /**
     * Binds every view field. PlayerMessageHelper is only built when all four message views exist,
     * and PlayerAudioHelper only when an activity exists.
     */
    @SuppressLint("InflateParams")
    private void setViewElements(View view) {
        mChannelUp = view.findViewById(R.id.channel_up);
        mFavFlipper = view.findViewById(R.id.tv_ch);
        mFavChBtn = view.findViewById(R.id.tv_ch_fav_channels);
        mAllChBtn = view.findViewById(R.id.tv_ch_all_channels);
        mChannelDown = view.findViewById(R.id.channel_down);
        mSignalView = view.findViewById(R.id.signal);
        mDiscoveryFab = view.findViewById(R.id.discovery_fab);
        mMuteImage = view.findViewById(R.id.mute_image);

        mViewChannelName = view.findViewById(R.id.menu_channel_name);
        mSpinnerChannelName = view.findViewById(R.id.spinner_channel_name);
        mRecord = view.findViewById(R.id.record);
        mRecIndicator = view.findViewById(R.id.rec_indicator);
        mRecIndicatorIcon = view.findViewById(R.id.rec_indicator_icon);
        mRecIndicatorText = view.findViewById(R.id.rec_indicator_text);
        mFavorite = view.findViewById(R.id.menu_fav);
        mInfo = view.findViewById(R.id.info);
        mPowerOffBtn = view.findViewById(R.id.menu_power_off);
        mMenu = view.findViewById(R.id.menu);
        mFullScreenBtn = view.findViewById(R.id.fullscreen);
        mDummyViewFS = view.findViewById(R.id.dummy_fullscreen);
        mHDBtn = view.findViewById(R.id.hd);
        mLeftMenu = view.findViewById(R.id.left_menu);
        mLeftMenuGuideline = view.findViewById(R.id.left_menu_guideline);
        mBottomMenu = view.findViewById(R.id.bottom_menu);
        mTopMenu = view.findViewById(R.id.top_menu);
        mBottomMenuBackground = view.findViewById(R.id.bottom_menu_background);
        mLoading = view.findViewById(R.id.loading_dialog);
        mLoadingText = view.findViewById(R.id.loading_text);
        View messageContainer = view.findViewById(R.id.message_container);
        ImageView messageIcon = view.findViewById(R.id.message_icon);
        Button messageButton = view.findViewById(R.id.message_button);
        TextView messageText = view.findViewById(R.id.message_text);
        if ((messageContainer != null) && (messageIcon != null)
                && (messageButton != null) && (messageText != null)) {
            mMessageHelper = new PlayerMessageHelper(messageContainer, messageText,
                    messageButton, messageIcon);
        }
        mBatteryText = view.findViewById(R.id.battery_warn);
        mAudioBtnContainer = view.findViewById(R.id.ll_audio_output);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            PlayerAudioHelper.PlayerAudioOutputCallback callback =
                    new PlayerAudioHelper.PlayerAudioOutputCallback() {
                        @Override
                        public void onOutputClicked() {
                            mFragmentListener.openBottomSheet(false, BottomSheetFragment.BSType.BS_TYPE_AUDIO_OUTPUT);
                        }
            };
            mAudioHelper = new PlayerAudioHelper(activity, mAudioBtnContainer, callback);
        }
        mCaptionTextView = view.findViewById(R.id.caption);
        mGingaDSMCCContainer = view.findViewById(R.id.ginga_dsmcc_container);
        mGingaDownloadProgressView = view.findViewById(R.id.pb_ginga_downloading);
        mGingaDownloadPercentageTextView = view.findViewById(R.id.ginga_downloading_percentage);
        mGingaAppContainer = view.findViewById(R.id.ginga_app_container);
        mGingaInvitationIcon = view.findViewById(R.id.ginga_invitation_ic);
        mGingaMenuContainer = view.findViewById(R.id.ginga_menu);
        mSurfaceContainer = view.findViewById(R.id.surface_container);

        // Initial Ginga size from the display; onLayoutChange replaces it with the fragment view's
        // bounds.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;

        mSleepCountdownContainer = view.findViewById(R.id.sleeptimer_countdown_container);
        mSleepCountdown = view.findViewById(R.id.sleeptimer_countdown);

        mRecord.setRecordButtonClickListener(this);

        this.setDiscoveryViewListener();
    }

    /**
     * The UI update is posted and checks isAdded again when it runs, because the fragment can be
     * detached between posting and running. The label reads "<number> <name>", or is empty for an
     * empty list or no entry.
     */
    @SuppressLint("SetTextI18n")
    private void setInterfaceInfo() {
        if (isAdded()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        if ((!mChannelListHelper.isListEmpty()) && (mServiceEntry != null)) {
                            mViewChannelName.setText(mServiceEntry.getFormattedChannelServiceNumber()
                                    + " " + mServiceEntry.getDisplayName());
                        } else {
                            mViewChannelName.setText("");
                        }
                        setUpSpinner();
                        setFavIcon();
                    }
                }
            });
        }
    }

    /**
     * Dismisses each open dialog and clears its field, so isDialogDisplayed and the battery and
     * power-off checks see none left.
     */
    void dismissDialogs() {
        Logger.d(TAG, "dismissDialogs() called");
        if (mExitDialog != null) {
            mExitDialog.dismissAllowingStateLoss();
            mExitDialog = null;
        }
        if (mBatteryDialog != null) {
            mBatteryDialog.dismissAllowingStateLoss();
            mBatteryDialog = null;
        }
        if (mParentalPasswordDialog != null) {
            mParentalPasswordDialog.dismiss();
            mParentalPasswordDialog = null;
        }
    }

    boolean isDialogDisplayed() {
        return ((mExitDialog != null) || (mBatteryDialog != null)
                || (mParentalPasswordDialog != null));
    }

    /**
     * Back handling in priority order: pop gesture discovery, close a running Ginga app, refuse
     * exit while the screen is pinned, otherwise ask for exit confirmation unless a dialog is
     * already open.
     */
    void onBackPressed() {
        if (this.popGestureDiscoveryFragment()) {
            return;
        }
        if (mIsGingaRunning) {
            this.closeGinga();
        } else {
            Context context = getContext();
            if ((context != null) && ScreenUtil.isPinned(context)) {
                Toast.makeText(context, R.string.screen_pinned, Toast.LENGTH_SHORT).show();
            } else if (mExitDialog == null) {
                this.showExitConfirmation(false);
            }
        }
    }

    /**
     * Stops any recording and closes the tuner with force; the flag is set first because
     * releaseTuner does nothing without it, and it still does nothing while a scan runs.
     */
    void forceReleaseTuner() {
        mShouldStopTuner = true;
        ChannelController controller = ChannelController.getInstance();
        if (controller.isRecording()) {
            controller.stopRecording();
        }
        releaseTuner(true);
    }

    /**
     * Stops decoding and streams before closing the tuner; forceClose is passed through to
     * closeTuner.
     */
    private void releaseTuner(boolean forceClose) {
        if (mShouldStopTuner && !mIsScanning) {
            ChannelController controller = ChannelController.getInstance();
            controller.stopIfDecoding();
            if (controller.isStreaming()) {
                controller.stopStreams();
            }
            controller.closeTuner(forceClose);
        }
    }

    /**
     * The flag and the pending fade are always cleared, but views change only while started.
     * Hiding the controls restarts the blinking REC indicator during a recording, since it is only
     * shown with the controls hidden.
     */
    void hideController() {
        mIsSystemUIDisplayed = false;
        this.resetFadeOutTime();
        if (this.mFragmentStarted) {
            if (mLeftMenu != null) {
                mLeftMenu.setVisibility(View.GONE);
            }
            if (mMenu != null) {
                mMenu.setVisibility(View.GONE);
            }
            if (mBottomMenu != null) {
                mBottomMenu.setVisibility(View.GONE);
            }
            if (mTopMenu != null) {
                mTopMenu.setVisibility(View.GONE);
            }
            hideGinga();
            if (mIsRecording) {
                startRecBlinkingAnimation();
            }
            this.mAudioHelper.controllerHidden();
            this.hideDiscoveryFab();
        }
    }

    /**
     * The main menus become visible even without an activity; the remaining steps need one and an
     * added fragment, and end by arming the fade timer and updating the HD button and discovery
     * FAB.
     */
    private void showController() {
        setUpFavoriteBtn();
        mBottomMenu.setVisibility(View.VISIBLE);
        mTopMenu.setVisibility(View.VISIBLE);
        mMenu.setVisibility(View.VISIBLE);
        mRecIndicator.setVisibility(View.GONE);
        mIsSystemUIDisplayed = true;
        this.mAudioHelper.controllerDisplayed();
        FragmentActivity activity = getActivity();

        if (((activity == null) || !isAdded())) {
            return;
        }
        configLeftMenuVisibility();
        showGinga(activity);
        setFadeOutTime();
        stopRecBlinkingAnimation();
        configHDBtn();
        this.showDiscoveryFabIfNeeded(activity);
    }

    /**
     * These three forward interface callbacks to the private fade and hide methods.
     */
    @Override
    public void resetPlayerFadeOutTime() {
        this.resetFadeOutTime();
    }

    @Override
    public void setPlayerFadeOutTime() {
        this.setFadeOutTime();
    }

    @Override
    public void hidePlayerController() {
        this.hideController();
    }

    /**
     * HD button state when HD is supported: one-seg shows the one-seg icon and full shows the HD
     * icon, and the button is enabled only when the controller can switch to the other mode; a
     * click then asks for that switch.
     */
    private void configHDBtn() {
        if (isAdded()) {
            if (AppData.getInstance().supportsHD()) {
                mHDBtn.setVisibility(View.VISIBLE);
                if (ChannelController.getInstance().isCurrentOneSeg()) {
                    if (ChannelController.getInstance().canSwitchToHd()) {
                        mHDBtn.setImageResource(R.drawable.ic_oneseg_enabled);
                        mHDBtn.setContentDescription(getString(R.string.talkback_low_definition_high_available));
                        mHDBtn.setEnabled(true);
                    } else {
                        mHDBtn.setImageResource(R.drawable.ic_oneseg_disabled);
                        mHDBtn.setContentDescription(getString(R.string.talkback_low_definition));
                        mHDBtn.setEnabled(false);
                    }
                } else {
                    if (ChannelController.getInstance().canSwitchToOneSeg()) {
                        mHDBtn.setImageResource(R.drawable.ic_hd_enabled);
                        mHDBtn.setContentDescription(getString(R.string.talkback_high_definition_low_available));
                        mHDBtn.setEnabled(true);
                    } else {
                        mHDBtn.setImageResource(R.drawable.ic_hd_disabled);
                        mHDBtn.setContentDescription(getString(R.string.talkback_high_definition));
                        mHDBtn.setEnabled(false);
                    }
                }
            }
        }
    }

    private void resetHDBtn() {
        if (AppData.getInstance().supportsHD()) {
            mHDBtn.setVisibility(View.VISIBLE);
            mHDBtn.setImageResource(R.drawable.ic_hd_disabled);
            mHDBtn.setContentDescription(getString(R.string.talkback_high_definition));
            mHDBtn.setEnabled(false);
        }
    }

    /**
     * The channel arrows are shown only with the controls up and when switching is allowed (not
     * recording, no pending record-on-tune, list not empty).
     */
    private void configLeftMenuVisibility() {
        if (isChannelSwitchAllowed() && mIsSystemUIDisplayed) {
            mLeftMenu.setVisibility(View.VISIBLE);
        } else {
            mLeftMenu.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the Ginga menu's layout space.
     */
    private void hideGinga() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGingaMenuContainer != null) {
                        mGingaMenuContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The Ginga menu appears only when the interactive service preference is on; the activity is
     * fetched again inside the runnable in case it changed before the post ran.
     */
    private void showGinga(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (DTVPreference.getInteractiveService(activity)) {
                        mGingaMenuContainer.setVisibility(View.VISIBLE);
                    } else {
                        mGingaMenuContainer.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Channel up moves to the next channel and down to the previous one; both are blocked while
     * recording or waiting to record on tune.
     */
    private void setupClickListeners() {
        mChannelUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mChannelListHelper.isListEmpty() && !mIsRecording && !mRecordOnTune) {
                    setFadeOutTime();
                    setNextService(false,
                            isInLandscape() ? CheckinChannelChange.ARROW_LANDSCAPE :
                                    CheckinChannelChange.ARROW_PORTRAIT);
                }
            }
        });

        // mFavChBtn is the flipper child shown while browsing favorites (see
        // updateFavoritesNavigation), so tapping it switches to all channels; mAllChBtn does the
        // reverse, and each guard keeps the flipper and the helper's mode in step.
        mFavChBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context applicationContext = getContext();
                if ((applicationContext != null) && mChannelListHelper.getBrowseByFavorites()) {
                    setFadeOutTime();
                    mFavFlipper.showNext();
                    mChannelListHelper.setBrowseByFavorites(false);
                    Toast.makeText(applicationContext.getApplicationContext(),
                            R.string.player_all_navigation,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mAllChBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context applicationContext = getContext();
                if ((applicationContext != null) && !mChannelListHelper.getBrowseByFavorites()) {
                    setFadeOutTime();
                    mFavFlipper.showNext();
                    mChannelListHelper.setBrowseByFavorites(true);
                    Toast.makeText(applicationContext.getApplicationContext(),
                            R.string.player_fav_navigation,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        mChannelDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mChannelListHelper.isListEmpty() && !mIsRecording && !mRecordOnTune) {
                    setFadeOutTime();
                    setNextService(true,
                            isInLandscape() ? CheckinChannelChange.ARROW_LANDSCAPE :
                                    CheckinChannelChange.ARROW_PORTRAIT);
                }
            }
        });

        // Flips the favorite flag on the current entry, stores it through ChannelListHelper and
        // refreshes the icon.
        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context applicationContext = getContext();
                if ((applicationContext != null)
                        && !mChannelListHelper.isListEmpty()
                        && (mServiceEntry != null)) {
                    setFadeOutTime();
                    mServiceEntry.setIsFavorite(!mServiceEntry.getIsFavorite());
                    mChannelListHelper.updateFavorite(applicationContext, mServiceEntry);
                    setFavIcon();
                }
            }
        });

        // blockPip is called before the guide activity starts.
        mInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFadeOutTime();
                mFragmentListener.blockPip();
                Intent intent = new Intent(getActivity().getApplicationContext(), ProgramGuideActivity.class);
                startActivity(intent);
            }
        });

        // Power button: refuses while the screen is pinned, finishes at once when the skip
        // preference is set, otherwise shows the exit dialog with its skip checkbox.
        mPowerOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if ((context != null) && ScreenUtil.isPinned(context)) {
                    Toast.makeText(context, R.string.screen_pinned, Toast.LENGTH_SHORT)
                            .show();
                } else if ((context != null) && (mExitDialog == null)) {
                    boolean skipExitDialog = DTVPreference.getSkipExitDialog(context);

                    if (!skipExitDialog) {
                        showExitConfirmation(true);
                    } else {
                        finishActivity();
                    }
                }
            }
        });

        // Asks for the mode opposite to the current one; the outcome arrives in onChannelSwitch or
        // onChannelSwitchFailed.
        mHDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelController.getInstance().switchChannelManual(!ChannelController.getInstance().isCurrentOneSeg());
            }
        });

        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.onForceOrientationChange();
            }
        });

        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFadeOutTime();
                mFragmentListener.openBottomSheet(false);
            }
        });

        mSleepCountdownContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SleepController.getInstance().cancelSleepTimer(getContext());
            }
        });

        // setSelection from code also fires this listener, so a position equal to the current one
        // is ignored. During a recording the spinner is put back on the current channel instead of
        // tuning.
        mSpinnerChannelName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != mChannelListHelper.getCurrentPosition()) {
                    if (!mIsRecording) {
                        playServiceByPosition(position, CheckinChannelChange.SPINNER);
                    } else {
                        Context applicationContext = getContext();
                        if (applicationContext != null) {
                            Toast.makeText(applicationContext.getApplicationContext(), R.string.recording_switch_channel_not_allowed, Toast.LENGTH_SHORT).show();
                        }
                        mSpinnerChannelName.setSelection(mChannelListHelper.getCurrentPosition());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The fade timer is paused while the spinner list is open and armed again when it closes.
        mSpinnerChannelName.setOnSpinerEventsListener(new DTVSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spinner) {
                resetFadeOutTime();
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                setFadeOutTime();
            }
        });
    }

    /**
     * The adapter is created once and refreshed afterwards; the selection is synced to the
     * helper's position, and a boolean resource chooses between the spinner and the plain name
     * label.
     */
    private void setUpSpinner() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ChannelNameSpinnerAdapter namesAdapter =
                    (ChannelNameSpinnerAdapter) mSpinnerChannelName.getAdapter();
            if (namesAdapter == null) {
                namesAdapter = new ChannelNameSpinnerAdapter(activity,
                        mChannelListHelper.getChannelList());
                mSpinnerChannelName.setAdapter(namesAdapter);
            } else {
                namesAdapter.updateList(mChannelListHelper.getChannelList());
            }
            mSpinnerChannelName.setSelection(mChannelListHelper.getCurrentPosition());

            if (getResources().getBoolean(R.bool.show_channel_spinner)) {
                mSpinnerChannelName.setVisibility(View.VISIBLE);
                mViewChannelName.setVisibility(View.GONE);
            } else {
                mSpinnerChannelName.setVisibility(View.GONE);
                mViewChannelName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks run on a new thread; every result is posted back (permission request, "not allowed"
     * toast) or reaches recordChannel, which switches to the UI thread. When storage or scoped
     * permission is missing the activity asks for it, and permissionGranted later starts the
     * recording.
     */
    private void startRecording() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    if ((!StorageController.getInstance().useMediaScoped()
                            && PermissionHelper.needStoragePermission(activity))
                            || PermissionHelper.needScopedPermission(activity)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                FragmentActivity activity = getActivity();
                                if (activity instanceof PlayerActivity) {
                                    ((PlayerActivity) activity).askForPermissions();
                                }
                            }
                        });
                    } else if (!ChannelController.getInstance().isRecordingEnabled()) {
                        mHandler.post(new Runnable() {    //Make the toast run in the activity thread
                            @Override
                            public void run() {
                                Context context = getContext();
                                if (context != null) {
                                    Toast.makeText(context.getApplicationContext(), R.string.recording_not_allowed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        recordChannel();
                    }
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Removes any pending hide before posting a new one, so at most one fade runnable is queued.
     * With talkback on no hide is posted and the controls stay until tapped.
     */
    private void setFadeOutTime() {
        this.resetFadeOutTime();
        if (!mTalkbackWatcher.getTalkbackEnabled()) {
            mFadeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    hideController();
                    if (mFragmentListener.isSettingsHidden()) {
                        mFragmentListener.hideSystemUI();
                    }
                }
            };
            mHandler.postDelayed(mFadeOutRunnable, FADE_OUT_TIME);
        }
    }

    private void resetFadeOutTime() {
        if (mFadeOutRunnable != null) {
            mHandler.removeCallbacks(mFadeOutRunnable);
        }
    }

    private void setFavIcon() {
        if ((mServiceEntry != null) && mServiceEntry.getIsFavorite()) {
            mFavorite.setImageResource(R.drawable.ic_fav_on);
            mFavorite.setContentDescription(getString(R.string.talkback_favorite_remove));
        } else {
            mFavorite.setImageResource(R.drawable.ic_fav_off);
            mFavorite.setContentDescription(getString(R.string.talkback_favorite));
        }
    }

    /**
     * A null signal counts as level 0. Level 0 shows one bar, 1 or 2 show two bars, 3 shows three
     * bars and other values show four; a level of 2, for example, shows two bars with the low
     * signal description.
     */
    private void setSignal(Signal signal) {
        if (mSignalView == null) {
            return;
        }
        int level = 0;
        if (signal != null) {
            Logger.i("Signal level = " + signal.getRssi() + "dBm, berA=" + signal.getBerA()
                    + ", berB=" + signal.getBerB() + ", perA=" + signal.getPerA()
                    + ", perB=" + signal.getPerB() + ", CN=" + signal.getCn());
            level = signal.getSignalQuality(ChannelController.getInstance().isCurrentOneSeg());
        }
        if (level == 0) {
            mSignalView.setImageResource(R.drawable.ic_signal_1_bar);
            mSignalView.setContentDescription(getString(R.string.talkback_no_signal));
        } else if (level == 2 || level == 1) {
            mSignalView.setImageResource(R.drawable.ic_signal_2_bar);
            mSignalView.setContentDescription(getString(R.string.talkback_low_signal));
        } else if (level == 3) {
            mSignalView.setImageResource(R.drawable.ic_signal_3_bar);
            mSignalView.setContentDescription(getString(R.string.talkback_fair_signal));
        } else {
            mSignalView.setImageResource(R.drawable.ic_signal_4_bar);
            mSignalView.setContentDescription(getString(R.string.talkback_full_signal));
        }
    }

    /**
     * Only shown while added and started; the skip checkbox is offered only from the power button.
     * A positive answer while pinned shows a toast and clears mExitDialog so the dialog can be
     * opened again.
     */
    private void showExitConfirmation(boolean showSkip) {
        if (this.isAdded() && this.mFragmentStarted) {
            this.hideController();
            mFragmentListener.showSystemUI();
            mExitDialog = new ExitDialog();
            if (showSkip) {
                mExitDialog.addSkipCheckBox();
            }
            mExitDialog.setListener(new ExitDialog.ExitDialogListener() {
                @Override
                public void onPositiveResponse() {
                    Context context = getContext();
                    if ((context != null) && ScreenUtil.isPinned(context)) {
                        Toast.makeText(context, R.string.screen_pinned, Toast.LENGTH_SHORT)
                                .show();
                        mExitDialog = null;
                    } else {
                        finishActivity();
                    }
                }

                @Override
                public void onNegativeResponse() {
                    mFragmentListener.hideSystemUI();
                    mExitDialog = null;
                }
            });
            mExitDialog.showAllowingStateLoss(getFragmentManager(), ExitDialog.class.getSimpleName());
        }
    }

    /**
     * Clears the message, signal and EPG state before moving, and plays only when the helper
     * returns a non-negative position and an entry. When switching is impossible and favorites
     * browsing is on, a toast says there are no favorites.
     */
    private void setNextService(boolean goToPrevious, CheckinChannelChange change) {
        Logger.d(TAG, "setNextService() called with: isPrevious = [" + goToPrevious + "]");
        if (mChannelListHelper.canSwitchChannels()) {
            hideVideo();
            mIsChannelNotAvailable = false;
            mIsLowSignal = false;
            hideMessageContainer();
            mEPGData = null;
            setSignal(null);
            int res = goToPrevious ? mChannelListHelper.goToPreviousChannel() : mChannelListHelper.goToNextChannel();
            ServiceEntry serviceEntry = mChannelListHelper.getCurrentServiceEntry();
            if ((res >= 0) && (serviceEntry != null)) {
                playChannel(serviceEntry, -1, change);
            }
        } else if (mChannelListHelper.getBrowseByFavorites()) {
            Context context = this.getContext();
            if (context != null) {
                Toast.makeText(context.getApplicationContext(),
                        R.string.player_fav_no_favorites,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * goToChannelById returns -1 when the id is not in the list, and then nothing is played.
     */
    void playServiceById(int channelId, CheckinChannelChange change) {
        int res = mChannelListHelper.goToChannelById(channelId);
        ServiceEntry serviceEntry = mChannelListHelper.getCurrentServiceEntry();
        if ((res != -1) && (serviceEntry != null)) {
            playService(serviceEntry, change);
        }
    }

    /**
     * The helper may refuse the position, so playing only happens when its current position now
     * equals the one asked for.
     */
    private void playServiceByPosition(int position, CheckinChannelChange change) {
        mChannelListHelper.setCurrentPosition(position);
        ServiceEntry serviceEntry = mChannelListHelper.getCurrentServiceEntry();
        if ((mChannelListHelper.getCurrentPosition() == position) && (serviceEntry != null)) {
            playService(serviceEntry, change);
        }
    }

    void tuneNextChannel(CheckinChannelChange change) {
        Logger.d(TAG, "tuneNextChannel() called");
        setNextService(false, change);
    }

    void tunePreviousChannel(CheckinChannelChange change) {
        Logger.d(TAG, "tunePreviousChannel() called");
        setNextService(true, change);
    }

    /**
     * Tunes first and then posts the UI reset; the flags are cleared before hideMessageContainer
     * inside the runnable so it really hides. Loading is hidden only for an empty list.
     */
    private void playService(ServiceEntry service, CheckinChannelChange change) {
        this.playChannel(service, -1, change);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEPGData = null;
                hideVideo();
                setFadeOutTime();
                mIsChannelNotAvailable = false;
                mIsLowSignal = false;
                hideMessageContainer();
                setSignal(null);
                if (mChannelListHelper.isListEmpty()) {
                    hideLoading();
                }
            }
        });
    }

    /**
     * Nothing happens unless the fragment is attached. mServiceEntry is set before
     * setInterfaceInfo posts its update, which reads it, and the channel id is saved before tuning
     * so performFragmentStart and onListLoaded later find it.
     */
    private void playChannel(ServiceEntry entry, int audioComponentTag, CheckinChannelChange change) {
        Activity activity = this.getActivity();
        Context applicationContext = (activity != null) ? activity.getApplicationContext() : null;

        if (!isAdded() || (applicationContext == null)) {
            //Don't change channel if we are not attached to the Activity
            return;
        }

        mServiceEntry = entry;
        this.setInterfaceInfo();

        setupSurfaceView();
        DTVPreference.setChannelId(applicationContext, entry.getId());
        tuneChannel(audioComponentTag, change);
    }

    /**
     * The tuner is released before mIsScanning is set, because releaseTuner does nothing once
     * scanning is flagged.
     */
    void onScanStarted() {
        mShouldStopTuner = true;
        releaseTuner(true);
        mIsScanning = true;
    }

    boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Does nothing once video has started; otherwise blackens the surface, updates the loading
     * text and shows the spinner on the UI thread.
     */
    private void showLoading() {
        if (!mIsVideoStarted && (getActivity() != null)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSurfaceView != null) {
                        hideVideo();
                    }
                    setUpLoadingText();
                    if (!mLoading.isShown()) {
                        mLoading.setVisibility(View.VISIBLE);
                    }

                    // If a conflict, block or signal flag is set, this shows that message instead
                    // of hiding.
                    hideMessageContainer();
                }
            });
        }
    }

    /**
     * Shows the low signal message whose button replays the current channel, and informs the host
     * outside the UI-thread block.
     */
    private void onLowTVSignal() {
        final Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "Low TV Signal detected");
                if ((mMessageHelper != null) && isAdded()) {
                    mMessageHelper.showMessage(getActivity(),
                            PlayerMessageHelper.MessageType.LOW_TV_SIGNAL,
                            ScreenUtil.isInPictureInPicture(getActivity()),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ServiceEntry entry = mChannelListHelper.getCurrentServiceEntry();
                                    if (entry != null) {
                                        playChannel(entry, -1, CheckinChannelChange.SELF_TUNE);
                                    }
                                }
                            });
                }
                hideVideo();
                hideLoading();
            }
        });

        if (mFragmentListener != null) {
            mFragmentListener.onLowTVSignal();
        }
    }

    /**
     * Shows the channel not available message without a button and informs the host.
     */
    private void onChannelNotAvailable() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "Channel not available detected");
                if ((mMessageHelper != null) && isAdded()) {
                    mMessageHelper.showMessage(activity,
                            PlayerMessageHelper.MessageType.CHANNEL_NOT_AVAILABLE,
                            ScreenUtil.isInPictureInPicture(getActivity()), null);
                }
                hideVideo();
                hideLoading();
            }
        });

        if (mFragmentListener != null) {
            mFragmentListener.onChannelNotAvailable();
        }
    }

    /**
     * Shows the parental message whose button opens the password dialog; the host is not informed
     * here, notifyChannelBlocked does that.
     */
    private void onAgeRestriction() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "Age restricted program detected");
                if ((mMessageHelper != null) && isAdded()) {
                    mMessageHelper.showMessage(activity,
                            PlayerMessageHelper.MessageType.PARENTAL_BLOCKED,
                            ScreenUtil.isInPictureInPicture(getActivity()),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showParentalDialog();
                                }
                            });
                }
                hideVideo();
                hideLoading();
            }
        });
    }

    /**
     * Hides the message only when no state flag asks for one; otherwise it shows the
     * highest-priority one: USB conflict, then parental block, then low signal, then channel not
     * available. Callers clear the flags they no longer need before calling.
     */
    void hideMessageContainer() {
        if (ModApi.get().hasUsbConflict()) {
            displayUSBConflictView();
            return;
        }
        if (mIsChannelBlocked) {
            onAgeRestriction();
            return;
        }
        if (mIsLowSignal) {
            onLowTVSignal();
            return;
        }
        if (mIsChannelNotAvailable) {
            onChannelNotAvailable();
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "Hiding information messages");
                if (mMessageHelper != null) {
                    mMessageHelper.hideMessage();
                }
            }
        });
    }

    private void hideLoading() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLoading.isShown()) {
                        mLoading.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The activity is fetched again inside the runnable; the record button is hidden while the
     * password dialog is up unless a recording runs.
     */
    private void showParentalDialog() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                mParentalPasswordDialog = ParentalControlDialogs.showPasswordDialog(activity);
                if (!mIsRecording) {
                    mRecord.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Toggles recording on the UI thread. Stopping clears the schedule id and updates the record
     * button; starting sets the button to recording before asking the controller, fades the
     * favorite icon and starts the blinking indicator. mFragmentListener.onRecordingStarted is
     * called in both branches.
     */
    private void recordChannel() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsRecording) {
                        mIsRecording = false;
                        ChannelController.getInstance().stopRecording();
                        showRecordButton();
                        ((DTVPlayerApplication) activity.getApplication()).setCurrentScheduleId(-1);
                    } else {
                        mIsRecording = true;
                        mRecord.setState(0, RecordingButton.ButtonState.STATE_RECORDING, true);
                        if (ChannelController.getInstance().getCurrentService() != null) {
                            ChannelController.getInstance().startRecording(
                                    activity.getApplicationContext(),
                                    ChannelController.getInstance().getCurrentService().getServiceName(),
                                    PlayerFragment.this);
                        }
                        if (mFavorite.getVisibility() == View.VISIBLE) {
                            favBtnFadeOut();
                        }
                        startRecBlinkingAnimation();
                    }
                    mFragmentListener.onRecordingStarted();
                    configLeftMenuVisibility();
                }
            });
        }
    }

    /**
     * Shutdown order: stop any recording, reset mute, force-close the tuner, cancel the sleep
     * timer, shut down the mod service and reset the orientation lock before finishing. In
     * multi-window the task is also removed.
     */
    void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            if (mIsRecording) {
                ChannelController.getInstance().stopRecording();
            }
            ChannelController.getInstance().resetMuteStatus();
            mShouldStopTuner = true;
            releaseTuner(true);
            SleepController.getInstance().cancelSleepTimer(activity);
            ChannelController.getInstance().shutdownModService();
            mFragmentListener.onResetLockedOrientation();
            if (ScreenUtil.isMultiWindow(activity)) {
                activity.finishAndRemoveTask();
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Posted so it runs on the UI thread. The stored channel id is looked up; if missing, the
     * first channel is chosen and any recording stops. The chosen id is stored again. A tune
     * starts only when not recording, the list is not empty and the controller is not already
     * streaming this entry: stored id 7 with controller on 7 keeps playing, controller on 5
     * retunes.
     */
    @Override
    public void onListLoaded() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int id;
                Context context = getContext();
                if (context == null) {
                    return;
                }
                id = DTVPreference.getChannelId(context);
                if (!mChannelListHelper.isListEmpty()) {
                    int position = mChannelListHelper.goToChannelById(id);
                    if (position == -1) {
                        mChannelListHelper.setCurrentPosition(0);
                        if (mIsRecording) {
                            ChannelController.getInstance().stopRecording();
                            mIsRecording = false;
                        }
                    }
                    mServiceEntry = mChannelListHelper.getCurrentServiceEntry();
                    if (mServiceEntry != null) {
                        DTVPreference.setChannelId(context, mServiceEntry.getId());
                    }
                } else {
                    onChannelNotAvailable();
                    showRecordButton();
                }
                setInterfaceInfo();

                ServiceEntry current = ChannelController.getInstance().getCurrentServiceEntry();
                if (!mIsRecording && !mChannelListHelper.isListEmpty()
                        && (!ChannelController.getInstance().isStreaming()
                        || (current == null)
                        || ((mServiceEntry != null) && (current.getId() != mServiceEntry.getId())))) {
                    tuneChannel(-1, CheckinChannelChange.SELF_TUNE);
                }
            }
        });
    }

    /**
     * Reports the recording to DTVCheckinHelper.
     */
    @Override
    public void onRecordingStarted() {
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRecTime(0);
                }
            });
            DTVCheckinHelper.sendRecording();
        }
    }

    @Override
    public void onRecordingProgress(final long seconds) {
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRecTime(seconds);
                }
            });
        }
    }

    /**
     * Only positive times reach the button, so 0 leaves it unchanged; the long is cast to int.
     */
    private void updateRecTime(long seconds) {
        if (mRecord != null) {
            if (seconds > 0) {
                mRecord.updateTime((int) seconds);
            }
        }
    }

    /**
     * Shows a toast chosen by the out-of-space flag, returns the button and indicator to stopped
     * and tells the host the recording stopped.
     */
    @Override
    public void onRecordingFinished(final boolean outOfSpaceError) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        if (outOfSpaceError) {
                            Toast.makeText(context.getApplicationContext(),
                                    R.string.recording_stopped_out_of_space,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context.getApplicationContext(),
                                    R.string.recording_saved,
                                    Toast.LENGTH_SHORT).show();
                        }
                        mIsRecording = false;
                        mRecord.setState(0, RecordingButton.ButtonState.STATE_STOPPED, false);
                        showRecordButton();
                        stopRecBlinkingAnimation();

                        mFragmentListener.onRecordingStopped();
                    }
                }
            });
        }
    }

    /**
     * Same reset as a finished recording with its own toast, but the host is not told.
     */
    @Override
    public void onOutOfSpaceError() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        //Show a toast so the user know what happen when the Recording is stopped
                        //due to space error
                        Toast.makeText(context.getApplicationContext(),
                                R.string.recording_error_out_of_space,
                                Toast.LENGTH_SHORT).show();
                        mIsRecording = false;
                        mRecord.setState(0, RecordingButton.ButtonState.STATE_STOPPED, false);
                        stopRecBlinkingAnimation();
                        showRecordButton();
                    }
                }
            });
        }
    }

    @Override
    public void onRecordingError() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        mIsRecording = false;
                        mRecord.setState(0, RecordingButton.ButtonState.STATE_STOPPED, false);
                        stopRecBlinkingAnimation();
                        //Show a toast so the user know what happen when the Recording is stopped
                        //due to recording error
                        Toast.makeText(context.getApplicationContext(),
                                R.string.recording_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onRecordingStorageError() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        mIsRecording = false;
                        mRecord.setState(0, RecordingButton.ButtonState.STATE_STOPPED, false);
                        stopRecBlinkingAnimation();
                        showRecordButton();
                        //Show a toast so the user know what happen when the Recording is stopped
                        //due to recording error
                        Toast.makeText(context.getApplicationContext(),
                                R.string.recording_error_sd,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Reports the listener as detached whenever the fragment is not started.
     */
    @Override
    public boolean onListenerDetached() {
        return !mFragmentStarted;
    }

    /**
     * Colours the whole caption with the caption text and background colours; the activity is
     * fetched again inside the runnable because it can be gone by then.
     */
    @Override
    public void newCaptionAvailable(final String captionText) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    SpannableString styledText = new SpannableString(captionText);
                    styledText.setSpan(
                            new ForegroundColorSpan(activity.getColor(R.color.caption_text)),
                            0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    styledText.setSpan(
                            new BackgroundColorSpan(activity.getColor(R.color.caption_background)),
                            0, styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    mCaptionTextView.setText(styledText);
                }
            });
        }
    }

    /**
     * In picture-in-picture only the warning text is shown; otherwise a dialog shows the limit as
     * a percentage, so 15 becomes 0.15 and is shown as "15%". Both answers set the limit and its
     * option to 0, which turns off the battery receiver's check.
     */
    @SuppressLint("StringFormatInvalid")
    public void showBatteryLimit(int limit) {
        this.hideController();
        mFragmentListener.showSystemUI();
        if (ScreenUtil.isInPictureInPicture(getActivity())) {
            mBatteryText.setVisibility(View.VISIBLE);
        } else {
            mBatteryText.setVisibility(View.INVISIBLE);
            mBatteryDialog = new BatteryDialog();
            mBatteryDialog.setMessage(getActivity().getResources().getString(
                    R.string.battery_limit_message,
                    NumberFormat.getPercentInstance().format((double) limit / 100)));
            mBatteryDialog.setListener(new BatteryDialog.BatteryDialogListener() {
                @Override
                public void onPositiveResponse() {
                    DTVPreference.setBatteryLimit(getActivity(), 0);
                    DTVPreference.setBatteryLimitOption(getActivity(), 0);
                    finishActivity();
                }

                @Override
                public void onNegativeResponse() {
                    DTVPreference.setBatteryLimit(getActivity(), 0);
                    DTVPreference.setBatteryLimitOption(getActivity(), 0);
                    mBatteryDialog = null;
                }
            });
            mBatteryDialog.show(getFragmentManager(), BatteryDialog.class.getSimpleName());
        }
    }

    /**
     * The warning text is visible only after a picture-in-picture warning, so calling
     * showBatteryLimit again shows the dialog once the player leaves that mode.
     */
    void restoreBatteryMessageState() {
        if ((mBatteryText != null) && (mBatteryText.getVisibility() == View.VISIBLE)) {
            showBatteryLimit(DTVPreference.getBatteryLimit(getContext()));
        }
    }

    public boolean isBatteryLimitReached() {
        return mBatteryDialog != null;
    }

    /**
     * The host must implement OnFragmentChangeListener; any other context fails with a
     * ClassCastException naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mFragmentListener = (OnFragmentChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentChangeListener");
        }
    }

    /**
     * Keeps the resolution for applicationLoaded, sets this class as the Ginga listener and loads
     * the app into its container at the current screen size.
     */
    private void startGingaNCL(String appName, String basePath,
                               String initialClass, GingaResolution resolution) {
        Logger.d(TAG,
                "Start Ginga app: " + appName + " path: " + basePath +
                        " initialNCL: " + initialClass +
                        " ScreenWidth: " + mScreenWidth +
                        " ScreenHeight: " + mScreenHeight
        );
        mGingaResolution = resolution;
        GingaAppInfo gingaAppInfo = new GingaAppInfo(appName, basePath, initialClass);
        Ginga.getInstance().setApplicationListener(this);
        Ginga.getInstance().loadApplication(mGingaAppContainer, gingaAppInfo,
                mScreenWidth, mScreenHeight);
    }

    /**
     * Zeroes the download progress and hides the app, invitation and download views on the UI
     * thread.
     */
    private void resetGinga() {

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDownloadPercentageChanged(0);
                    mGingaAppContainer.setVisibility(View.INVISIBLE);
                    mGingaInvitationIcon.setVisibility(View.INVISIBLE);
                    mGingaDSMCCContainer.setVisibility(View.INVISIBLE);
                }
            });
        }
    }


    @Override
    public void applicationLoaded(final String appId) {
        // Loading the app that is already running is ignored. A different app replaces it.
        // The old app is stopped here, before the code below sets the new id.
        if (mIsGingaRunning) {
            if ((mCurrentAppId == null) || !mCurrentAppId.equals(appId)) {
                mIsGingaRunning = false;
                Ginga.getInstance().stopApplication(mCurrentAppId);
            } else {
                return;
            }
        }
        Logger.d(TAG, "applicationLoaded  width: "
                + mGingaResolution.getWidthInPixels(mScreenWidth, mScreenHeight)
                + "   Height: "
                + mGingaResolution.getHeightInPixels(mScreenWidth, mScreenHeight));

        // The app container is shown and the video area hidden; closeGinga later reverses both.
        mIsGingaRunning = true;
        mCurrentAppId = appId;
        if (mGingaAppContainer != null) {
            mGingaAppContainer.setVisibility(View.VISIBLE);
        }
        if (mLayoutContainer != null) {
            mLayoutContainer.setVisibility(View.INVISIBLE);
        }
        Ginga.getInstance().startApplication(appId, mGingaAppContainer,
                mGingaResolution.getWidthInPixels(mScreenWidth, mScreenHeight),
                mGingaResolution.getHeightInPixels(mScreenWidth, mScreenHeight));
    }

    /**
     * Every failure, stop, close or abort callback clears mIsGingaRunning before closeGinga, so
     * closeGinga does not ask Ginga to stop an app that already ended; it still hides the app
     * container and shows the video area again.
     */
    @Override
    public void applicationLoadFail(final String appId, final ErrorCode code) {
        Logger.d(TAG, "applicationLoadFail: (((" + code.name() + "     error: " + code.ordinal());
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    /**
     * Resume, pause and start successes are only logged.
     */
    @Override
    public void applicationResumed(String appId) {
        Logger.d(TAG, "applicationResumed");
    }

    @Override
    public void applicationResumeFail(String appId, ErrorCode code) {
        Logger.d(TAG, "applicationResumeFail");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    @Override
    public void applicationPaused(String appId) {
        Logger.d(TAG, "applicationPaused");
    }

    @Override
    public void applicationPauseFail(String appId, ErrorCode code) {
        Logger.d(TAG, "applicationPauseFail");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    @Override
    public void applicationStarted(String appId) {
        Logger.d(TAG, "applicationStarted");
    }

    @Override
    public void applicationStartFail(String appId, ErrorCode code) {
        Logger.d(TAG, "applicationStartFail: (((" + code.name() + "     error: " + code.ordinal());
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    @Override
    public void applicationStopped(String appId) {
        Logger.d(TAG, "applicationStopped");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    @Override
    public void applicationStopFail(String appId, ErrorCode code) {
        Logger.d(TAG, "applicationStopFail");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    @Override
    public void applicationAborted(String appId) {
        Logger.d(TAG, "applicationAborted");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    @Override
    public void applicationAbortFail(String appId, ErrorCode code) {
        Logger.d(TAG, "applicationAbortFail");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
        }
    }

    /**
     * With an SMS user restriction the result is reported as false; with the permission granted it
     * is reported as true. When the permission is missing only the request is made, and no result
     * is reported here.
     */
    @Override
    public void sendSMSRequest() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
                    if (userManager != null) {
                        if (userManager.hasUserRestriction(UserManager.DISALLOW_SMS)) {
                            Ginga.getInstance().smsRequestResult(activity, false);
                            return;
                        }
                    }
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.SEND_SMS) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.SEND_SMS},
                                ID_PERMISSION_SEND_SMS);
                    } else {
                        Ginga.getInstance().smsRequestResult(activity, true);
                    }
                }
            });
        }
    }

    @Override
    public void applicationClosed(String appId) {
        Logger.d(TAG, "applicationClosed");
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsGingaRunning = false;
                    closeGinga();
                }
            });
            // Also saves the brightness level, outside the UI-thread block.
            mBrightnessHelper.saveBrightnessLevel();
        }
    }

    @Override
    public void notifyDownloadPercentageChanged(final int percentage) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGingaDownloadPercentageTextView.setText(
                            getString(R.string.ginga_downloading_percentage,
                                    percentage
                            ));
                    mGingaDownloadProgressView.
                            setProgress(percentage);
                }
            });
        }
    }

    /**
     * While the DSMCC download runs, only its progress view is visible.
     */
    @Override
    public void notifyDSMCCDownloading() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGingaDSMCCContainer.setVisibility(View.VISIBLE);
                    mGingaInvitationIcon.setVisibility(View.INVISIBLE);
                    mGingaAppContainer.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Shows the invitation icon; tapping it starts the announced app through startGingaNCL with
     * that app's name, path, initial class and resolution.
     */
    @Override
    public void startGingaApp(final GingaApplication app) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGingaAppContainer.setVisibility(View.INVISIBLE);
                    mGingaDSMCCContainer.setVisibility(View.INVISIBLE);
                    mGingaInvitationIcon.setVisibility(View.VISIBLE);
                    mGingaInvitationIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startGingaNCL(app.getApplicationName(), app.getBasePath(), app.getInitialClass(), app.getResolution());
                        }
                    });
                }
            });
        }
    }

    @Override
    public void stopGingaApp(GingaApplication application) {
        this.closeGinga();
    }

    /**
     * Resets and hides every Ginga view and stops any running app.
     */
    @Override
    public void noGingaAvailable() {
        resetGinga();
        hideGinga();
        this.closeGinga();
    }

    /**
     * Runs on the UI thread and stops the app only while mIsGingaRunning is set, so it is safe to
     * call repeatedly; it always shows the video area again.
     */
    private void closeGinga() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsGingaRunning) {
                        mIsGingaRunning = false;
                        Ginga.getInstance().stopApplication(mCurrentAppId);
                    }
                    mGingaAppContainer.setVisibility(View.INVISIBLE);
                    mLayoutContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Ignored unless added and started. The flags are cleared before hideMessageContainer so it
     * hides the message; mShouldReleaseSurface is set again after a resolution switch. A pending
     * record-on-tune starts here, and its flag is cleared after startRecording.
     */
    @Override
    public void onVideoStarted(final int width, final int height) {
        if (isAdded() && mFragmentStarted) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDefaultWidth = width;
                    mDefaultHeight = height;
                    setScreenRatio();
                    hideLoading();
                    mIsLowSignal = false;
                    mIsChannelNotAvailable = false;
                    hideMessageContainer();
                    mIsVideoStarted = true;
                    mHasVideoPlayerOnce = true;
                    mShouldReleaseSurface = true;
                    showVideo();
                    showRecordButton();
                    if (mRecordOnTune) {
                        startRecording();
                        mRecordOnTune = false;
                    }
                    configHDBtn();
                    if (mFragmentListener != null) {
                        mFragmentListener.onChannelOk();
                    }
                }
            });
        }
    }

    /**
     * Clearing mIsVideoStarted first lets showLoading run and hides the record button unless a
     * recording is running.
     */
    @Override
    public void onVideoFrozen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsVideoStarted = false;
                    showLoading();
                    showRecordButton();
                }
            });
        }
    }

    /**
     * A timeout after video has played counts as low signal; before any video it counts as the
     * channel not being available.
     */
    @Override
    public void onVideoTimeout() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHasVideoPlayerOnce) {
                        onLowTVSignal();
                    } else {
                        onChannelNotAvailable();
                    }
                }
            });
        }
    }

    /**
     * Registers the same listeners as performFragmentStart and starts decoding if needed. When the
     * controller ended up on a different channel or service than mServiceEntry, the list is moved
     * to it; if the list cannot find it (-1), the UI stays as it was.
     */
    @Override
    public void onTuneSuccess() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "Tuning succeeded");
                    ChannelController.getInstance().registerCopyControlListener(PlayerFragment.this);
                    ChannelController.getInstance().registerParentalListener(PlayerFragment.this);
                    ChannelController.getInstance().setCaptionListener(PlayerFragment.this);
                    ChannelController.getInstance().registerGingaListener(PlayerFragment.this);
                    ChannelController.getInstance().setEPGListener(PlayerFragment.this);
                    ChannelController.getInstance().startIfNotDecoding(mSurfaceView);
                    ServiceEntry entry = ChannelController.getInstance().getCurrentServiceEntry();
                    if ((entry != null) && (mServiceEntry != null)
                            && (((mServiceEntry.getChannelNumber() != entry.getChannelNumber())
                            || (mServiceEntry.getServiceId() != entry.getServiceId())))) {
                        int pos = mChannelListHelper.goToChannelByService(entry);
                        if (pos != -1) {
                            mServiceEntry = entry;
                            setInterfaceInfo();
                            mFragmentListener.channelChangedOnPlayer(entry.getId());
                        }
                    }
                    configHDBtn();
                }
            });
        }
    }

    /**
     * mRecordOnTune is cleared before the isAdded check, so a pending recording is dropped even
     * when the fragment is detached. A USB conflict gets its own message, any other failure the
     * low signal one.
     */
    @Override
    public void onTuneFail() {
        Logger.d(TAG, "Tuning failed");
        mRecordOnTune = false;
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ModApi.get().hasUsbConflict()) {
                        displayUSBConflictView();
                    } else {
                        onLowTVSignal();
                    }
                }
            });
        }
    }

    @Override
    public void onTuneStopped() {
        Logger.d(TAG, "Tuner stopped");
        mRecordOnTune = false;
    }

    /**
     * Restarts the app through DTVPlayerApplication.startApp when the tuner reports no raw
     * permission.
     */
    @Override
    public void onTuneFailedNoRawPermission() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((DTVPlayerApplication)getActivity().getApplication()).startApp(activity, false);
        }
    }

    @Override
    public void onTuneExternalRevoked() {
    }

    /**
     * Resolution switch: mShouldReleaseSurface is cleared so replacing the surface does not pause
     * decoding; the new surface is started if decoding stopped, Ginga is checked again, and a
     * toast names the new mode and whether the switch was automatic.
     */
    @Override
    public void onChannelSwitch(final boolean automatic) {
        Activity activity = getActivity();
        if (mFragmentStarted && (activity != null)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (!mFragmentStarted || (context == null)) {
                        return;
                    }
                    Logger.i(TAG, "Resolution switch executed, automatic=" + automatic);
                    mIsChannelNotAvailable = false;
                    mIsLowSignal = false;
                    mIsVideoStarted = false;
                    mHasVideoPlayerOnce = false;
                    mShouldReleaseSurface = false;
                    setSignal(null);
                    setFadeOutTime();
                    showLoading();
                    resetGinga();
                    setupSurfaceView();
                    configHDBtn();

                    ChannelController.getInstance().startIfNotDecoding(mSurfaceView);
                    ChannelController.getInstance().checkForGinga();
                    int text;
                    if (ChannelController.getInstance().isCurrentOneSeg()) {
                        text = automatic ? R.string.auto_switch_toast : R.string.auto_switch_toast_manual;
                    } else {
                        text = R.string.switch_to_hd;
                    }
                    Toast.makeText(context.getApplicationContext(),
                            text,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The toast is chosen from the mode the controller is still in: still one-seg means switching
     * to HD failed.
     */
    @Override
    public void onChannelSwitchFailed() {
        Activity activity = getActivity();
        if (mFragmentStarted && (activity != null)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (!mFragmentStarted || (context == null)) {
                        return;
                    }
                    Logger.i(TAG, "Switch failed");
                    if (isAdded()) {
                        int text;
                        if (ChannelController.getInstance().isCurrentOneSeg()) {
                            text = R.string.switch_to_hd_failed;
                        } else {
                            text = R.string.switch_to_lowres_failed;
                        }
                        Toast.makeText(context.getApplicationContext(),
                                text,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * The button shows during a recording, or once video has started on an unblocked channel;
     * before video starts or while blocked it is hidden unless recording.
     */
    private void showRecordButton() {
        if (!mIsRecording && (!mIsVideoStarted || mIsChannelBlocked)) {
            mRecord.setVisibility(View.INVISIBLE);
        } else {
            mRecord.setVisibility(View.VISIBLE);
        }
    }

    private void hideRecordButton() {
        mRecord.setVisibility(View.INVISIBLE);
    }

    /**
     * Sizes the surface from the fragment view and the screen ratio preference. Picture-in-picture
     * or the 16:9 mode use 16/9; WIDE uses the view's own ratio except in landscape multi-window;
     * 4:3 uses 4/3; ZOOM uses 0; the default mode uses the video size.
     */
    private void setScreenRatio() {
        if ((mSurfaceView != null) && (getView() != null) && (getActivity() != null)) {
            FrameLayout.LayoutParams layoutParams;
            float width = getView().getWidth();
            float height = getView().getHeight();
            float ratio;

            int mode = DTVPreference.getScreenRatio(getActivity());

            boolean fullscreen = ScreenUtil.isInPictureInPicture(getActivity()) ||
                    (mode == DTVPreference.ScreenRatio.RATIO_16_BY_9.ordinal());

            if (fullscreen) {
                ratio = 16.0f / 9.0f;
            } else if (DTVPreference.ScreenRatio.WIDE.ordinal() == mode) {
                if (ScreenUtil.isMultiWindow(getActivity()) &&
                        (getResources().getConfiguration().orientation ==
                                Configuration.ORIENTATION_LANDSCAPE)) {
                    ratio = 16.0f / 9.0f;
                } else {
                    ratio = width / height;
                }
            } else if (DTVPreference.ScreenRatio.RATIO_4_BY_3.ordinal() == mode) {
                ratio = 4.0f / 3.0f;
            } else if (DTVPreference.ScreenRatio.ZOOM.ordinal() == mode) {
                ratio = 0;
            } else {
                ratio = (mDefaultHeight != 0) ? ((float) mDefaultWidth / (float) mDefaultHeight) : 16.0f / 9.0f;
            }

            int newWidth;
            int newHeight;

            // ratio below 1 (zoom, or a taller-than-wide video): a 2000x1000 view (aspect 2) gets
            // height 1000*18/16 = 1125 and width 2000; a 2400x1000 view gets width 2400 and height
            // 1350.
            if (ratio < 1) { // Zoom or portrait video
                if ((width / height) <= 2) {
                    newHeight = (int) (height * 18.0f / 16.0f);
                    newWidth = (int) (newHeight * 16.0f / 9.0f);
                } else {
                    newWidth = (int) width;
                    newHeight = (int) (width / 16.0f * 9.0f);
                }
            } else {
                if (width > height) {
                    newWidth = (int) (height * ratio);
                    newHeight = (int) height;
                } else {
                    newWidth = (int) width;
                    newHeight = (int) (width / ratio);
                }
            }

            layoutParams = new FrameLayout.LayoutParams(newWidth, newHeight);
            mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Keeps a shallow copy of the controller's list, or an empty list when it has none, so an
     * update is distinct from the null set on channel changes; the host is told either way.
     */
    @Override
    public void onEPGEventUpdate() {
        ArrayList<EPGData> dataList = ChannelController.getInstance().getEPGEvents();
        if (dataList != null) {
            mEPGData = new ArrayList<>(dataList);
        } else {
            mEPGData = new ArrayList<>();
        }
        mFragmentListener.onEPGUpdated();
    }

    /**
     * Long.MAX_VALUE as the duration makes the timer tick every 5000 ms for as long as it runs;
     * performFragmentStop cancels it.
     */
    private void createSignalUpdateTimer() {
        mTimer = new CountDownTimer(Long.MAX_VALUE, 5000) {
            @Override
            public void onTick(long l) {
                setSignal(TunerController.getInstance().getSignal());
            }

            @Override
            public void onFinish() {
            }
        };
        mTimer.start();
    }

    /**
     * Retunes the current channel with the chosen audio component tag after clearing the message
     * state.
     */
    private void changeAudio(int audioComponentTag) {
        hideVideo();
        mIsChannelNotAvailable = false;
        mIsLowSignal = false;
        hideMessageContainer();
        if (mChannelListHelper.getCurrentServiceEntry() != null) {
            this.playChannel(mChannelListHelper.getCurrentServiceEntry(), audioComponentTag,
                    CheckinChannelChange.SELF_TUNE);
        } else {
            Logger.e(TAG, "Channel not available while user change audio language preference");
        }
    }

    /**
     * Restarts the activity while keeping playback alive. Clearing both flags before
     * performFragmentStop makes that stop skip pausing and closing, after decoding is paused here;
     * the activity's own intent is then relaunched with flags that clear the task.
     */
    void onThemeChanged() {
        Logger.i(TAG, "Digital TV theme changed");
        Activity activity = this.getActivity();
        if (activity != null) {
            mShouldReleaseSurface = false;
            mShouldStopTuner = false;
            ChannelController.getInstance().pauseVideoDecoding(mSurfaceView);
            activity.finishAndRemoveTask();
            performFragmentStop();

            Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * A sleep option of 0 cancels the timer; any other value starts it.
     */
    private void prepareAlarm() {
        if (DTVPreference.getSleepTimerOption(getContext()) == 0) {
            SleepController.getInstance().cancelSleepTimer(getContext());
        } else {
            SleepController.getInstance().startSleepTimer(getContext());
        }
    }

    private void hideSleepCountdown() {
        if (mSleepCountdownContainer != null) {
            mSleepCountdownContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the countdown only while added, with the remaining seconds from the sleep broadcast.
     */
    private void updateCountdownTimer(int seconds) {
        if (isAdded() && (mSleepCountdownContainer != null) && (mSleepCountdown != null)) {
            mSleepCountdownContainer.setVisibility(View.VISIBLE);
            mSleepCountdown.setText(getResources().getString(R.string.sleeptimer_countdown, seconds));
        }
    }

    /**
     * The flag is set first so any later hideMessageContainer keeps showing the parental message;
     * the streams are blocked and the message is shown.
     */
    @Override
    public void notifyChannelBlocked() {
        mIsChannelBlocked = true;
        if (mFragmentListener != null) {
            mFragmentListener.onChannelBlocked();
        }
        blockService();
        onAgeRestriction();
    }

    /**
     * Clears the flag before hideMessageContainer so it can hide the parental message; unblocks
     * the streams, shows loading until video returns and closes any password dialog.
     */
    @Override
    public void notifyChannelUnblocked() {
        mIsChannelBlocked = false;
        if (mFragmentListener != null) {
            mFragmentListener.onChannelUnblocked();
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                    showRecordButton();
                }
            });
        }
        ChannelController.getInstance().unblockStreamsContent();
        if (mParentalPasswordDialog != null) {
            mParentalPasswordDialog.dismiss();
            mParentalPasswordDialog = null;
        }
        hideMessageContainer();
    }

    private void blockService() {
        ChannelController.getInstance().blockStreams();
    }

    /**
     * ONLY_IN_SD or COPY_FORBIDDEN during a recording shows a toast and calls recordChannel, which
     * stops the recording because mIsRecording is true; NO_RESTRICTION is only logged and other
     * states are ignored.
     */
    @Override
    public void notifyCopyControlState(CopyControlController.CopyControlState copyControlState) {
        if (copyControlState == CopyControlController.CopyControlState.NO_RESTRICTION) {
            Logger.d(TAG, "Copy Restriction: NO_RESTRICTION");
        } else if ((copyControlState == CopyControlController.CopyControlState.ONLY_IN_SD)
                || copyControlState == CopyControlController.CopyControlState.COPY_FORBIDDEN) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "Copy Restriction: COPY_FORBIDDEN");
                        Context context = getContext();
                        if (mIsRecording && (context != null)) {
                            Toast.makeText(context.getApplicationContext(),
                                    R.string.recording_not_allowed,
                                    Toast.LENGTH_SHORT).show();
                            recordChannel();
                        }
                    }
                });
            }
        }
    }

    /**
     * With video running recording starts at once; otherwise it waits for onVideoStarted through
     * mRecordOnTune.
     */
    void permissionGranted() {
        if (mIsVideoStarted) {
            startRecording();
        } else {
            mRecordOnTune = true;
        }
    }

    void permissionDenied() {
        mRecord.setState(0, RecordingButton.ButtonState.STATE_STOPPED, true);
    }

    /**
     * Clears old text and shows the caption view only when the caption preference is on and video
     * has started.
     */
    private void showCaptionText() {
        if (mCaptionTextView != null) {
            mCaptionTextView.setText("");
            if (DTVPreference.getCaption(getActivity()) && mIsVideoStarted) {
                mCaptionTextView.setVisibility(View.VISIBLE);
            } else {
                mCaptionTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void hideCaptionText() {
        if (mCaptionTextView != null) {
            mCaptionTextView.setText("");
            mCaptionTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A transparent background lets the video show through; hideVideo sets it black again to cover
     * it.
     */
    private void showVideo() {
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            showCaptionText();
        }
    }

    private void hideVideo() {
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.BLACK);
            hideCaptionText();
        }
    }

    /**
     * Reapplies everything that depends on resources or insets after the activity is created or
     * the host asks for a reload: sizes, the left menu members, icon visibility, margins and the
     * message layout.
     */
    void reloadViews() {
        boolean fullScreenFlag;
        boolean showChannelListIcon;
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        setUpSpinner();

        if (mCaptionTextView != null) {
            mCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.caption_text_size));
            mCaptionTextView.setPadding(
                    (int) getResources().getDimension(R.dimen.caption_padding_left), 0, 0,
                    (int) getResources().getDimension(R.dimen.caption_padding_bottom));
        }

        showChannelListIcon = getResources().getBoolean(R.bool.show_channel_list_icon);

        // The Group sets the visibility of the views it references, so leaving tv_ch out of the
        // list lets the flipper stay GONE on its own.
        if ((mLeftMenu != null) && (mFavFlipper != null)) {
            int[] elements;
            if (showChannelListIcon) {
                elements = new int[]{R.id.channel_up, R.id.channel_down, R.id.tv_ch};
            } else {
                elements = new int[]{R.id.channel_up, R.id.channel_down};
                mFavFlipper.setVisibility(View.GONE);
            }
            mLeftMenu.setReferencedIds(elements);
        }

        boolean showEpgIcon = getResources().getBoolean(R.bool.show_epg_icon);

        if (mInfo != null) {
            mInfo.setVisibility(showEpgIcon ? View.VISIBLE : View.GONE);
        }

        setUpFavoriteBtn();
        setFavIcon();
        updateFavoritesNavigation();
        setUpFullScreenBtn();

        setUpRecIndicator();

        setUpLoadingText();

        if (mBottomMenuBackground != null) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mBottomMenuBackground.getLayoutParams();
            params.setMargins(mLeftNavigationBarWidth, 0, mRightNavigationBarWidth, 0);
            mBottomMenuBackground.setLayoutParams(params);
        }

        if (this.isDiscoveryRunning()) {
            mFragmentListener.showSystemUI();
            this.showController();
            this.resetFadeOutTime();
            this.setDiscoveryViewListener();
        }

        fullScreenFlag = ScreenUtil.isInPictureInPicture(activity);

        if (mMessageHelper != null) {
            mMessageHelper.refreshMessage(activity, fullScreenFlag);
        }

        int margin = (int) getResources().getDimension(R.dimen.player_menu_icon_spacing);
        if (mAudioBtnContainer != null) {
            RelativeLayout.LayoutParams audioIconParams = ((RelativeLayout.LayoutParams) mAudioBtnContainer.getLayoutParams());
            audioIconParams.setMarginEnd(margin);
            mAudioBtnContainer.setLayoutParams(audioIconParams);
        }

        int dummyMargin = (int) getResources().getDimension(R.dimen.player_full_screen_icon_spacing);
        if (mDummyViewFS != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDummyViewFS.getLayoutParams();
            layoutParams.width = dummyMargin;
            mDummyViewFS.setLayoutParams(layoutParams);
        }

        // In picture-in-picture any Ginga app and the discovery tooltip are closed.
        if (fullScreenFlag) {
            this.closeGinga();
            if (mGestureDiscoveryHelper != null) {
                mGestureDiscoveryHelper.closeTooltipWindow();
            }
        }
        this.mGestureInfoControl.stopUiControl();
    }

    /**
     * In picture-in-picture the loading text shows the channel name; otherwise the generic loading
     * message.
     */
    private void setUpLoadingText() {
        if ((mLoadingText != null) && (this.isAdded())) {
            mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.loading_text_size));
            if (ScreenUtil.isInPictureInPicture(getActivity())) {
                if (mServiceEntry != null) {
                    mLoadingText.setText(mServiceEntry.getDisplayName());
                }
            } else {
                mLoadingText.setText(R.string.loading_message);
            }
        }
    }

    /**
     * The top margin is the status bar height plus the dimension resource, so the indicator sits
     * below the status bar.
     */
    private void setUpRecIndicator() {
        if (mRecIndicator != null && mRecIndicatorText != null && mRecIndicatorIcon != null) {
            int marginTop = mStatusBarHeight;
            int marginEnd;
            marginTop +=
                    (int) getResources().getDimension(R.dimen.rec_indicator_margin_top);
            marginEnd =
                    (int) getResources().getDimension(R.dimen.rec_indicator_margin_end);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mRecIndicator.getLayoutParams();
            layoutParams.setMargins(0, marginTop, 0, 0);
            layoutParams.setMarginEnd(marginEnd);
            mRecIndicator.setLayoutParams(layoutParams);

            mRecIndicatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.rec_indicator_text_size));

            LinearLayout.LayoutParams ivLayoutParams =
                    (LinearLayout.LayoutParams) mRecIndicatorIcon.getLayoutParams();
            ivLayoutParams.height =
                    (int) getResources().getDimension(R.dimen.rec_indicator_icon_size);

            ivLayoutParams.width =
                    (int) getResources().getDimension(R.dimen.rec_indicator_icon_size);

            mRecIndicatorIcon.setLayoutParams(ivLayoutParams);
        }
    }

    /**
     * Stores the insets for later reloads and applies them at once to the bottom background, the
     * top menu, the left menu guideline and the REC indicator.
     */
    void updateNavigationBarPadding(int left, int right, int statusBarHeight) {
        mLeftNavigationBarWidth = left;
        mRightNavigationBarWidth = right;
        mStatusBarHeight = statusBarHeight;

        if (mBottomMenuBackground != null) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mBottomMenuBackground.getLayoutParams();
            params.setMargins(left, 0, right, 0);
            mBottomMenuBackground.setLayoutParams(params);
        }
        if (mTopMenu != null) {
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) mTopMenu.getLayoutParams();
            params.setMargins(left, statusBarHeight, right, 0);
            mTopMenu.setLayoutParams(params);
        }
        if (mLeftMenuGuideline != null) {
            mLeftMenuGuideline.setGuidelineBegin(left);
            mLeftMenuGuideline.setGuidelineEnd(ConstraintLayout.LayoutParams.UNSET);
        }
        setUpRecIndicator();
    }

    /**
     * state is the state the button has just moved to. STOPPED stops the recording, clears the
     * schedule id and may fade the favorite icon back in; PAUSED pauses; any other state resumes a
     * paused recording or starts a new one.
     */
    @Override
    public void onRecordButtonStateChanged(RecordingButton button, RecordingButton.ButtonState state) {
        final Activity activity = this.getActivity();
        if (this.isDetached() || (activity == null)) {
            return;
        }

        setFadeOutTime();

        if (state == RecordingButton.ButtonState.STATE_STOPPED) {
            ChannelController.getInstance().stopRecording();
            mIsRecording = false;
            ((DTVPlayerApplication) activity.getApplication()).setCurrentScheduleId(-1);
            if (getResources().getBoolean(R.bool.show_fav_icon)) {
                favBtnFadeIn();
            }
            stopRecBlinkingAnimation();
            configLeftMenuVisibility();
        } else if (state == RecordingButton.ButtonState.STATE_PAUSED) {
            ChannelController.getInstance().pauseRecording();
            startRecBlinkingAnimation();
        } else {
            if (ChannelController.getInstance().isPaused()) {
                ChannelController.getInstance().resumeRecording();
            } else {
                startRecording();
            }
            startRecBlinkingAnimation();
        }
    }

    private void stopRecBlinkingAnimation() {
        mRecIndicator.setVisibility(View.GONE);
        mRecIndicator.setAnimation(null);
    }

    /**
     * Only runs with the controls hidden; the paused icon and text are chosen when the controller
     * reports a pause, and clearAnimation first keeps only one blink running.
     */
    private void startRecBlinkingAnimation() {
        if (!mIsSystemUIDisplayed && isAdded()) {
            int imageRes = R.drawable.ic_rec_indicator;
            int stringRes = R.string.recording_rec_indicator_text;
            if (ChannelController.getInstance().isPaused()) {
                imageRes = R.drawable.ic_rec_indicator_paused;
                stringRes = R.string.recording_paused_indicator_text;
            }

            if (mRecIndicatorIcon != null) {
                mRecIndicatorIcon.setImageResource(imageRes);
            }

            if (mRecIndicatorText != null) {
                mRecIndicatorText.setText(stringRes);
            }

            mRecIndicator.clearAnimation();
            mRecIndicator.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rec_animation);
            mRecIndicator.startAnimation(animation);
        }
    }

    void onOrientationLockChanged() {
        this.setUpFullScreenBtn();
    }

    /**
     * Hidden in multi-window. Landscape shows the exit icon and puts the gesture detector in full
     * screen mode; portrait shows the expand icon and pops any gesture discovery, which
     * showDiscoveryFabIfNeeded only offers in landscape.
     */
    private void setUpFullScreenBtn() {
        if (mFullScreenBtn != null) {
            boolean visible = !ScreenUtil.isMultiWindow(getActivity());
            mFullScreenBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
            mDummyViewFS.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mFullScreenBtn.setImageResource(R.drawable.ic_fullscreen_exit);
                mFullScreenBtn.setContentDescription(getString(R.string.talkback_collapse));
                mGestureDetector.setFullScreen(true);
            } else {
                mFullScreenBtn.setImageResource(R.drawable.ic_fullscreen);
                mFullScreenBtn.setContentDescription(getString(R.string.talkback_expand));
                mGestureDetector.setFullScreen(false);
                this.popGestureDiscoveryFragment();
            }
        }
    }

    /**
     * During a recording the icon stays VISIBLE but fully transparent and disabled; favBtnFadeIn
     * restores the alpha when recording stops.
     */
    private void setUpFavoriteBtn() {
        mFavorite.clearAnimation();
        if (getResources().getBoolean(R.bool.show_fav_icon)) {
            mFavorite.setVisibility(View.VISIBLE);
            if (ChannelController.getInstance().isRecording()) {
                mFavorite.setImageAlpha(0);
                mFavorite.setEnabled(false);
            } else {
                mFavorite.setImageAlpha(0xFF);
                mFavorite.setEnabled(true);
            }
        } else {
            mFavorite.setVisibility(View.GONE);
        }
    }

    /**
     * Fill-after keeps the final alpha once the animation ends; the button is enabled only after
     * the fade-in ends, while favBtnFadeOut disables it at once.
     */
    private void favBtnFadeIn() {
        final Animation animation;
        animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        animation.setDuration(FAV_ANIM_DURATION);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFavorite.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mFavorite.setImageAlpha(0xFF);
        mFavorite.startAnimation(animation);
    }

    private void favBtnFadeOut() {
        final Animation animation;
        animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        animation.setDuration(FAV_ANIM_DURATION);
        animation.setFillBefore(true);
        animation.setFillAfter(true);
        mFavorite.setEnabled(false);
        mFavorite.startAnimation(animation);
    }

    boolean isChannelSwitchAllowed() {
        return !mIsRecording && !mRecordOnTune && !mChannelListHelper.isListEmpty();
    }

    @Override
    public void onAudioLanguageChanged(int tag) {
        changeAudio(tag);
    }

    /**
     * mShouldReleaseSurface is cleared after the stop, so this stop pauses decoding as usual but a
     * later surfaceDestroyed leaves decoding running until performFragmentStart sets the flag
     * again.
     */
    void forceFragmentStop() {
        this.performFragmentStop();
        mShouldReleaseSurface = false;
    }

    /**
     * Called during field initialisation, before onCreate registers the receiver.
     */
    private BroadcastReceiver getPowerOffReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finishActivity();
            }
        };
    }

    private void registerPowerOffReceiver() {
        IntentFilter intentFilter = new IntentFilter("power_off");
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(mPowerOffReceiver, intentFilter);
    }

    private void unregisterPowerOffReceiver() {
        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(mPowerOffReceiver);
    }

    /**
     * With the controls up, talkback turning on cancels the auto-hide and turning off arms it
     * again; the input path on the video area is then rebuilt.
     */
    @Override
    public void onTalkbackChanged(boolean active) {
        if (mIsSystemUIDisplayed) {
            if (active) {
                this.resetFadeOutTime();
            } else {
                this.setFadeOutTime();
            }
        }
        this.configLayoutContainer();
    }

    /**
     * Shows the flipper child for the current browse mode with animations removed, so the change
     * is not animated, then restores the scale animations for user taps.
     */
    private void updateFavoritesNavigation() {
        Context context = this.getContext();

        if ((context == null) || (mFavFlipper == null)
                || (mFavChBtn == null) || (mAllChBtn == null)) {
            return;
        }

        ImageView targetView;
        if (mChannelListHelper.getBrowseByFavorites()) {
            targetView = mFavChBtn;
        } else {
            targetView = mAllChBtn;
        }
        // Forcefully set the display child WITHOUT animation
        mFavFlipper.setInAnimation(null);
        mFavFlipper.setOutAnimation(null);
        mFavFlipper.setDisplayedChild(mFavFlipper.indexOfChild(targetView));
        // Set animations again
        mFavFlipper.setInAnimation(context, R.anim.scale_in);
        mFavFlipper.setOutAnimation(context, R.anim.scale_out);
    }

    /**
     * NONE is ignored here; dismissDiscoveryFunction is the way back to no discovery. Otherwise
     * the controls are shown without a fade timer and the highlighted view's bounds are tracked.
     */
    void setDiscoveryRunning(PlayerFragment.DiscoveryType type) {
        if (type != DiscoveryType.DISCOVERY_TYPE_NONE) {
            mDiscoveryType = type;
            this.setDiscoveryViewListener();
            mFragmentListener.showSystemUI();
            this.showController();
            this.resetFadeOutTime();
        }
    }

    boolean isDiscoveryRunning() {
        return (mDiscoveryType != DiscoveryType.DISCOVERY_TYPE_NONE);
    }

    /**
     * Attaches at most one layout listener, and only when a host and a discovery view exist; every
     * layout pass reports the view's bounds to the host again.
     */
    private void setDiscoveryViewListener() {
        final View discoveryView = this.getDiscoveryView();

        if ((this.mFragmentListener != null) && (this.mOnGlobalLayoutListener == null)
                && (discoveryView != null)) {
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    notifyDiscoveryListener(discoveryView);
                }
            };
            ViewTreeObserver vto = discoveryView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    private View getDiscoveryView() {
        View discoveryView = null;

        switch (mDiscoveryType) {
            case DISCOVERY_TYPE_NONE:
                break;
            case DISCOVERY_TYPE_FAVORITES:
                if (mChannelListHelper.getBrowseByFavorites()) {
                    discoveryView = mFavChBtn;
                } else {
                    discoveryView = mAllChBtn;
                }
                break;
            case DISCOVERY_TYPE_SCAN:
                discoveryView = mMenu;
                break;
        }
        return discoveryView;
    }

    /**
     * Detaches the layout listener from the current discovery view, returns to NONE and arms the
     * fade timer so the controls can hide again.
     */
    void dismissDiscoveryFunction() {
        // Release listener---if applicable
        if (mOnGlobalLayoutListener != null) {
            View discoveryView = this.getDiscoveryView();
            if (discoveryView != null) {
                discoveryView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                mOnGlobalLayoutListener = null;
            }
        }
        mDiscoveryType = DiscoveryType.DISCOVERY_TYPE_NONE;
        this.setFadeOutTime();
    }

    /**
     * Reports the view's content area in window coordinates: a view at (100, 200) with 8 px
     * padding on each side and size 64x64 gives x 108, y 208 and size 48x48.
     */
    private void notifyDiscoveryListener(View view) {
        if (mFragmentListener != null) {
            final int[] locationInWindow = new int[2];
            view.getLocationInWindow(locationInWindow);
            final int x = locationInWindow[0] + view.getPaddingLeft();
            final int y = locationInWindow[1] + view.getPaddingTop();
            final int sizeX =
                    view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            final int sizeY =
                    view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();

            mFragmentListener.onViewUpdated(x, y, sizeX, sizeY);
        }
    }

    @Override
    public void showOrHideGestureContainer(int visibility) {
        if (mGestureContainer != null) {
            mGestureContainer.setVisibility(visibility);
        }
    }

    /**
     * A finished discovery records that it was seen and writes -1 to the phase 2 preference; "not
     * now" sets mDiscoveryNotNow and bumps the not-now count. The discovery fragment is popped in
     * both cases.
     */
    @Override
    public void onDiscoveryFinished(boolean notNow) {
        Context context = this.getContext();
        if (context != null) {
            if (!notNow) {
                DTVPreference.setSawGestureDiscovery(context);
                DTVPreference.setShowGesturePhase2Discovery(context, -1);
            } else {
                mDiscoveryNotNow = true;
                DTVPreference.setGestureDiscoveryNotNowCount(context);
            }
        }
        popGestureDiscoveryFragment();
    }

    private boolean isInLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onAudioSelectionChanged() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            this.showDiscoveryFabIfNeeded(activity);
        }
    }

    /**
     * The FAB shows only with the controls up, in landscape, outside multi-window and
     * picture-in-picture, with audio unmuted, talkback off, no "not now" and no discovery already
     * showing. The decision is taken now but applied on the main looper, after checking again that
     * the fragment is still added and started.
     */
    private void showDiscoveryFabIfNeeded(Activity activity) {
        boolean show = mIsSystemUIDisplayed
                && !ScreenUtil.isMultiWindow(activity)
                && this.isInLandscape()
                && !ScreenUtil.isInPictureInPicture(activity)
                && !mDiscoveryNotNow
                && !this.isShowingGestureDiscovery()
                && !ChannelController.getInstance().isMuted()
                && !mTalkbackWatcher.getTalkbackEnabled();
        if (this.isAdded()
                && (mGestureDiscoveryHelper != null)
                && mFragmentStarted) {
            final boolean finalShow = show;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()
                            && mFragmentStarted) {
                        mGestureDiscoveryHelper
                                .showOrHideDiscoveryFab(mDiscoveryFab, getChildFragmentManager(), finalShow);
                    }
                }
            });
        }
    }

    /**
     * True only while added and started and the helper finds discovery in the child fragment
     * manager.
     */
    private boolean isShowingGestureDiscovery() {
        return this.isAdded()
                && (mGestureDiscoveryHelper != null)
                && mFragmentStarted
                && (mGestureDiscoveryHelper.showingDiscovery(getChildFragmentManager()));
    }

    private void hideDiscoveryFab() {
        if (this.isAdded()
                && (mGestureDiscoveryHelper != null)
                && mFragmentStarted) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()
                            && mFragmentStarted) {
                        mGestureDiscoveryHelper
                                .showOrHideDiscoveryFab(mDiscoveryFab, getChildFragmentManager(), false);
                    }
                }
            });
        }
    }

    /**
     * Always closes the tooltip; returns true only when a discovery fragment was showing and was
     * popped, which lets onBackPressed consume the back press.
     */
    boolean popGestureDiscoveryFragment() {
        if (mGestureDiscoveryHelper != null) {
            mGestureDiscoveryHelper.closeTooltipWindow();
        }
        if (this.isShowingGestureDiscovery()
                && mFragmentStarted) {
            getChildFragmentManager().popBackStack();
            this.showOrHideGestureContainer(View.INVISIBLE);
            return true;
        }
        return false;
    }
}
