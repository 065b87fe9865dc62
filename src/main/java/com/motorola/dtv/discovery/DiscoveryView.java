package com.motorola.dtv.discovery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.motorola.dtv.R;

/**
 * The discovery overlay: a dimmed layer over the screen that shows the discovered icon at the
 * place of the real one (x, y, width, height in this view's coordinates), with the texts and the
 * optional button its layout declares.
 */
public class DiscoveryView extends FrameLayout {
    private ImageView mIcon;
    private View mButton;

    public DiscoveryView(Context context) {
        super(context);
    }

    public DiscoveryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoveryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIcon = findViewById(R.id.discovery_icon);
        mButton = findViewById(R.id.discovery_button);
    }

    public void setIconDimen(int x, int y, int width, int height) {
        if (mIcon != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mIcon.getLayoutParams();
            // A size of 0 keeps the icon's own size.
            int newWidth = ((width > 0) && (height > 0)) ? width : params.width;
            int newHeight = ((width > 0) && (height > 0)) ? height : params.height;
            // The host reports the position on every layout pass; only a change lays out again.
            if ((params.leftMargin != x) || (params.topMargin != y)
                    || (params.width != newWidth) || (params.height != newHeight)) {
                params.width = newWidth;
                params.height = newHeight;
                params.leftMargin = x;
                params.topMargin = y;
                mIcon.setLayoutParams(params);
            }
        }
    }

    public void setDiscoveryIcon(Drawable drawable) {
        if (mIcon != null) {
            mIcon.setImageDrawable(drawable);
        }
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        if (mButton != null) {
            mButton.setOnClickListener(listener);
        }
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }
}
