/*
 * Builds the main settings panel and keeps its rows in step with preferences and with each other.
 * onCreateView creates a SettingsAdapter over the list from SettingsGenerator, registers one
 * SettingsListener that reacts to row changes by id, and hands the adapter to SettingsLinearLayout
 * to build the rows. A SharedPreferences listener refreshes the storage, battery and sleep rows
 * when their keys change; it is registered in onResume and removed in onDestroy, where the items
 * are also shut down. Row ids are used directly as adapter positions, so the generator's list must
 * be ordered to match them.
 */
package com.motorola.dtv.activity.player.customsettings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.OnFragmentChangeListener;
import com.motorola.dtv.activity.player.PlayerFragment;
import com.motorola.dtv.activity.player.customsettings.model.SettingsGenerator;
import com.motorola.dtv.activity.player.customsettings.model.settings.SettingsListener;
import com.motorola.dtv.util.DTVPreference;

public class SettingsFragment extends Fragment {

    /**
     * Argument key read back in onCreateView; passing the flag through setArguments keeps it when
     * the framework recreates the fragment.
     */
    private static final String EXTRA_SHOW_RIPPLE = "showRipple";
    /**
     * Kept in a field because SharedPreferences holds registered listeners weakly; a listener held
     * only in a local variable could be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener;

    private OnFragmentChangeListener mFragmentListener;
    private SettingsGenerator mSettingsGenerator = new SettingsGenerator();
    private SettingsAdapter mAdapter;
    private View mRootView;

    /**
     * Factory that stores the ripple flag in the arguments bundle instead of a constructor
     * parameter, because the framework recreates fragments through the no-argument constructor.
     */
    public static SettingsFragment getInstance(boolean showRipple) {
        SettingsFragment settingsFragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_RIPPLE, showRipple);
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // No arguments bundle, or no value under the key, both mean no ripple.
        boolean showRipple = (args != null) && (args.getBoolean(EXTRA_SHOW_RIPPLE, false));
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);
        configureDimensions(mRootView);
        SettingsLinearLayout settingContainer = (SettingsLinearLayout) mRootView.findViewById(R.id.setting_list);

        mAdapter = new SettingsAdapter();
        mAdapter.registerListener(new SettingsListener() {
            @Override
            public void onChanged(int itemId) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Reset: the password and age rows are disabled, and every row is redrawn from
                // current state.
                if (itemId == SettingsGenerator.MainSettings.RESET.getItemId()) {
                    // Disable the parental controller.
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (mAdapter.getItem(i).getItemId() == SettingsGenerator.MainSettings.PASSWORD.getItemId()
                                || mAdapter.getItem(i).getItemId() == SettingsGenerator.MainSettings.AGE.getItemId()) {
                            mAdapter.getItem(i).setEnabled(false);
                        }
                        mAdapter.getItem(i).updateView(getActivity());
                    }
                } else if (itemId == SettingsGenerator.MainSettings.BATTERY.getItemId()) {
                    FragmentManager fm = getFragmentManager();
                    // The battery row's id is used as its position in the adapter.
                    mAdapter.getItem(itemId).updateView(getActivity());
                    Fragment currentFragment = (fm != null) ? fm.findFragmentById(R.id.player_container) : null;
                    if (currentFragment instanceof PlayerFragment) {
                        // Passing a null receiver returns the last sticky battery broadcast
                        // without registering anything, so nothing has to be unregistered later.
                        Intent intent = getActivity().getApplicationContext().registerReceiver(null,
                                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        // The raw EXTRA_LEVEL is compared with no scale applied; a missing intent
                        // or extra gives -1.
                        int level = (intent != null) ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
                        int batteryLimit = DTVPreference.getBatteryLimit(activity);
                        // For example, level 15 with limit 20 shows the warning and level 25 does
                        // not; a level of -1 passes for any limit of -1 or more. The player's own
                        // flag keeps the warning from being shown again once reached.
                        if (level <= batteryLimit) {
                            PlayerFragment playerFragment = (PlayerFragment) currentFragment;
                            if (!playerFragment.isBatteryLimitReached()) {
                                playerFragment.showBatteryLimit(batteryLimit);
                            }
                        }
                    }
                } else if (itemId == SettingsGenerator.MainSettings.PARENTAL.getItemId()) {
                    // Both parental rows follow the password-enabled preference: they are enabled
                    // when it is on and disabled otherwise, and each is then redrawn.
                    int whichOption = SettingsGenerator.MainSettings.PASSWORD.getItemId();
                    mAdapter.getItem(whichOption).setEnabled(DTVPreference.getPasswordEnable(activity));
                    mAdapter.getItem(whichOption).updateView(activity);
                    whichOption = SettingsGenerator.MainSettings.AGE.getItemId();
                    mAdapter.getItem(whichOption).setEnabled(DTVPreference.getPasswordEnable(activity));
                    mAdapter.getItem(whichOption).updateView(activity);

                } else if (itemId == SettingsGenerator.MainSettings.ABOUT.getItemId()) {
                    // Opening the About panel is left to the host activity.
                    mFragmentListener.showAbout();
                }
            }
        });

        View transparentArea = mRootView.findViewById(R.id.settings_transparent_area);
        if (transparentArea != null) {
            transparentArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.hideFragment();
                }
            });
        }

        mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Only these three keys have rows to refresh; any other key falls through with
                    // no action.
                    switch (key) {
                        case "store_location":
                            int whichOption = SettingsGenerator.MainSettings.STORAGE.getItemId();
                            mAdapter.getItem(whichOption).updateView(activity);
                            break;
                        case "battery_limit_option":
                            whichOption = SettingsGenerator.MainSettings.BATTERY.getItemId();
                            mAdapter.getItem(whichOption).updateView(activity);
                            break;
                        case "sleep_timer_option":
                            whichOption = SettingsGenerator.MainSettings.SLEEP.getItemId();
                            mAdapter.getItem(whichOption).updateView(activity);
                            break;
                    }
                }
            }
        };
        Context context = getContext();
        // Without a context no items are set, and the container stays empty.
        if (context != null) {
            mAdapter.setSettings(mSettingsGenerator.getList(context));
            // Must be set before setAdapter, which builds every row view with this flag.
            mAdapter.setRippleRunning(showRipple);
            settingContainer.setAdapter(mAdapter, getChildFragmentManager());
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume but removed only in onDestroy, so preference changes are also
        // handled while the fragment is paused.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both cleanups are skipped if the fragment is no longer attached to an activity.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (mAdapter != null) {
                mAdapter.shutdownItems(activity);
            }
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mFragmentListener = (OnFragmentChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentChangeListener");
        }
    }

    /**
     * Sets the guideline's percent position from the settings_width_ratio float, the same way as
     * the other settings panels.
     */
    private void configureDimensions(View root) {
        Guideline guideline = root.findViewById(R.id.settings_free_space_guideline);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.settings_width_ratio, typedValue, true);
        layoutParams.guidePercent = typedValue.getFloat();
        guideline.setLayoutParams(layoutParams);
    }

    /**
     * Re-applies the ratio to the current view; does nothing when no view exists.
     */
    public void reconfigureViews() {
        View fragmentView = getView();
        if (fragmentView != null) {
            configureDimensions(fragmentView);
        }
    }

    /**
     * true restores normal accessibility; false hides the panel and all its descendants from
     * accessibility services.
     */
    public void setAccessibility(boolean value) {
        if (mRootView != null) {
            int state = (value) ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
            mRootView.setImportantForAccessibility(state);
        }
    }
}
