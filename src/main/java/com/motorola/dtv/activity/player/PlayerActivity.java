/*
 * Hosts the TV player screen, which has a player slot (tag "player") holding either a
 * PlayerFragment or a StreamingAppPreviewFragment, a tab content slot (tag "current_tab") for the
 * channel list or streaming apps, a discovery overlay slot, and a settings container that stacks
 * settings, about and open-source screens. Nearly every callback looks up a fragment by tag and
 * forwards the call only if it has the expected type, so a call for a missing or different
 * fragment is quietly skipped. Orientation, multi-window and picture-in-picture changes funnel
 * into handleConfigurationChanged, which posts a relayout of player size, container rules, system
 * bars and channel-list visibility. Picture-in-picture progress is held in mPipState plus a
 * PipManager created on entry and dropped on exit, while mBlockPip stops a PiP entry when this
 * activity itself opens another screen.
 */
package com.motorola.dtv.activity.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.motorola.dtv.R;
import com.motorola.dtv.activity.filelist.FileListActivity;
import com.motorola.dtv.activity.main.PermissionBaseActivity;
import com.motorola.dtv.activity.main.PermissionHelper;
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetFragment;
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetResponse;
import com.motorola.dtv.activity.player.channellist.ChannelListFragment;
import com.motorola.dtv.activity.player.customsettings.AboutFragment;
import com.motorola.dtv.activity.player.customsettings.OpenSourceFragment;
import com.motorola.dtv.activity.player.customsettings.SettingsFragment;
import com.motorola.dtv.activity.player.pip.PipManager;
import com.motorola.dtv.activity.player.pip.PipManagerCallback;
import com.motorola.dtv.activity.presetlist.PresetListActivity;
import com.motorola.dtv.activity.scan.ScanActivity;
import com.motorola.dtv.activity.scan.ScanSaveDialog;
import com.motorola.dtv.activity.scheduling.SchedulingActivity;
import com.motorola.dtv.activity.stream.StreamingAppFragment;
import com.motorola.dtv.activity.stream.StreamingAppPreviewFragment;
import com.motorola.dtv.activity.stream.adapter.StreamingAppAdapter;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.checkin.model.CheckinMuteChange;
import com.motorola.dtv.discovery.DiscoveryFragment;
import com.motorola.dtv.discovery.FavoritesDiscoveryFragment;
import com.motorola.dtv.discovery.OnDiscoveryListener;
import com.motorola.dtv.discovery.ScanDiscoveryFragment;
import com.motorola.dtv.discovery.StreamDiscoveryFragment;
import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.stream.StreamSupportHelper;
import com.motorola.dtv.stream.StreamingApp;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.ScreenUtil;
import com.motorola.dtv.util.ThemeUtils;

/**
 * Acts as the hub between its fragments: listener callbacks from the player, channel list, bottom
 * sheet, PiP manager, stream adapter and discovery overlays all arrive here and are routed to
 * whichever fragment currently fills the matching tagged slot.
 */
