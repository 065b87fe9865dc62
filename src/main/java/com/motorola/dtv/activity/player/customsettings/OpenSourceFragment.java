/*
 * Shows the open-source license text in the settings area. The view loads a bundled HTML asset
 * into a WebView and sizes its free space from the same width-ratio resource as the other settings
 * panels. It closes through the host's OnFragmentChangeListener when the transparent area is
 * tapped. onAttach supplies that listener and throws if the host activity does not implement it.
 */
package com.motorola.dtv.activity.player.customsettings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.OnFragmentChangeListener;

public class OpenSourceFragment extends Fragment {

    private OnFragmentChangeListener mFragmentListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_open_source, container, false);

        configureDimensions(view);

        WebView webView = view.findViewById(R.id.open_source_text);
        webView.loadUrl("file:///android_asset/license.html");
        // Transparent so the panel's own background shows behind the page text.
        webView.setBackgroundColor(Color.TRANSPARENT);

        View transparentArea = view.findViewById(R.id.settings_transparent_area);
        if (transparentArea != null) {
            transparentArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragmentListener.hideFragment();
                }
            });
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mFragmentListener = (OnFragmentChangeListener) context;
        } catch (ClassCastException e) {
            // Fails early with a readable message instead of a later cast or null error in a click
            // handler.
            throw new ClassCastException(context.toString() + " must implement OnFragmentChangeListener");
        }
    }

    /**
     * Same calculation as in the other settings panels: the float resource becomes the guideline's
     * percent position.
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
     * Does nothing while no view exists, so it can be called before creation or after the view is
     * destroyed.
     */
    public void reconfigureViews() {
        View fragmentView = getView();
        if (fragmentView != null) {
            configureDimensions(fragmentView);
        }
    }
}
