/*
 * Base for fragments that show a DiscoveryView over an icon and report dismissal and button clicks
 * to the hosting activity. The activity must implement OnDiscoveryListener, which is checked on
 * attach. Once the view exists, the icon's position, size and drawable are read from the fragment
 * arguments under the EXTRA keys. Subclasses implement setDiscoverySeen, which runs only when a
 * dismissal is opted out.
 */
package com.motorola.dtv.discovery;

import static java.util.Objects.nonNull;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public abstract class DiscoveryFragment extends Fragment {

    private OnDiscoveryListener mFragmentListener;

    /**
     * Nothing here assigns it; every use checks for null, so while it is unset, argument setup,
     * sizing and view dismissal are skipped.
     */
    DiscoveryView mDiscoveryView;

    static final String EXTRA_ICON_RES_ID = "icon_res_id";
    static final String EXTRA_X = "x";
    static final String EXTRA_Y = "y";
    static final String EXTRA_WIDTH = "width";
    static final String EXTRA_HEIGHT = "height";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity
        // has implemented the callback interface.
        // If not, it throws an exception.
        try {
            mFragmentListener = (OnDiscoveryListener) context;
        } catch (ClassCastException e) {
            // The new exception names the context so the failing host can be identified; the
            // original exception is not attached as its cause.
            throw new ClassCastException(context.toString()
                    + " must implement OnDiscoveryListener");
        }
    }

    /**
     * Overrides must call super, or the arguments are never applied to the view.
     */
    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (nonNull(mDiscoveryView)) {
            Bundle arguments = getArguments();
            if (nonNull(arguments)) {
                mDiscoveryView.setIconDimen(
                        arguments.getInt(EXTRA_X),
                        arguments.getInt(EXTRA_Y),
                        arguments.getInt(EXTRA_WIDTH),
                        arguments.getInt(EXTRA_HEIGHT)
                );
                // -1 marks an absent icon id because getInt returns the default for a missing key;
                // missing position and size keys read as 0 instead.
                int iconResId = arguments.getInt(EXTRA_ICON_RES_ID, -1);
                if (iconResId != -1) {
                    Drawable drawable = ContextCompat.getDrawable(getContext(), iconResId);
                    if (drawable != null) {
                        mDiscoveryView.setDiscoveryIcon(drawable);
                    }
                }
            }
        }
    }

    protected abstract void setDiscoverySeen();

    public void setIconDimen(int x, int y, int width, int height) {
        if (nonNull(mDiscoveryView)) {
            mDiscoveryView.setIconDimen(x, y, width, height);
        }
    }

    /**
     * Opting out records the discovery as seen before the listener hears of the dismissal.
     */
    private void onDiscoveryDismissed(boolean isOptedOut) {
        if (isOptedOut) {
            setDiscoverySeen();
        }
        if (nonNull(mFragmentListener)) {
            mFragmentListener.onDiscoveryDismissed();
        }
    }

    public void dismiss(boolean opt) {
        if (nonNull(mDiscoveryView)) {
            mDiscoveryView.dismiss();
            // Clearing both listeners after dismissing stops later clicks on the view from
            // reaching this fragment.
            mDiscoveryView.setOnClickListener(null);
            mDiscoveryView.setOnButtonClickListener(null);
        }
        // The dismissal is reported even when no view was set.
        onDiscoveryDismissed(opt);
    }


    /**
     * Forwards the click to the host only when a listener was attached.
     */
    void buttonClicked() {
        if (nonNull(mFragmentListener)) {
            mFragmentListener.onDiscoveryButtonClick();
        }
    }
}
