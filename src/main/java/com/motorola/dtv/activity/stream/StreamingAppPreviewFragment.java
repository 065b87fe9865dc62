/*
 * Shows a preview card for one streaming app. The card has a play button that launches the app
 * when it is installed, and an overlay of top and bottom menus that hides itself after a delay.
 * The host activity must implement OnFragmentChangeListener, and every show or hide of the menus
 * is paired with a matching show or hide of the system UI through it. A main-thread Handler holds
 * at most one pending fade-out Runnable, which each show or menu tap replaces and each hide
 * cancels. While mExitDialog is non-null, a second exit dialog cannot be opened.
 */
package com.motorola.dtv.activity.stream;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.ExitDialog;
import com.motorola.dtv.activity.player.OnFragmentChangeListener;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.stream.StreamingApp;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.PackageUtils;

public final class StreamingAppPreviewFragment extends Fragment {
    private static final String TAG = "StreamingAppPreviewFrag";

    /**
     * Delay in milliseconds before the overlay menus are hidden, counted from the last
     * showController call or menu tap.
     */
    private static final Integer FADE_OUT_TIME = 6000;

    // Key for the saved instance state
    private static final String EXTRA_STREAMING_APP = "streaming_app";

    private ImageView mImageView;
    private TextView mTextView;
    private View mPlayBtn;

    private ViewGroup mTopMenu;
    private ViewGroup mBottomMenu;

    /**
     * Tracks whether the top and bottom menus are visible; a tap on the root view uses it to
     * choose between hiding and showing them.
     */
    private boolean mIsControllerUiDisplayed;
    /**
     * Non-null while an exit dialog is open; power-off and back presses do nothing until a
     * negative answer or dismissDialogs clears it.
     */
    private ExitDialog mExitDialog;

    // This attribute determines the UI that the streaming card is displaying.
    // It should be updated every time the card image is updated.
    private StreamingApp mStreamingApp;

    /**
     * Bound to the main looper so the delayed hide runs on the UI thread, where the views may be
     * touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The last posted fade-out task, kept so it can be removed before a new one is posted or when
     * the menus are hidden.
     */
    private Runnable mRunnable;
    private OnFragmentChangeListener mActivityViewController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is the only channel for system UI, bottom sheet and orientation calls,
        // so a host without the interface fails here with a clearer message.
        try {
            mActivityViewController = (OnFragmentChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentChangeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stream_app_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mImageView = (ImageView) view.findViewById(R.id.iv_preview);
        mTextView = (TextView) view.findViewById(R.id.streaming_app_name);
        mPlayBtn = view.findViewById(R.id.iv_play);

        ImageButton powerOffBtn = (ImageButton) view.findViewById(R.id.menu_power_off);
        powerOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a dialog is already open so that dialogs are not stacked.
                if (mExitDialog == null) {
                    // Power-off offers the "do not show again" checkbox; once the user has chosen
                    // to skip, the activity closes at once.
                    if (!DTVPreference.getSkipExitDialog(getContext())) {
                        showExitConfirmation(true);
                    } else {
                        finishActivity();
                    }
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap first lets the host hide any fragment it shows; only when nothing was
                // hidden does the tap toggle the menus and the system UI together.
                if (!mActivityViewController.hideFragment()) {
                    if (mIsControllerUiDisplayed) {
                        hideController();
                        mActivityViewController.hideSystemUI();
                    } else {
                        showController();
                        mActivityViewController.showSystemUI();
                    }
                }
            }
        });