public class PlayerActivity extends PermissionBaseActivity implements OnFragmentChangeListener,
    BottomSheetFragment.BottomSheetFragmentResponse, ChannelListFragment.ChannelListener,
    PipManagerCallback, StreamingAppAdapter.DisplayStreamAppDelegate,
    OnDiscoveryListener {

  /**
   * Boolean intent extra; when onNewIntent sees it true, the activity finishes through the player
   * fragment instead of keeping the new intent.
   */
  public static final String EXIT = "EXIT";

  /**
   * Tags are the only way fragments are found again after recreation or replacement; the "player"
   * slot is reused by both the player and the stream preview, which is why every lookup checks the
   * type with instanceof.
   */
  private static final String TAG_CURRENT_TAB = "current_tab";
  private static final String TAG_PLAYER = "player";
  private static final String TAG_DISCOVERY = "feature discovery";

  /**
   * Tab indexes shared by both tab layouts; the streams position only exists when streaming is
   * supported, otherwise position 0 holds a home tab that behaves like the broadcast tab.
   */
  private static final int TAB_POSITION_BROADCAST_CHANNELS = 0;
  private static final int TAB_POSITION_FAVORITES = 1;
  private static final int TAB_POSITION_STREAMS = 2;

  /**
   * True between onStart and onStop; configuration and multi-window callbacks that arrive outside
   * this window are not applied, and onStart catches up by comparing orientations.
   */
  private boolean mIsActivityReady = false;

  // PiP
  private enum PipState {
    /**
     * Transitions seen in this class: NO_PIP to ENTERING_PIP when PiP mode turns on, ENTERING_PIP
     * to PIP once a landscape configuration is handled, any state to LEAVING_PIP when PiP ends,
     * and LEAVING_PIP back to NO_PIP after a delayed check; onCreate jumps straight to PIP when
     * recreated inside PiP.
     */
    NO_PIP,
    ENTERING_PIP,
    PIP,
    LEAVING_PIP;
  }
  private PipState mPipState = PipState.NO_PIP;
  private PipManager mPipManager;
  /**
   * Set just before this activity launches another screen so the following onUserLeaveHint does
   * not enter PiP; onStart and onUserLeaveHint clear it, so each block covers a single departure.
   */
  private boolean mBlockPip;

  /**
   * Cached system inset sizes in pixels; -1 means no inset pass has reported yet, and the mLast*
   * copies hold the values last applied to the app bar so margins are rewritten only when
   * something changes.
   */
  private int mStatusBarHeight = -1;
  private int mRightNavigationBarWidth = -1;
  private int mLastRightNavigationBarWidth = -1;
  private int mLeftNavigationBarWidth = -1;
  private int mLastLeftNavigationBarWidth = -1;
  private int mLastStatusBarHeight = -1;

  /**
   * A non-null field means that screen is currently added; open source sits above about, which
   * sits above settings, and back and close operations unwind them in that order.
   */
  private SettingsFragment mSettingsFragment;
  private AboutFragment mAboutFragment;
  private OpenSourceFragment mOpenSourceFragment;

  /**
   * Orientation the layout was last built for; it is changed only in onCreate and in the posted
   * relayout, so it can briefly lag the resources configuration.
   */
  private int mOrientation;
  private DisplayMetrics mDisplayMetrics;

  private View mContentContainer;
  /**
   * Mask view made visible just before entering PiP and hidden again after a relayout or when
   * pausing outside PiP.
   */
  private View mPipMask;

  /**
   * Activity waiting for a storage permission outcome; set by checkPermissionForActivity and
   * cleared once opened or dropped.
   */
  private Class<?> mActivityClassToOpen;

  private TabLayout mTabLayout;
  private TabLayout.OnTabSelectedListener mOnTabSelectedListener;
  private BroadcastReceiver mModUSBConflictReceiver;

  /**
   * Shared singleton whose browse-by-favorites flag decides which tab is reselected and which icon
   * the favorites discovery overlay uses.
   */
  private ChannelListHelper mHelper = ChannelListHelper.INSTANCE;
  /**
   * Created with the activity on the main thread, so every runnable posted here runs on the UI
   * thread after the current callback returns.
   */
  private Handler mHandler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The screen stays on for as long as this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Orientation must be known before the bar and layout helpers below run, since each of them
    // branches on mOrientation.
    mOrientation = getResources().getConfiguration().orientation;

    // Window flags are applied before setContentView so the first layout already uses the intended
    // bar behaviour.
    configureNavigationBar();
    configureStatusBar();

    setContentView(R.layout.activity_player);

    mTabLayout = findViewById(R.id.tab_layout);
    mContentContainer = findViewById(R.id.content_container);
    mPipMask = findViewById(R.id.pip_mask);

    configureToolbar();

    FragmentManager fm = getSupportFragmentManager();
    // After recreation the fragment manager restores these screens by tag; re-reading them keeps
    // isSettingsHidden and back handling in step with what is actually on screen.
    mSettingsFragment = (SettingsFragment) fm.findFragmentByTag(
        SettingsFragment.class.getSimpleName());
    mAboutFragment = (AboutFragment) fm.findFragmentByTag(AboutFragment.class.getSimpleName());
    mOpenSourceFragment = (OpenSourceFragment) fm.findFragmentByTag(
        OpenSourceFragment.class.getSimpleName());

    // Places the player fragment with an immediate commit, so later lookups by TAG_PLAYER in this
    // method already find it.
    showPlayerView();

    // Display metrics are cached here because setPlayerDimensions multiplies by their density.
    mDisplayMetrics = getResources().getDisplayMetrics();
    setPlayerDimensions(getResources().getConfiguration().screenWidthDp);

    // The tab listener is attached before the tabs are added, so the initial selection reaches it
    // and fills the tab content slot.
    setupTabLayout(mTabLayout);
    showStreamDiscoveryIfNeeded(mTabLayout);

    // Sets the container layout rules for the current orientation before the channel list is shown
    // or hidden.
    setFragmentsPosition();

    handleChannelList();

    // Handles in-process tuner conflict broadcasts; on "tuner_conflict_on" the player releases its
    // tuner and both player and list show a conflict view, and on "tuner_conflict_off" the player
    // hides its message and retunes, passing -1 as the channel argument with the SELF_TUNE source.
    mModUSBConflictReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored instead of reaching the switch.
        if (action == null) {
          return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
        // The list slot may hold the streaming apps fragment, in which case the instanceof checks
        // below skip the list update.
        Fragment channelListFg = fragmentManager.findFragmentByTag(TAG_CURRENT_TAB);

        switch (action) {
          case "tuner_conflict_on":
            if (playerFg instanceof PlayerFragment) {
              final PlayerFragment playerFragment = (PlayerFragment) playerFg;
              playerFragment.forceReleaseTuner();
              playerFragment.displayUSBConflictView();
            }
            if (channelListFg instanceof ChannelListFragment) {
              ((ChannelListFragment) channelListFg).displayUSBConflictView();
            }
            break;

          case "tuner_conflict_off":
            if (playerFg instanceof PlayerFragment) {
              final PlayerFragment playerFragment = (PlayerFragment) playerFg;
              playerFragment.hideMessageContainer();
              playerFragment.tuneChannel(-1, CheckinChannelChange.SELF_TUNE);
            }
            if (channelListFg instanceof ChannelListFragment) {
              ((ChannelListFragment) channelListFg).channelOk();
            }
            break;
        }
      }
    };

    // Registered with LocalBroadcastManager, so only broadcasts sent inside this app are received;
    // onDestroy unregisters it.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("tuner_conflict_on");
    intentFilter.addAction("tuner_conflict_off");
    LocalBroadcastManager.getInstance(getApplicationContext())
        .registerReceiver(mModUSBConflictReceiver, intentFilter);

    // When recreated while already in PiP there is no transition callback, so the PIP state and a
    // PipManager are set up here for the PiP actions to keep working.
    if (ScreenUtil.isInPictureInPicture(this)) {
      mPipState = PipState.PIP;
      mPipManager = new PipManager();
      mPipManager.registerCallback(this, this);
    }

    // Records gesture discovery preferences each time the activity is created.
    GestureDiscoveryHelper.setNewDTVUserForGestureDiscovery(getApplicationContext());
    DTVPreference.setGestureDiscoveryCount(getApplicationContext());
  }

  @Override
  protected void onStart() {
    super.onStart();

    // From here on, configuration callbacks are applied directly.
    mIsActivityReady = true;

    Configuration configuration = getResources().getConfiguration();

    // Changes delivered while stopped were skipped, so a rotation that happened in the background
    // is applied now.
    if (configuration.orientation != mOrientation) {
      handleConfigurationChanged(configuration);
    }

    // A restored settings screen needs its opaque status bar, visible system UI and toolbar title
    // reapplied.
    if (!isSettingsHidden()) {
      configureSettingsUI();
    }

    // set first service
    if (DTVPreference.getChannelId(this) == -1) {
      // resetChannel also selects the broadcast tab, so the list and player start from the first
      // service.
      resetChannel();
    }

    // Discovery overlays are tried on every start, limited by the orientation and preference
    // checks inside.
    showDiscoveryIfNeeded(configuration.orientation);

    // Returning from a screen this activity opened ends that screen's PiP block.
    mBlockPip = false;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Finishing through PlayerFragment lets it run its own finishActivity; when the slot holds the
    // stream preview or nothing, the activity simply finishes.
    if (intent.getBooleanExtra(EXIT, false)) {
      Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);

      if (playerFg instanceof PlayerFragment) {
        ((PlayerFragment) playerFg).finishActivity();
      } else {
        finish();
      }
    } else {
      // Keeps getIntent pointing at the newest intent for later reads.
      setIntent(intent);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // In PiP the mask stays up, because onPause also arrives when the window shrinks into PiP.
    if (!ScreenUtil.isInPictureInPicture(this)) {
      hidePipMask();
    }

    // Brightness is stored on every pause so it can be restored after PiP or after returning to
    // the player.
    saveBrightnessValue();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Configuration changes arriving while stopped are now skipped until onStart.
    mIsActivityReady = false;
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();

    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);

    // PiP is entered only on API 26 or later, with a PlayerFragment (not the stream preview) in
    // the player slot, no scan running and no pending block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && playerFg instanceof PlayerFragment
        && !((PlayerFragment) playerFg).isScanning()
        && !mBlockPip) {

      // A leftover manager is unregistered first so only one callback registration exists at a
      // time.
      if (mPipManager != null) {
        mPipManager.unregisterCallback(this);
      }
      mPipManager = new PipManager();
      mPipManager.registerCallback(this, this);

      // The mask covers the content during the shrink animation; handleConfigurationChanged or
      // onPause hides it later.
      mPipMask.setVisibility(View.VISIBLE);

      // PiP parameters come from the new manager, which also supplies the PiP action buttons
      // handled by onPreviousChannel, onNextChannel, onMute and onUnmute.
      enterPictureInPictureMode(mPipManager.getPipParams(this));

      // Settings, bottom sheets and dialogs are closed so the PiP window shows only the player.
      closeAnySettingsScreen();

      closeBottomSheet();
      closeDialogs();
    }

    // Cleared on every leave hint, whether or not PiP was entered, so a block applies to one
    // departure only.
    mBlockPip = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The tab listener is removed only if setupTabLayout created one.
    if (mOnTabSelectedListener != null) {
      mTabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);
    }

    // Nulling the receiver keeps a second destroy pass from unregistering it twice.
    if (mModUSBConflictReceiver != null) {
      LocalBroadcastManager.getInstance(getApplicationContext())
          .unregisterReceiver(mModUSBConflictReceiver);
      mModUSBConflictReceiver = null;
    }

    // Drops the PiP manager's callback so it no longer refers to this activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mPipManager != null) {
      mPipManager.unregisterCallback(this);
      mPipManager = null;
    }
  }

  @Override
  public void onBackPressed() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);

    // With nothing in the player slot, back is swallowed entirely and the activity is not closed.
    if (playerFg == null) {
      return;
    }

    // NOTE: check only player because back button can still be used in streaming app preview
    final boolean isPlayerFragment = playerFg instanceof PlayerFragment;
    // A running discovery overlay consumes back by dismissing itself before any settings screen or
    // the player sees it.
    if (isPlayerFragment && ((PlayerFragment) playerFg).isDiscoveryRunning()) {
      Fragment discoveryFg = fragmentManager.findFragmentByTag(TAG_DISCOVERY);

      if (discoveryFg instanceof DiscoveryFragment) {
        ((DiscoveryFragment) discoveryFg).dismiss(true);
        return;
      }
    }

    // Settings screens are unwound top-down; closing the last settings screen also returns the
    // window to immersive mode and hides the player controls.
    if (mOpenSourceFragment != null) {
      hideOpenSource();
    } else if (mAboutFragment != null) {
      hideAbout();
    } else if (mSettingsFragment != null) {
      hideSettings();
      hideSystemUI();
      hideController();
    } else if (isPlayerFragment) {
      ((PlayerFragment) playerFg).onBackPressed();
    } else if (playerFg instanceof StreamingAppPreviewFragment) {
      ((StreamingAppPreviewFragment) playerFg).onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow behaves exactly like the back key.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void hideSettings() {
    // Precondition: a settings fragment is showing; the callers in this class check
    // mSettingsFragment before calling.
    getSupportFragmentManager().beginTransaction()
        .remove(mSettingsFragment).commit();
    mSettingsFragment = null;

    // With no settings screen left, configureStatusBar switches back to the translucent bar and
    // the toolbar is hidden.
    configureStatusBar();
    hideToolbar();

    // The player and list become reachable by accessibility services again once settings no longer
    // cover them.
    setContentAccessibility(true);
  }

  @Override
  public void showSettings(boolean stream) {
    // The stream flag is passed to the settings fragment; the commit is asynchronous, but the UI
    // helpers below only read the field, which is already set.
    mSettingsFragment = SettingsFragment.getInstance(stream);

    getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.settings_container, mSettingsFragment, SettingsFragment.class.getSimpleName())
        .commit();

    configureSettingsUI();
    // While settings are shown, the content and player subtrees are hidden from accessibility
    // services.
    setContentAccessibility(false);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Volume keys go to the player fragment, whose return value decides whether the key is
    // consumed; with the stream preview in the slot, the default handling applies.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
      if (playerFg instanceof PlayerFragment) {
        return ((PlayerFragment) playerFg).onVolumeKeysPressed();
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  private void setContentAccessibility(boolean enabled) {
    // NO_HIDE_DESCENDANTS hides the whole subtree from accessibility services, not just the
    // container itself.
    int mode = (enabled) ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

    mContentContainer.setImportantForAccessibility(mode);
    // The player container is looked up on each call, so a layout without it is tolerated.
    FrameLayout playerContainer = findViewById(R.id.player_container);
    if (playerContainer != null) {
      playerContainer.setImportantForAccessibility(mode);
    }
  }

  /**
   * Shared by showSettings and onStart: opaque status bar, visible system bars, title for the
   * topmost screen, then the toolbar.
   */
  private void configureSettingsUI() {
    configureStatusBar();
    configureSystemUIAndController();
    setToolbarTitle();
    showToolbar();
  }

  @Override
  public void hideAbout() {
    getSupportFragmentManager().beginTransaction()
        .remove(mAboutFragment).commit();
    // After the about screen is removed, the title falls back to the settings screen beneath and
    // settings becomes accessible again.
    mAboutFragment = null;
    configureStatusBar();
    setToolbarTitle();
    if (mSettingsFragment != null) {
      mSettingsFragment.setAccessibility(true);
    }
  }

  @Override
  public void showAbout() {
    // A new AboutFragment is stacked above settings in the same container, and settings is hidden
    // from accessibility underneath it.
    mAboutFragment = new AboutFragment();

    getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.settings_container, mAboutFragment, AboutFragment.class.getSimpleName())
        .commit();
    configureStatusBar();
    setToolbarTitle();
    if (mSettingsFragment != null) {
      mSettingsFragment.setAccessibility(false);
    }
  }

  @Override
  public void hideOpenSource() {
    getSupportFragmentManager().beginTransaction()
        .remove(mOpenSourceFragment).commit();
    // Clearing the field makes isSettingsHidden and setToolbarTitle fall back to the about screen
    // beneath.
    mOpenSourceFragment = null;
    configureStatusBar();
    setToolbarTitle();
    if (mAboutFragment != null) {
      mAboutFragment.setAccessibility(true);
    }
  }

  @Override
  public void showOpenSource() {
    // Only one open-source screen is added; repeated calls while it is showing do nothing.
    if (mOpenSourceFragment == null) {
      mOpenSourceFragment = new OpenSourceFragment();

      getSupportFragmentManager()
          .beginTransaction()
          .add(R.id.settings_container, mOpenSourceFragment,
              OpenSourceFragment.class.getSimpleName())
          .commit();
      configureStatusBar();
      setToolbarTitle();
      if (mAboutFragment != null) {
        mAboutFragment.setAccessibility(false);
      }
    }
  }

  @Override
  public boolean hideFragment() {
    // Returns true when any settings screen was closed; in portrait outside a PiP entry it returns
    // false and leaves everything as it is.
    boolean result = false;

    // only hidden in landscape or while entering pip
    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
        || mPipState == PipState.ENTERING_PIP) {
      if (mOpenSourceFragment != null) {
        hideOpenSource();
        result = true;
      }

      if (mAboutFragment != null) {
        hideAbout();
        result = true;
      }

      if (mSettingsFragment != null) {
        hideSettings();
        result = true;
      }

      // settings hidden, hide controller
      if (result) {
        hideSystemUI();
        hideController();
      }
    }
    return result;
  }

  /**
   * Unlike hideFragment, closes every settings screen regardless of orientation and leaves the
   * system bars and controller untouched.
   */
  private void closeAnySettingsScreen() {
    if (mOpenSourceFragment != null) {
      hideOpenSource();
    }

    if (mAboutFragment != null) {
      hideAbout();
    }

    if (mSettingsFragment != null) {
      hideSettings();
    }
  }

  private void hideController() {
    // Both player-slot fragment types have their own controller to hide.
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).hideController();
    } else if (playerFg instanceof StreamingAppPreviewFragment) {
      ((StreamingAppPreviewFragment) playerFg).hideController();
    }
  }

  @Override
  public void hideSystemUI() {

    // In multi-window the bars always stay visible and only the window flags are refreshed.
    if (ScreenUtil.isMultiWindow(this)) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      configureNavigationBar();
      configureStatusBar();
      return;
    }

    // In portrait with a settings screen open nothing changes, so the bars stay visible for the
    // toolbar.
    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
        || isSettingsHidden()) {

      int uiOption;

      // Landscape hides both the navigation and the status bar; portrait hides only the status
      // bar, keeping navigation reachable below the list.
      if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      } else {
        uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }
      // Immersive sticky lets a swipe reveal the bars briefly without clearing these flags.
      getWindow().getDecorView().setSystemUiVisibility(uiOption);

      // Navigation bar translucency is refreshed to match the current orientation and window mode.
      configureNavigationBar();
    }
  }

  @Override
  public void showSystemUI() {
    // Layout flags keep content laid out behind the bars while the bars themselves stay visible;
    // in landscape the layout also extends under the navigation bar.
    if (!ScreenUtil.isMultiWindow(this)) {
      int uiOption;
      if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      } else {
        uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      }
      getWindow().getDecorView().setSystemUiVisibility(uiOption);
    } else {
      // Multi-window always uses plain visible bars.
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    configureNavigationBar();
    configureStatusBar();
  }

  @Override
  public boolean isSettingsHidden() {
    // True only when none of the three settings screens is added.
    return mSettingsFragment == null
        && mAboutFragment == null
        && mOpenSourceFragment == null;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only request code 1 is handled here; its outcome goes to the Ginga singleton, granted only
    // when the first result is PERMISSION_GRANTED, so an empty result array counts as denied.
    if (requestCode == 1) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Ginga.getInstance().smsRequestResult(getApplicationContext(), true);
      } else {
        Ginga.getInstance().smsRequestResult(getApplicationContext(), false);
      }
    }
  }

  @Override
  public void onEPGUpdated() {
    // Forwarded only when the list slot holds the channel list; on the streams tab the update is
    // dropped.
    Fragment channelListFg = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);
    if (channelListFg instanceof ChannelListFragment) {
      ((ChannelListFragment) channelListFg).updateEPG();
    }
  }

  @Override
  public void channelChangedOnPlayer(int newChannel) {
    // Keeps the list selection in step with channel changes made from the player.
    Fragment channelListFg = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);
    if (channelListFg instanceof ChannelListFragment) {
      ((ChannelListFragment) channelListFg).channelChangedOnPlayer(newChannel);
    }
  }

  @Override
  public void onForceOrientationChange() {
    // Delegates to the inherited switchOrientation.
    switchOrientation();
  }

  @Override
  public void onResetLockedOrientation() {
    resetLockedOrientation();
  }

  @Override
  public void onViewUpdated(int width, int height, int top, int left) {
    // Passes the player's view geometry to the discovery overlay so its icon can line up with that
    // view.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DISCOVERY);

    if (fragment instanceof DiscoveryFragment) {
      ((DiscoveryFragment) fragment).setIconDimen(width, height, top, left);
    }
  }

  @Override
  public void onLowTVSignal() {
    // This and the following status callbacks relay player signal and blocking state to the
    // channel list, doing nothing while the streams tab is showing.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);

    if (fragment instanceof ChannelListFragment) {
      ((ChannelListFragment) fragment).lowTVSignal();
    }
  }

  @Override
  public void onChannelNotAvailable() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);

    if (fragment instanceof ChannelListFragment) {
      ((ChannelListFragment) fragment).channelNotAvailable();
    }
  }

  @Override
  public void onChannelOk() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);

    if (fragment instanceof ChannelListFragment) {
      ((ChannelListFragment) fragment).channelOk();
    }
  }

  @Override
  public void onChannelBlocked() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);

    if (fragment instanceof ChannelListFragment) {
      ((ChannelListFragment) fragment).channelBlocked();
    }
  }

  @Override
  public void onChannelUnblocked() {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);

    if (fragment instanceof ChannelListFragment) {
      ((ChannelListFragment) fragment).channelUnblocked();
    }
  }

  @Override
  protected void permissionsAlreadyGranted() {

    // A pending activity target takes precedence; otherwise the permission request is taken to
    // have come from the player fragment.
    if (mActivityClassToOpen != null) {
      openNextActivity();
    } else {
      Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
      if (playerFg instanceof PlayerFragment) {
        ((PlayerFragment) playerFg).permissionGranted();
      }
    }
  }

  @Override
  protected boolean shouldShowExplanationDialogsForPermission(String permission) {
    // Explanation dialogs are shown only for storage permissions.
    return isStoragePermission(permission);
  }

  @Override
  protected void onPermissionsDenied(String[] permissions) {
    // The player is told of a denial only when at least one denied permission is a storage one;
    // other denials are ignored here.
    boolean permissionDenied = false;
    for (String permission : permissions) {
      if (isStoragePermission(permission)) {
        permissionDenied = true;
        break;
      }
    }

    if (permissionDenied) {
      Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
      if (playerFg instanceof PlayerFragment) {
        ((PlayerFragment) playerFg).permissionDenied();
      }
    }
  }

  @Override
  protected boolean shouldShowExplanationDialogsForScoped() {
    return true;
  }

  @Override
  protected void onScopedPermissionsDenied() {
    // When the scoped permission is denied, the recorded-files screen still opens, while any other
    // pending target is dropped; either way the pending target ends up cleared.
    if (mActivityClassToOpen != null) {
      if (mActivityClassToOpen == FileListActivity.class) {
        openNextActivity();
      }
      mActivityClassToOpen = null;
    } else {
      Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
      if (playerFg instanceof PlayerFragment) {
        ((PlayerFragment) playerFg).permissionDenied();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Configuration changes
  // ---------------------------------------------------------------------------------------------

  @Override
  public void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);

    // Skipped while stopped; onStart compares orientations and applies any missed change.
    if (mIsActivityReady) {
      handleConfigurationChanged(newConfiguration);
    }
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
      Configuration newConfiguration) {
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfiguration);

    // Both multi-window overloads share one handler.
    handleMultiWindowModeChanged(isInMultiWindowMode, newConfiguration);
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    super.onMultiWindowModeChanged(isInMultiWindowMode);

    // The single-argument form has no configuration, so the current resources configuration is
    // used.
    handleMultiWindowModeChanged(isInMultiWindowMode, getResources().getConfiguration());
  }

  private void handleMultiWindowModeChanged(boolean isInMultiWindowMode,
      Configuration newConfiguration) {

    // Only leaving multi-window triggers a relayout here; entering relies on the regular
    // configuration callback.
    if (mIsActivityReady) {
      if (!isInMultiWindowMode) {
        handleConfigurationChanged(newConfiguration);
      }
    }

    // Discovery overlays are removed in multi-window, matching showDiscoveryIfNeeded, which never
    // shows them there.
    if (isInMultiWindowMode) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_DISCOVERY);

      if (fragment instanceof DiscoveryFragment) {
        ((DiscoveryFragment) fragment).dismiss(false);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Picture-in-Picture state updates
  // ---------------------------------------------------------------------------------------------

  @Override
  public void onPictureInPictureModeChanged(boolean inPipMode, Configuration newConfiguration) {
    super.onPictureInPictureModeChanged(inPipMode, newConfiguration);

    // On leaving PiP the manager is released at once, but the relayout waits 800 ms and runs only
    // if no new PiP entry has replaced LEAVING_PIP in the meantime.
    if (!inPipMode && mPipManager != null
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mPipManager.unregisterCallback(this);
      mPipManager = null;
      mPipState = PipState.LEAVING_PIP;

      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (mPipState == PipState.LEAVING_PIP) {
            mPipState = PipState.NO_PIP;

            Configuration newConfig = getResources().getConfiguration();
            // A portrait window much shorter than the display is rebuilt by restarting the
            // activity instead of being relaid out; see needActivityRestart.
            if (needActivityRestart(newConfig)) {
              restartActivity();
            } else {
              handleConfigurationChanged(newConfig);
            }
          }
          // Brightness and the battery warning are restored after the delay even when a newer PiP
          // entry skipped the relayout.
          restoreBrightnessValue();
          restoreBatteryWarningState();
        }
      }, 800);
    } else if (inPipMode) {
      // ENTERING_PIP lets hideFragment close settings in any orientation; the state becomes PIP
      // once a landscape configuration is handled.
      mPipState = PipState.ENTERING_PIP;
      hideFragment();
      closeGestureFragment();
      restoreBrightnessValue();
    }
  }

  private void restoreBatteryWarningState() {
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);

    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).restoreBatteryMessageState();
    }
  }

  private void closeGestureFragment() {
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).popGestureDiscoveryFragment();
    }
  }

  private void restoreBrightnessValue() {
    Fragment playerFrag = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);

    if (playerFrag instanceof PlayerFragment) {
      ((PlayerFragment) playerFrag).restoreBrightnessValue();
    }
  }

  private void saveBrightnessValue() {
    Fragment playerFrag = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);

    if (playerFrag instanceof PlayerFragment) {
      ((PlayerFragment) playerFrag).saveBrightnessValue();
    }
  }

  private void closeDialogs() {
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).dismissDialogs();
    } else if (playerFg instanceof StreamingAppPreviewFragment) {
      ((StreamingAppPreviewFragment) playerFg).dismissDialogs();
    }
  }

  // ---------------------------------------------------------------------------------------------

  private void handleConfigurationChanged(final Configuration newConfiguration) {
    // The relayout is posted so it runs after the current lifecycle or configuration callback has
    // returned.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Entering PiP is considered complete once the PiP configuration reports landscape.
        if (mPipState == PipState.ENTERING_PIP
            && newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          mPipState = PipState.PIP;
        }

        // Orientation is recorded before the destroyed check, so the field stays current even when
        // the layout work is skipped.
        mOrientation = newConfiguration.orientation;

        if (isDestroyed() || isFinishing()) {
          return;
        }

        // Order matters: the bars and player size are set first, then the containers are
        // positioned, then the fragments rebuild their views, and only after that are the list
        // visibility and toolbar updated.
        configureStatusBar();

        setPlayerDimensions(newConfiguration.screenWidthDp);
        setFragmentsPosition();
        configureSystemUIAndController();

        // resetLayouts dismisses any discovery overlay before showDiscoveryIfNeeded below tries to
        // show one for the new orientation.
        resetLayouts();
        handleChannelList();
        configureToolbar();

        showDiscoveryIfNeeded(mOrientation);

        // The PiP mask is removed only after the new layout has been applied.
        hidePipMask();
      }
    });
  }

  private void showDiscoveryIfNeeded(int orientation) {

    // No overlay while finishing, in multi-window, or while any settings screen is open.
    if (isFinishing()
        || ScreenUtil.isMultiWindow(this)
        || !isSettingsHidden()) {
      return;
    }

    // Priority is favorites discovery (landscape only), then scan discovery, then stream discovery
    // (portrait only); a true result stops the chain even if no overlay was actually added.
    if (!showFavoritesDiscoveryIfNeeded(orientation) && !showScanDiscoveryIfNeeded()) {
      showStreamDiscoveryIfNeeded(mTabLayout);
    }
  }

  /**
   * In landscape the player fills its parent; in portrait its height is a 16:9 share of the screen
   * width.
   */
  private void setPlayerDimensions(int widthDp) {
    FrameLayout frameLayout = findViewById(R.id.player_container);
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();

    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
      // For example, a width of 360 dp at density 3.0 gives 360 × 3.0 × 9 / 16 = 607.5, truncated
      // to a height of 607 px.
      layoutParams.height = (int) (widthDp * mDisplayMetrics.density * 9.0f / 16.0f);
    }

    frameLayout.setLayoutParams(layoutParams);
  }

  private void setFragmentsPosition() {
    setContentViewPosition();
    setSettingsViewPosition();
  }

  private void setContentViewPosition() {
    View contentContainer = findViewById(R.id.content_container);

    if (contentContainer != null) {

      RelativeLayout.LayoutParams contentParams =
          (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();

      // In portrait the list sits below the player; in landscape the rule is removed and the list
      // container is hidden by handleChannelList.
      if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
        contentParams.addRule(RelativeLayout.BELOW, R.id.player_container);
      } else {
        contentParams.removeRule(RelativeLayout.BELOW);
      }
    }
  }

  private void setSettingsViewPosition() {
    View settingsContainer = findViewById(R.id.settings_container);

    if (settingsContainer != null) {

      RelativeLayout.LayoutParams settingsParams =
          (RelativeLayout.LayoutParams) settingsContainer.getLayoutParams();

      // In portrait the settings screens sit below the player, leaving it visible; in landscape
      // they sit directly below the app bar.
      if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
        settingsParams.removeRule(RelativeLayout.BELOW);
        settingsParams.addRule(RelativeLayout.BELOW, R.id.player_container);
      } else {
        settingsParams.removeRule(RelativeLayout.BELOW);
        settingsParams.addRule(RelativeLayout.BELOW, R.id.appbar);
      }
    }
  }

  private void configureNavigationBar() {

    // A translucent navigation bar in full-screen landscape lets the player draw underneath it.
    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE
        && !ScreenUtil.isMultiWindow(this)) {
      // hide app NavigationBar
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
  }

  private void configureStatusBar() {
    Window window = getWindow();

    // Applies outside multi-window and also while leaving PiP; an open settings screen gets an
    // opaque bar in the theme's colorPrimaryDark, otherwise the bar is translucent over the
    // player.
    if (!ScreenUtil.isMultiWindow(this) || mPipState == PipState.LEAVING_PIP) {
      final boolean settingsShown =
          (mSettingsFragment != null || mAboutFragment != null || mOpenSourceFragment != null);

      // needs to be added before configuring the colors
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

      if (settingsShown) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int statusBarColor = ThemeUtils.getResourceFromTheme(this, R.attr.colorPrimaryDark);
        window.setStatusBarColor(statusBarColor);
      } else {
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      }
    } else {
      // In multi-window the status bar is plain opaque black with no translucency.
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(Color.BLACK);
    }
  }

  private void configureSystemUIAndController() {
    // With every settings screen closed the view goes immersive and hides the controls; with one
    // open the bars are shown for the toolbar.
    boolean settingsHidden = (mSettingsFragment == null && mAboutFragment == null
        && mOpenSourceFragment == null);

    if (settingsHidden) {
      hideSystemUI();
      hideController();
    } else {
      showSystemUI();
    }
  }

  private void resetLayouts() {

    // Each open settings screen rebuilds its views for the new orientation.
    if (mSettingsFragment != null) {
      mSettingsFragment.reconfigureViews();
    }

    if (mAboutFragment != null) {
      mAboutFragment.reconfigureViews();
    }

    if (mOpenSourceFragment != null) {
      mOpenSourceFragment.reconfigureViews();
    }

    FragmentManager fragmentManager = getSupportFragmentManager();

    // Any discovery overlay is dismissed because its anchor position came from the previous
    // layout.
    Fragment frag = fragmentManager.findFragmentByTag(TAG_DISCOVERY);
    if (frag instanceof DiscoveryFragment) {
      ((DiscoveryFragment) frag).dismiss(false);
    }

    // The player reloads its views for the new dimensions.
    frag = fragmentManager.findFragmentByTag(TAG_PLAYER);
    if (frag instanceof PlayerFragment) {
      ((PlayerFragment) frag).reloadViews();
    }
  }

  private void handleChannelList() {
    // Orientations other than portrait and landscape leave the list container as it is.
    if (!isFinishing()) {
      View contentContainer = findViewById(R.id.content_container);

      if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
        contentContainer.setVisibility(View.VISIBLE);
        // Reselecting the tab that matches the favorites flag brings the tab content back in
        // portrait.
        selectNavigationTab();
      } else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        contentContainer.setVisibility(View.GONE);
        // Landscape shows only the player, so a stream preview in the player slot is replaced by
        // the PlayerFragment.
        showPlayerView();
      }
    }
  }

  private void hidePipMask() {
    mPipMask.setVisibility(View.GONE);
  }

  // ---------------------------------------------------------------------------------------------
  // TabLayout

  private void setupTabLayout(final TabLayout tabLayout) {

    // The favorites tab appears in both layouts, always at position 1.
    TabLayout.Tab favoritesTab = tabLayout.newTab()
        .setIcon(R.drawable.ic_tab_favorite)
        .setContentDescription(R.string.talkback_favorites_tab);

    // With streaming support there are broadcast, favorites and streams tabs; without it, a home
    // tab at position 0 plays the broadcast role.
    if (StreamSupportHelper.isStreamSupported(this)) {

      TabLayout.Tab broadcastTab = tabLayout.newTab()
          .setIcon(R.drawable.ic_tab_broadcast)
          .setContentDescription(R.string.talkback_channel_list);

      TabLayout.Tab streamAppsTab = tabLayout.newTab()
          .setIcon(R.drawable.ic_tab_stream)
          .setContentDescription(R.string.talkback_streaming_app_list);

      // Listener type matches the tab set, since only the streaming variant handles position 2 and
      // swaps the player slot.
      mOnTabSelectedListener = createStreamSupportTabListener();
      tabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

      tabLayout.addTab(broadcastTab, TAB_POSITION_BROADCAST_CHANNELS);
      tabLayout.addTab(favoritesTab, TAB_POSITION_FAVORITES);
      tabLayout.addTab(streamAppsTab, TAB_POSITION_STREAMS);

      // Change screen back to player and select broadcast channels view
      broadcastTab.select();
    } else {

      TabLayout.Tab homeTab = tabLayout.newTab()
          .setIcon(R.drawable.ic_tab_home)
          .setContentDescription(R.string.talkback_home_tab);

      mOnTabSelectedListener = createDefaultTabListener();
      tabLayout.addOnTabSelectedListener(mOnTabSelectedListener);

      tabLayout.addTab(homeTab, TAB_POSITION_BROADCAST_CHANNELS);
      tabLayout.addTab(favoritesTab, TAB_POSITION_FAVORITES);

      homeTab.select();
    }
  }

  private void showStreamDiscoveryIfNeeded(final TabLayout tabLayout) {
    // Stream discovery is shown only in portrait, when streaming is supported and the preference
    // still asks for it.
    if (mOrientation != Configuration.ORIENTATION_PORTRAIT ||
        !StreamSupportHelper.isStreamSupported(this) ||
        !DTVPreference.shouldShowStreamDiscovery(this)) {
      return;
    }
    // Access to Streaming Tab
    final View streamIcon = ((ViewGroup)
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(TAB_POSITION_STREAMS)).getChildAt(0);

    // add a listener to wait for the stream tab icon to be laid out
    streamIcon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // get window coordinates of the icon
        final int[] xy = new int[2];
        streamIcon.getLocationInWindow(xy);
        final int iconX = xy[0] + streamIcon.getPaddingLeft();
        final int iconY = xy[1] + streamIcon.getPaddingTop();
        final int iconW = streamIcon.getWidth() - streamIcon.getPaddingLeft() -
            streamIcon.getPaddingRight();
        final int iconH =
            streamIcon.getHeight() - streamIcon.getPaddingTop() - streamIcon.getPaddingBottom();

        final FragmentManager fragmentManager = getSupportFragmentManager();


        Fragment discoveryFg = fragmentManager.findFragmentByTag(TAG_DISCOVERY);
        // Replaces only an existing stream discovery or an empty slot, leaving any other kind of
        // discovery overlay in place; state loss is allowed because the layout callback can come
        // after state is saved.
        if (discoveryFg instanceof StreamDiscoveryFragment || discoveryFg == null) {
          fragmentManager.beginTransaction()
              .replace(
                  R.id.discovery_container,
                  StreamDiscoveryFragment.newInstance(iconX, iconY, iconW, iconH),
                  TAG_DISCOVERY).commitAllowingStateLoss();
        }

        // remove this before receiving the next layout event
        streamIcon.removeOnLayoutChangeListener(this);
      }
    });
  }

  private TabLayout.OnTabSelectedListener createDefaultTabListener() {
    return new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        // The default layout never touches the player slot; both tabs only change the list mode.
        switch (tab.getPosition()) {
          case TAB_POSITION_BROADCAST_CHANNELS:
            showChannelsView();
            break;

          case TAB_POSITION_FAVORITES:
            showFavoritesView();
            break;
        }
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        // do nothing
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        // do nothing
      }
    };
  }

  private TabLayout.OnTabSelectedListener createStreamSupportTabListener() {
    return new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
          // The broadcast and favorites tabs restore the PlayerFragment first, in case the stream
          // preview was showing.
          case TAB_POSITION_BROADCAST_CHANNELS:
            showPlayerView();
            showChannelsView();
            updateNavigationBarPadding();
            break;

          case TAB_POSITION_FAVORITES:
            showPlayerView();
            showFavoritesView();
            updateNavigationBarPadding();
            break;

          // Choosing streams records a check-in, frees the tuner, swaps in the preview fragment
          // and shows the app list.
          case TAB_POSITION_STREAMS:
            DTVCheckinHelper.addStreamingTab();
            Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
            if (playerFg instanceof PlayerFragment) {
              ((PlayerFragment) playerFg).forceReleaseTuner();
            }
            showStreamingAppPreviewView();
            showStreamingAppsView();
            // Padding is posted, and it reads the cached inset fields when it runs.
            updateNavigationBarPadding();
            break;
        }
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        // do nothing
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        // do nothing
      }
    };
  }

  private void showChannelsView() {
    FragmentManager fragmentManager = getSupportFragmentManager();

    ChannelListFragment channelListFragment;
    // Broadcast and favorites share one ChannelListFragment instance, and only the helper's
    // favorites flag tells them apart.
    Fragment frag = fragmentManager.findFragmentByTag(TAG_CURRENT_TAB);
    if (frag instanceof ChannelListFragment) {
      channelListFragment = (ChannelListFragment) frag;
    } else {
      channelListFragment = new ChannelListFragment();
      fragmentManager.beginTransaction()
          .replace(R.id.tab_layout_content, channelListFragment, TAG_CURRENT_TAB)
          .commitAllowingStateLoss();
    }
    mHelper.setBrowseByFavorites(false);
    channelListFragment.updateCurrentTab();
  }

  private void showStreamingAppsView() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag(TAG_CURRENT_TAB);
    // Brightness is saved before the player gives way to the streaming apps; an already shown apps
    // fragment is left alone.
    if (!(fragment instanceof StreamingAppFragment)) {
      saveBrightnessValue();
      fragmentManager.beginTransaction()
          .replace(R.id.tab_layout_content, StreamingAppFragment.newInstance(true),
              TAG_CURRENT_TAB)
          .commitAllowingStateLoss();
    }
  }

  private void showFavoritesView() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    ChannelListFragment channelListFragment;
    Fragment frag =
        fragmentManager.findFragmentByTag(TAG_CURRENT_TAB);
    if (frag instanceof ChannelListFragment) {
      channelListFragment = (ChannelListFragment) frag;
    } else {
      channelListFragment = new ChannelListFragment();
      fragmentManager.beginTransaction()
          .replace(R.id.tab_layout_content, channelListFragment,
              TAG_CURRENT_TAB)
          .commitAllowingStateLoss();
    }
    mHelper.setBrowseByFavorites(true);
    channelListFragment.updateCurrentTab();
  }

  private void showPlayerView() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
    // A stream preview's dialogs are dismissed before it is replaced; commitNow makes the new
    // PlayerFragment findable by tag as soon as this returns.
    if (!(playerFg instanceof PlayerFragment)) {
      if (playerFg instanceof StreamingAppPreviewFragment) {
        ((StreamingAppPreviewFragment) playerFg).dismissDialogs();
      }
      fragmentManager.beginTransaction()
          .replace(R.id.player_container, new PlayerFragment(), TAG_PLAYER)
          .commitNowAllowingStateLoss();
    } else {
      // Guarantee that the player dialogs are dismissed while the Settings are shown
      // in landscape
      if (!isSettingsHidden() && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        ((PlayerFragment) playerFg).dismissDialogs();
      }
    }
  }

  private void showStreamingAppPreviewView() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
    // Uses an asynchronous commit, so a lookup right after this call may still find the old
    // fragment.
    if (!(playerFg instanceof StreamingAppPreviewFragment)) {
      fragmentManager.beginTransaction()
          .replace(R.id.player_container, new StreamingAppPreviewFragment(), TAG_PLAYER)
          .commitAllowingStateLoss();
    }
  }

  private boolean showFavoritesDiscoveryIfNeeded(int orientation) {
    boolean result = false;
    // Favorites discovery needs landscape, its preference flag, no recording in progress, at least
    // one saved service and no open settings.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE
        && DTVPreference.getDiscoveryFavoritesButton(getApplicationContext())
        && !ChannelController.getInstance().isRecording()
        && DTVPreference.getServicesCount(this) != 0
        && isSettingsHidden()) {
      FragmentManager fragmentManager = getSupportFragmentManager();

      Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
      Fragment discoveryFg = fragmentManager.findFragmentByTag(TAG_DISCOVERY);
      // The overlay is added only when no discovery is present and the player shows no dialog.
      if (playerFg instanceof PlayerFragment && discoveryFg == null) {
        PlayerFragment playerFragment = (PlayerFragment) playerFg;
        if (!playerFragment.isDialogDisplayed()) {
          int favoriteDrawableId;
          // The icon shows the list mode currently in use: favorites or all channels.
          if (mHelper.getBrowseByFavorites()) {
            favoriteDrawableId = R.drawable.ic_favorites_discovery;
          } else {
            favoriteDrawableId = R.drawable.ic_all_channels_discovery;
          }

          fragmentManager
              .beginTransaction()
              .replace(R.id.discovery_container,
                  FavoritesDiscoveryFragment.newInstance(favoriteDrawableId), TAG_DISCOVERY)
              .commitAllowingStateLoss();

          playerFragment.setDiscoveryRunning(
              PlayerFragment.DiscoveryType.DISCOVERY_TYPE_FAVORITES);
        }
      }
      // True once the conditions hold, even if nothing was added, which stops lower-priority
      // overlays; any bottom sheet is closed in that case.
      result = true;
      closeBottomSheet();
    }
    return result;
  }

  private boolean showScanDiscoveryIfNeeded() {
    boolean result = false;
    // Depends only on the preference, so scan discovery can appear in either orientation.
    if (DTVPreference.shouldShowScanDiscovery(this)) {
      FragmentManager fragmentManager = getSupportFragmentManager();

      Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
      Fragment discoveryFg = fragmentManager.findFragmentByTag(TAG_DISCOVERY);
      if (playerFg instanceof PlayerFragment && discoveryFg == null) {
        fragmentManager
            .beginTransaction()
            .replace(R.id.discovery_container, new ScanDiscoveryFragment(), TAG_DISCOVERY)
            .commitAllowingStateLoss();
        PlayerFragment playerFragment = (PlayerFragment) playerFg;
        playerFragment.setDiscoveryRunning(PlayerFragment.DiscoveryType.DISCOVERY_TYPE_SCAN);
      }
      // Reports true even when another overlay already occupied the slot.
      result = true;
    }
    return result;
  }

  private void configureToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {

      // Uses the cached inset sizes; on the first call they are all -1, so setToolbarMargins does
      // nothing until insets arrive.
      setToolbarMargins(mLeftNavigationBarWidth, mRightNavigationBarWidth, mStatusBarHeight);
      setSupportActionBar(toolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }

    // set listeners
    final View contentView = getWindow().getDecorView();
    // Setting the listener again on each call replaces the previous one on the decor view.
    contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override
      public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // in multi-window, drop the top system window inset
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ScreenUtil.isMultiWindow(PlayerActivity.this)) {
          // The rebuilt insets keep only the system window insets, with left, right and bottom
          // clamped to at least zero and top set to zero.
          insets = new WindowInsets.Builder()
              .setSystemWindowInsets(Insets.of(
                  Math.max(insets.getSystemWindowInsetLeft(), 0),
                  0,
                  Math.max(insets.getSystemWindowInsetRight(), 0),
                  Math.max(insets.getSystemWindowInsetBottom(), 0))
              ).build();
        }

        // The decor view's default inset handling still runs on the adjusted insets.
        contentView.onApplyWindowInsets(insets);

        int leftNavigationBarWidth = 0;
        int rightNavigationBarWidth = 0;
        int statusBarHeight = 0;

        // In multi-window the app bar and settings get no extra margins or padding.
        if (!ScreenUtil.isMultiWindow(PlayerActivity.this)) {
          leftNavigationBarWidth = insets.getSystemWindowInsetLeft();
          rightNavigationBarWidth = insets.getSystemWindowInsetRight();
          statusBarHeight = insets.getSystemWindowInsetTop();
        }
        setToolbarMargins(leftNavigationBarWidth, rightNavigationBarWidth, statusBarHeight);
        updateSettingsContainerPadding(leftNavigationBarWidth, rightNavigationBarWidth);
        updateNavigationBarPadding();

        // With gesture navigation in multi-window the insets are consumed, so child views do not
        // apply them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ScreenUtil.isMultiWindow(PlayerActivity.this)
            && ScreenUtil.isGestureNavigationEnabled(getApplicationContext())) {
          return insets.consumeSystemWindowInsets();
        }
        return insets;
      }
    });
  }

  private void setToolbarMargins(int leftNavigationWidth, int rightNavigationWidth,
      int statusBarHeight) {
    mLeftNavigationBarWidth = leftNavigationWidth;
    mRightNavigationBarWidth = rightNavigationWidth;
    mStatusBarHeight = statusBarHeight;

    // The app bar is updated only once all three sizes are known and at least one differs from the
    // last applied set; for example, a landscape pass of left 0, right 126, top 72 sets margins
    // (0, 72, 126, 0), and an identical later pass is skipped.
    if (mLeftNavigationBarWidth != -1
        && mRightNavigationBarWidth != -1
        && mStatusBarHeight != -1
        && (mLastStatusBarHeight != mStatusBarHeight
        || mLastLeftNavigationBarWidth != mLeftNavigationBarWidth
        || mLastRightNavigationBarWidth != mRightNavigationBarWidth)) {

      mLastLeftNavigationBarWidth = mLeftNavigationBarWidth;
      mLastRightNavigationBarWidth = mRightNavigationBarWidth;
      mLastStatusBarHeight = mStatusBarHeight;

      AppBarLayout appBarLayout = findViewById(R.id.appbar);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
          appBarLayout.getLayoutParams();
      params.setMargins(leftNavigationWidth, statusBarHeight, rightNavigationWidth, 0);
      appBarLayout.setLayoutParams(params);
    }
  }

  private void updateSettingsContainerPadding(int leftNavigationWidth, int rightNavigationWidth) {

    // Only horizontal padding is applied, keeping settings content clear of side navigation bars.
    View settingsContainer = findViewById(R.id.settings_container);
    if (settingsContainer != null) {
      settingsContainer.setPadding(
          leftNavigationWidth,
          0,
          rightNavigationWidth,
          0
      );
    }
  }

  private void updateNavigationBarPadding() {
    // Posted, and it reads the inset fields when it runs, so the fragment in the slot at that
    // moment gets the latest sizes.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
        if (playerFg instanceof PlayerFragment) {
          ((PlayerFragment) playerFg)
              .updateNavigationBarPadding(mLeftNavigationBarWidth, mRightNavigationBarWidth,
                  mStatusBarHeight);
        } else if (playerFg instanceof StreamingAppPreviewFragment) {
          ((StreamingAppPreviewFragment) playerFg)
              .updateNavigationBarPadding(mLeftNavigationBarWidth, mRightNavigationBarWidth,
                  mStatusBarHeight);
        }
      }
    });
  }

  private void hideToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      toolbar.setVisibility(View.GONE);
    }
  }

  private void showToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    if (toolbar != null) {
      toolbar.setVisibility(View.VISIBLE);
    }
  }

  private void setTitle(String title) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
  }

  private void setToolbarTitle() {
    // Title follows the topmost screen; with no settings screen open it is left unchanged.
    if (mOpenSourceFragment != null) {
      setTitle(getString(R.string.settings_open_source));
    } else if (mAboutFragment != null) {
      setTitle(getString(R.string.settings_about));
    } else if (mSettingsFragment != null) {
      setTitle(getString(R.string.settings));
    }
  }

  @Override
  public void changeChannel(int channelId) {
    // LIST is passed as the channel change source.
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).playServiceById(channelId, CheckinChannelChange.LIST);
    }
  }

  @Override
  public boolean isChannelSwitchAllowed() {
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    // False whenever the stream preview occupies the player slot.
    return playerFg instanceof PlayerFragment && ((PlayerFragment) playerFg)
        .isChannelSwitchAllowed();
  }

  @Override
  protected void onOrientationLockChanged() {
    // The player fragment is told after the base class handles the lock change.
    super.onOrientationLockChanged();

    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).onOrientationLockChanged();
    }
  }

  @Override
  public void onDiscoveryDismissed() {
    // Ignored while stopped; the overlay is removed with commitNow, so the discovery checks that
    // follow find the slot empty.
    if (mIsActivityReady) {
      FragmentManager fragmentManager = getSupportFragmentManager();

      Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
      if (playerFg instanceof PlayerFragment) {
        ((PlayerFragment) playerFg).dismissDiscoveryFunction();
      }

      Fragment discoveryFg = fragmentManager.findFragmentByTag(TAG_DISCOVERY);
      if (discoveryFg instanceof DiscoveryFragment) {
        fragmentManager.beginTransaction().remove(discoveryFg).commitNowAllowingStateLoss();
      }
    }
  }

  @Override
  public void onDiscoveryButtonClick() {
    // The main bottom sheet is opened as if from the player.
    openBottomSheet(true);
  }

  private void onScanPressed() {
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).onScanStarted();
    }
    // Blocks PiP so that leaving for the scan screen does not shrink the player; the scan screen
    // is told this is not the first run.
    mBlockPip = true;
    Intent scanActivity = new Intent(getApplicationContext(), ScanActivity.class);
    scanActivity.putExtra("first_time", false);
    startActivity(scanActivity);
  }

  private void onLoadPressed() {
    // Also blocks PiP before opening another screen.
    mBlockPip = true;
    startActivity(new Intent(getApplicationContext(), PresetListActivity.class));
  }

  private void onSavePressed() {
    // State loss is allowed, so the dialog can be shown even after state has been saved.
    new ScanSaveDialog().showAllowingStateLoss(getSupportFragmentManager(),
        ScanSaveDialog.class.getSimpleName());
  }

  @Override
  protected void onModDisconnected() {
    // When onModDisconnected fires, the player releases its tuner.
    super.onModDisconnected();

    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).forceReleaseTuner();
    }
  }

  @Override
  public void onDisplayStreamApp(StreamingApp app) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment playerFg = fragmentManager.findFragmentByTag(TAG_PLAYER);
    // Preview images are shown only while the preview fragment holds the player slot.
    if (playerFg instanceof StreamingAppPreviewFragment) {
      ((StreamingAppPreviewFragment) playerFg).displayPreviewImage(app);
    }
  }

  private void resetChannel() {
    // The list drops its channel state and the broadcast tab is selected, so playback starts from
    // the broadcast list.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_TAB);
    if (fragment instanceof ChannelListFragment) {
      ((ChannelListFragment) fragment).resetChannel();
    }
    TabLayout.Tab tab = mTabLayout.getTabAt(TAB_POSITION_BROADCAST_CHANNELS);
    if (tab != null) {
      tab.select();
    }
  }

  @Override
  public void openBottomSheet(boolean fromPlayer) {
    // Defaults to the main sheet type.
    openBottomSheet(fromPlayer, BottomSheetFragment.BSType.BS_TYPE_MAIN);
  }

  @Override
  public void openBottomSheet(boolean fromPlayer, BottomSheetFragment.BSType type) {
    // The type name doubles as the fragment tag, so at most one sheet of each type is open, and a
    // repeated request is ignored.
    String tag = type.getTypeName();
    FragmentManager fm = getSupportFragmentManager();
    if (fm.findFragmentByTag(tag) == null) {
      BottomSheetFragment
          .newInstance(fromPlayer, type)
          .showAllowingStateLoss(fm, tag);
    }
  }

  private void closeBottomSheet() {
    FragmentManager fm = getSupportFragmentManager();

    // Every sheet type is checked, since several can be stacked at once.
    for (BottomSheetFragment.BSType type : BottomSheetFragment.BSType.values()) {
      Fragment fragment = fm.findFragmentByTag(type.getTypeName());
      if (fragment instanceof BottomSheetFragment) {
        ((BottomSheetFragment) fragment).dismissAllowingStateLoss();
      }
    }
  }

  @Override
  public void onBottomSheetResponse(BottomSheetResponse response, boolean fromPlayer) {
    switch (response) {
      // Scheduling and recorded files go through the storage permission check; the audio language
      // sheet always opens with fromPlayer false, while the search options sheet passes the flag
      // through.
      case OPEN_SETTINGS:
        showSettings(false);
        break;

      case OPEN_SCHEDULING:
        checkPermissionForActivity(SchedulingActivity.class);
        break;

      case OPEN_RECORDED_FILES:
        checkPermissionForActivity(FileListActivity.class);
        break;

      case OPEN_SEARCH_OPTIONS:
        openBottomSheet(fromPlayer, BottomSheetFragment.BSType.BS_TYPE_SCAN);
        break;

      case OPEN_AUDIO_LANGUAGE_OPTIONS:
        openBottomSheet(false, BottomSheetFragment.BSType.BS_TYPE_AUDIO_LANGUAGE);
        break;

      case START_SCAN:
        onScanPressed();
        break;

      case LOAD_PRESET:
        onLoadPressed();
        break;

      case SAVE_PRESET:
        onSavePressed();
        break;
    }
  }

  private void checkPermissionForActivity(final Class<?> activityClass) {
    // The target is stored first so the permission callbacks know what to open; a second call
    // before they run overwrites it.
    mActivityClassToOpen = activityClass;

    // Permission needs are checked on a background thread, and the outcome is posted to the main
    // handler so askForPermissions and startActivity run on the UI thread.
    Runnable r = new Runnable() {
      @Override
      public void run() {
        if (PermissionHelper.needStoragePermission(PlayerActivity.this)
            || PermissionHelper.needScopedPermission(PlayerActivity.this)) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              askForPermissions();
            }
          });
        } else {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              openNextActivity();
            }
          });
        }
      }
    };
    (new Thread(r)).start();
  }

  private void openNextActivity() {
    // Blocks PiP for the coming departure and clears the target, so a later grant callback opens
    // nothing.
    if (mActivityClassToOpen != null) {
      mBlockPip = true;
      startActivity(new Intent(PlayerActivity.this, mActivityClassToOpen));
      mActivityClassToOpen = null;
    }
  }

  private void selectNavigationTab() {
    // Positions 0 and 1 exist in both tab layouts, so this works with or without streaming
    // support.
    if (mHelper.getBrowseByFavorites()) {
      TabLayout.Tab tab = mTabLayout.getTabAt(TAB_POSITION_FAVORITES);
      if (tab != null) {
        tab.select();
      }
    } else {
      TabLayout.Tab tab = mTabLayout.getTabAt(TAB_POSITION_BROADCAST_CHANNELS);
      if (tab != null) {
        tab.select();
      }
    }
  }

  @Override
  public void onRecordingStarted() {
    // Recording start and stop both refresh the PiP actions.
    onUpdateActions();
  }

  @Override
  public void onRecordingStopped() {
    onUpdateActions();
  }

  @Override
  public void blockPip() {
    // Lets fragments stop the next leave hint from entering PiP.
    mBlockPip = true;
  }

  @Override
  public void onPreviousChannel() {
    // PiP action buttons tune the previous or next channel with the PIP source.
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).tunePreviousChannel(CheckinChannelChange.PIP);
    }
  }

  @Override
  public void onNextChannel() {
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).tuneNextChannel(CheckinChannelChange.PIP);
    }
  }

  @Override
  public void onUnmute() {
    // Unmuting from PiP records no check-in, while muting does.
    ChannelController.getInstance().unmuteAudio(true);
  }

  @Override
  public void onMute() {
    DTVCheckinHelper.addMuteChange(CheckinMuteChange.PIP);
    ChannelController.getInstance().muteAudio(true);
  }

  @Override
  public void onUpdateActions() {
    // PiP parameters are refreshed only on API 26 or later, with a manager present, a state of
    // ENTERING_PIP or PIP, and the window actually in PiP.
    if (mPipManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (
        mPipState == PipState.ENTERING_PIP || mPipState == PipState.PIP) && ScreenUtil
        .isInPictureInPicture(this)) {
      setPictureInPictureParams(mPipManager.getPipParams(this));
    }
  }

  @Override
  protected void onThemeChanged() {
    // The player fragment handles theme changes itself; otherwise the base class does.
    Fragment playerFragment = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFragment instanceof PlayerFragment) {
      ((PlayerFragment) playerFragment).onThemeChanged();
    } else {
      super.onThemeChanged();
    }
  }

  private boolean needActivityRestart(Configuration config) {
    boolean result = false;

    // Only portrait can require a restart: it does when 90% of the window height is below half the
    // display's real height in dp; for example, a real height of 2400 px at density 3.0 gives 400
    // dp, and a 400 dp window gives 360 < 400, so the activity restarts.
    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

      result = (config.screenHeightDp * 0.9f)
          < (metrics.heightPixels / metrics.density / 2.0f);
    }

    return result;
  }

  private void restartActivity() {
    // The player is stopped before finishing, then a launcher-style intent with NEW_TASK and
    // CLEAR_TASK starts a fresh instance in an emptied task.
    Fragment playerFg = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER);
    if (playerFg instanceof PlayerFragment) {
      ((PlayerFragment) playerFg).forceFragmentStop();
    }

    finish();

    Intent intent = new Intent(PlayerActivity.this, PlayerActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }
}
