package com.motorola.dtv.activity.player.customsettings;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.OnFragmentChangeListener;

public class AboutFragment extends Fragment {

    /**
     * Set in onAttach from the host activity; the click handlers below call it without a null
     * check.
     */
    private OnFragmentChangeListener mFragmentListener;
    /**
     * Kept so setAccessibility can change the tree after creation; stays null until onCreateView
     * runs.
     */
    private View mRootView;

    private int mToolsClickCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView copyRight = (TextView) mRootView.findViewById(R.id.settings_copyright);
        // The string resource is a format whose single argument is filled with the fixed version
        // text given here.
        copyRight.setText(getString(R.string.settings_copyright, "01.02.0829"));
        // Counts clicks on the copyright section
        copyRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = AboutFragment.this.getActivity();
                mToolsClickCount++;
                if (activity != null) {
                }
            }
        });

        configureDimensions(mRootView);

        LinearLayout license = (LinearLayout) mRootView.findViewById(R.id.open_source);
        license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentListener.showOpenSource();
            }
        });

        View transparentArea = mRootView.findViewById(R.id.settings_transparent_area);
        // The transparent area is optional in the layout; when it is present, tapping outside the
        // panel asks the host to close it.
        if (transparentArea != null) {
            transparentArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.hideFragment();
                }
            });
        }
        return mRootView;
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
     * Reads a float from a dimen resource, resolving references, and applies it as the guideline's
     * fractional position along its orientation; for example, 0.4 places the guideline at 40% of
     * the parent. The layout must hold this guideline inside a ConstraintLayout, or the lookup or
     * cast fails.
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
     * Re-applies the ratio to the existing view without inflating it again; does nothing before
     * onCreateView or after the view is destroyed, when getView returns null.
     */
    public void reconfigureViews() {
        View fragmentView = getView();
        if (fragmentView != null) {
            configureDimensions(fragmentView);
        }
    }

    /**
     * true restores normal accessibility; false marks the whole panel, children included, as not
     * important, so accessibility services skip it.
     */
    public void setAccessibility(boolean value) {
        if (mRootView != null) {
            int state = (value) ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
            mRootView.setImportantForAccessibility(state);
        }
    }
}