        ImageButton menu = (ImageButton) view.findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset the fade out timer.
                setFadeOutTime();
                mActivityViewController.openBottomSheet(false);
            }
        });

        mTopMenu = (ViewGroup) view.findViewById(R.id.top_menu);
        mBottomMenu = (ViewGroup) view.findViewById(R.id.bottom_menu);

        // Restoring sets only the image and the name; the play button and its listener are set up
        // only by displayPreviewImage.
        if (savedInstanceState != null) {
            mStreamingApp = savedInstanceState.getParcelable(EXTRA_STREAMING_APP);
            if (mStreamingApp != null) {
                mImageView.setImageResource(mStreamingApp.getPreviewImageRes());
                mTextView.setText(mStreamingApp.getDisplayName());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hide the controls and the system UI while the settings are hidden.
        if (mActivityViewController.isSettingsHidden()) {
            hideController();
            mActivityViewController.hideSystemUI();
            mIsControllerUiDisplayed = false;
        }
    }

    private void finishActivity() {
        // Reset any locked screen orientation before finishing.
        mActivityViewController.onResetLockedOrientation();
        // getActivity() returns null once the fragment is detached, so finishing is skipped then,
        // though the orientation reset above still runs.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mStreamingApp may be null if no card has been displayed yet; onViewCreated checks for
        // that on restore.
        outState.putParcelable(EXTRA_STREAMING_APP, mStreamingApp);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the card this fragment shows; it needs the view created and the fragment attached,
     * since it uses mPlayBtn and getContext(). Installation is checked on each call, so calling
     * again after an install or removal updates the play button.
     */
    public void displayPreviewImage(final StreamingApp streamingApp) {
        mStreamingApp = streamingApp;
        final PackageManager packageManager = getContext().getPackageManager();

        boolean packageInstalled =
                PackageUtils.isPackageInstalled(packageManager, streamingApp.getPackageName());
        // The play button is hidden for apps that are not installed, so a listener left from an
        // earlier installed app cannot be tapped.
        mPlayBtn.setVisibility(packageInstalled ? View.VISIBLE : View.GONE);
        if (packageInstalled) {
            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getContext();

                    // Reads mStreamingApp at click time, so the button launches whichever app was
                    // passed in last; a detached fragment has no context and the click is dropped.
                    if (mStreamingApp == null || context == null) {
                        return;
                    }

                    // The streaming-open check-in is recorded before the launch intent is looked
                    // up.
                    DTVCheckinHelper.addStreamingOpen();

                    String packageName = mStreamingApp.getPackageName();
                    Intent intent = PackageUtils.getLaunchIntent(packageManager, packageName);

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Logger.e(TAG, "Launch intent for package '" + packageName
                                + "' could not be found.");
                    }
                }
            });
        }

        mTextView.setText(streamingApp.getDisplayName());
        mImageView.setImageResource(streamingApp.getPreviewImageRes());
    }

    /**
     * Update the StreamingApp fragment navigation bar insets set the top bar menu padding
     **/
    public void updateNavigationBarPadding(int left, int right, int top) {
        // Before onViewCreated mTopMenu is null and the call does nothing; the cast assumes the
        // top menu sits inside a RelativeLayout.
        if (mTopMenu != null) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mTopMenu.getLayoutParams();
            // Only the top menu moves: its bottom margin is forced to 0 and the bottom menu keeps
            // its layout.
            layoutParams.setMargins(left, top, right, 0);
            mTopMenu.setLayoutParams(layoutParams);
        }
    }

    private void setFadeOutTime() {
        // Cancels any pending hide first so that only one task is queued; for example, tapping the
        // menu 4 s after the menus appear moves the hide from the 6 s mark to the 10 s mark.
        resetFadeOutTime();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                hideController();
                mActivityViewController.hideSystemUI();
            }
        };
        mHandler.postDelayed(mRunnable, FADE_OUT_TIME);
    }

    private void resetFadeOutTime() {
        if (mRunnable != null) {
            // mRunnable itself is kept; removing a task that already ran or was already removed
            // has no effect.
            mHandler.removeCallbacks(mRunnable);
        }
    }

    public void dismissDialogs(){
        Logger.d(TAG, "dismissDialogs() called");
        if (mExitDialog != null) {
            // The state-loss variant allows dismissal even after the activity has saved its state.
            mExitDialog.dismissAllowingStateLoss();
            // Clearing the reference lets power-off and back open a new dialog later.
            mExitDialog = null;
        }
    }

    public void hideController() {
        mIsControllerUiDisplayed = false;
        // Cancelling here stops a queued hide from firing later and calling hideSystemUI again
        // after the menus were hidden another way.
        resetFadeOutTime();
        mTopMenu.setVisibility(View.GONE);
        mBottomMenu.setVisibility(View.GONE);
    }

    private void showController() {
        mBottomMenu.setVisibility(View.VISIBLE);
        mTopMenu.setVisibility(View.VISIBLE);
        mIsControllerUiDisplayed = true;
        // The timer starts after the flag is set, so the delayed hide always follows a shown
        // state.
        setFadeOutTime();
    }

    /**
     * Shows a dialog asking the user whether to exit the streaming app.
     *
     * @param showSkipCheckBox
     *            determines whether the checkbox "do not show again" should be available for
     *            the user.
     */
    private void showExitConfirmation(boolean showSkipCheckBox) {
        // getFragmentManager() needs the fragment to be added, so nothing is shown otherwise and
        // mExitDialog stays null.
        if (!isAdded()){
            return;
        }
        hideController();
        // The menus are hidden but the system bars are shown while the dialog is up; a negative
        // answer hides the bars again.
        mActivityViewController.showSystemUI();
        mExitDialog = new ExitDialog();
        if (showSkipCheckBox) {
            mExitDialog.addSkipCheckBox();
        }
        mExitDialog.setListener(new ExitDialog.ExitDialogListener() {
            @Override
            public void onPositiveResponse() {
                finishActivity();
            }

            @Override
            public void onNegativeResponse() {
                mActivityViewController.hideSystemUI();
                // Only the negative path clears mExitDialog; the positive path finishes the
                // activity, so the fragment keeps blocking new dialogs until then.
                mExitDialog = null;
            }
        });
        mExitDialog.show(getFragmentManager(), ExitDialog.class.getSimpleName());
    }

    public void onBackPressed() {
        // Back shows the dialog without the skip checkbox and, unlike power-off, ignores the skip
        // preference.
        if (mExitDialog == null) {
            showExitConfirmation(false);
        }
    }

}
