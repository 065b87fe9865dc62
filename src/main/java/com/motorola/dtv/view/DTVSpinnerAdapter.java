package com.motorola.dtv.view;

import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * A spinner adapter that keeps track of the position of the currently selected item.
 */
public abstract class DTVSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Starts at the first item. It is never checked against getCount, so it may name a position
     * outside the list.
     */
    private int mSelectedPosition = 0;

    /**
     * set the position of the current selected item
     *
     * @param position int: the position of the selected item
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    /**
     * get the position of the current selected item
     */
    public int getSelectedPosition() {
        return mSelectedPosition;
    }
}
