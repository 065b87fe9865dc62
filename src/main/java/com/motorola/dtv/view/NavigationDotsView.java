package com.motorola.dtv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.motorola.dtv.R;

/**
 * This class represents a small view that contains circle group for the pages
 * inicator funcionality.
 */
public class NavigationDotsView extends LinearLayout {

    /**
     * The number of dots that are shown by default.
     */
    private final static int DEFAULT_NUM_OF_DOTS = 5;

    /**
     * The number of dots that will be shown.
     */
    private int mNumberOfDots;

    /**
     * The current selected dot.
     */
    private View mCurrentSelectedDot;

    /**
     * Creates a new {@link NavigationDotsView} with default number of dots.
     *
     * @param context
     *            the parent Context of the View that will be created.
     */
    public NavigationDotsView(final Context context) {
        super(context);
        // No attributes are read here, so this constructor always builds five dots.
        mNumberOfDots = DEFAULT_NUM_OF_DOTS;
        init();
    }

    /**
     * Creates a new {@link NavigationDotsView}.
     *
     * @param context
     *            the parent Context of the View that will be created.
     * @param attrs
     *            the XML attributes from where the properties will be readed.
     */
    public NavigationDotsView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    /**
     * Creates a new {@link NavigationDotsView}.
     *
     * @param context
     *            the parent Context of the View that will be created.
     * @param attrs
     *            the XML attributes from where the properties will be readed.
     * @param defStyle
     *            the default style for the View that will be created.
     */
    public NavigationDotsView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Creates a new {@link NavigationDotsView}.
     *
     * @param context
     *            the parent Context of the View that will be created.
     * @param attrs
     *            the XML attributes from where the properties will be readed.
     * @param defStyle
     *            the default style for the View that will be created.
     * @param defStyleRes the resource to style res for the View that will be created.
     */
    public NavigationDotsView(final Context context, final AttributeSet attrs, final int defStyle,
                              final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        final TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavigationDotsView,
                        defStyle, defStyleRes);
        try {
            // Index 0 is the first attribute in R.styleable.NavigationDotsView. When it is not
            // set, five dots are used.
            mNumberOfDots =
                    a.getInteger(0,
                            DEFAULT_NUM_OF_DOTS);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading the value throws.
            a.recycle();
        }

        init();
    }

    /**
     * private initialization
     */
    private void init() {
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // A count of zero or less adds no dots, and the later selectItem(0) then does nothing.
        for (int i = 0; i < mNumberOfDots; i++) {
            // Inflated without a parent, so the root's layout attributes are not applied and
            // addView supplies default ones. The layout's root must be an ImageView or the cast
            // fails.
            ImageView dot =
                (ImageView) inflate(context, R.layout.view_navigation_dot, null);
            dot.setImageResource(R.drawable.page_dot);
            addView(dot);
        }

        // Selects the first item by default
        selectItem(0);
    }

    /**
     * Clears and removes the previous added dots
     */
    private void clearDots() {
        removeAllViews();
    }

    /**
     * select the dot at the given position.
     *
     * @param position the new position of the current view
     */
    public void selectItem(final int position) {
        // Out-of-range positions are ignored and the previous selection stays.
        if (getChildCount() > position && position >= 0) {
            // Clearing the old dot keeps at most one dot selected.
            if (mCurrentSelectedDot != null) {
                mCurrentSelectedDot.setSelected(false);
            }

            View view = getChildAt(position);
            view.setSelected(true);
            mCurrentSelectedDot = view;
        }
    }

    /**
     * Set a color to be used as a filter mask for all the child {@link ImageView} components that
     * are contained inside this view.
     *
     * @param color the color to be used as a filter mask.
     */
    public void setColorFilter(final int color) {
        // Only the dots present now are tinted. Dots rebuilt by setNumberOfDots do not get this
        // filter.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                iv.setColorFilter(color);
            }
        }
    }

    public int getNumberOfDots() {
        return mNumberOfDots;
    }

    /**
     * Set the number of dots that will be shown.
     *
     * @param numberOfDots The number of dots that will be shown.
     */
    public void setNumberOfDots(final int numberOfDots) {
        // The old dots must go first, or init would append the new ones after them.
        // mCurrentSelectedDot still points at a removed dot until init selects the new first one.
        clearDots();
        mNumberOfDots = numberOfDots;
        init();
    }

}
