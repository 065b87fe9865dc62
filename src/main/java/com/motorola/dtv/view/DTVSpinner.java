/*
 * Reports the opening and closing of the spinner's popup to one optional listener, and copies
 * every programmatic selection into the adapter when it is a DTVSpinnerAdapter. Opening is
 * detected in performClick, which raises a flag. Closing is inferred later in
 * onWindowFocusChanged, which fires the closed callback only while that flag is set, so each
 * closed event follows a click. Both setSelection overloads call the parent first and then copy
 * the position into the adapter.
 */
package com.motorola.dtv.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/*
 * A spinner that notifies a listener when its popup list is opened and closed, and keeps the
 * selected position of a DTVSpinnerAdapter in sync.
 */
public class DTVSpinner extends Spinner {

    public interface OnSpinnerEventsListener {
        /*
         * Callback triggered when the spinner is opened.
         */
        void onSpinnerOpened(Spinner spinner);

        /*
         * Callback triggered when the spinner is closed.
         */
        void onSpinnerClosed(Spinner spinner);
    }

    /**
     * Null until setOnSpinerEventsListener is called; every callback checks it first, so with no
     * listener the events are dropped.
     */
    private OnSpinnerEventsListener mListener;

    /**
     * True between a click and the next gain of window focus; this keeps focus changes that follow
     * no click from reporting a close.
     */
    private boolean mIsOpened = false;

    public DTVSpinner(Context context) {
        super(context);
    }

    public DTVSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTVSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DTVSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public DTVSpinner(Context context, int mode) {
        super(context, mode);
    }

    public DTVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
            int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    public DTVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
            int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }

    @Override
    public boolean performClick() {
        // The flag and the opened callback come before super.performClick, so the listener hears
        // of the opening before the parent handles the click.
        mIsOpened = true;
        if (null != mListener) {
            mListener.onSpinnerOpened(DTVSpinner.this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The popup has been dismissed once the window regains focus
        if (mIsOpened && hasFocus) {
            mIsOpened = false;
            if (null != mListener) {
                mListener.onSpinnerClosed(this);
            }
        }
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        setSelectionOnAdapter(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        setSelectionOnAdapter(position);
    }

    private void setSelectionOnAdapter(int position) {
        // With any other adapter type, or none, the adapter is left untouched, while the spinner's
        // own selection is still set by super.
        SpinnerAdapter spinnerAdapter = getAdapter();
        if (spinnerAdapter instanceof DTVSpinnerAdapter) {
            ((DTVSpinnerAdapter) spinnerAdapter).setSelectedPosition(position);

        }
    }

    public void setOnSpinerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }
}
