/*
 * Vertical container that fills itself from a SettingsAdapter, with one child view per settings
 * item and a thin themed divider between rows. Child touches are not split, and a no-op click
 * listener makes the container itself clickable.
 */
package com.motorola.dtv.activity.player.customsettings;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.motorola.dtv.R;
import com.motorola.dtv.util.ThemeUtils;

public class SettingsLinearLayout extends LinearLayout {

    public SettingsLinearLayout(Context context) {
        super(context);
        init();
    }

    public SettingsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SettingsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public SettingsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // With splitting off, a multi-touch gesture goes to a single child, so two rows cannot be
        // pressed at the same time.
        setMotionEventSplittingEnabled(false);
    }

    private View.OnClickListener mStubClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Clears the old rows first, so calling it again rebuilds the list instead of appending. With
     * three items where item 1 is a subtitle, the children are item 0, a divider, item 1 and item
     * 2, four in all; one item gives one child and zero items give none.
     */
    public void setAdapter(SettingsAdapter adapter, FragmentManager manager) {
        removeAllViews();

        Context context = getContext();
        int count = adapter.getCount();

        // The last item is added after the loop, so no divider ever follows it.
        if (count > 1) {
            for (int i = 0; i < count - 1; i++) {
                addView(adapter.getView(i, context, manager));
                if (!adapter.isSubtitle(i)) {
                    ImageView dividerBar = new ImageView(context);
                    dividerBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.settings_action_divider_height)));
                    // The divider takes its color from the theme's backgroundPrimary attribute and
                    // its height in pixels from a dimen resource.
                    int color = ThemeUtils.getResourceFromTheme(getContext(), R.attr.backgroundPrimary);
                    dividerBar.setBackgroundColor(color);
                    addView(dividerBar);
                }
            }
            addView(adapter.getView(count - 1, context, manager));
        } else if (count == 1) {
            addView(adapter.getView(0, context, manager));
        }

        // Stub listener so the layout itself consumes clicks.
        setOnClickListener(mStubClickListener);
    }
}
