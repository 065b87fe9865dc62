/*
 * Replays a ripple on a view's background by toggling its drawable state on the main thread. start
 * posts this runnable to a main-looper Handler. Each run flips the background between
 * pressed-and-enabled and empty, then reposts itself, until stop clears the flag and removes
 * pending callbacks. setView changes the view that later runs toggle.
 */
package com.motorola.dtv.discovery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class RippleLooper implements Runnable {
    private final Handler mHandler;
    private boolean mIsRunning = false;
    private int mAnimTime;
    private View mView;

    public RippleLooper(Context context, View view) {
        mView     = view;
        mHandler  = new Handler(context.getMainLooper());
        // The pressed state is held for this long and the cleared state for twice as long, so one
        // full cycle takes three times this value.
        mAnimTime = context.getResources().getInteger(
                                  android.R.integer.config_longAnimTime);
    }

    private boolean isSameView(View view) {
        return mView.equals(view) ? true : false;
    }

    public void start() {
        // The flag keeps a second start from posting a duplicate runnable that would double the
        // toggle rate.
        if (!mIsRunning) {
            mIsRunning = true;
            mHandler.post(this);
        }
    }

    public void stop() {
        // Clears the flag and removes any posted run(), leaving the
        // background in its last state.
        mIsRunning = false;
        mHandler.removeCallbacks(this);
    }

    public void setView(View view) {
        if (!isSameView(view)) {
            mView = view;
        }
    }

    public View getView() {
        return mView;
    }

    @Override
    public void run() {
        // Once stopped, returns without touching the background or reposting, which ends the loop.
        if (!mIsRunning) return;

        /* Toggle the background between the pressed and the cleared state
         * to play the ripple repeatedly */
        final Drawable bg = mView.getBackground();
        // An empty state array means the background is currently cleared, so this step presses it.
        if (bg.getState().length == 0) {
            bg.setState(new int[]{android.R.attr.state_pressed,
                                  android.R.attr.state_enabled});
            mHandler.postDelayed(this, mAnimTime);
        }
        else {
            bg.setState(new int[]{});
            mHandler.postDelayed(this, mAnimTime * 2);
        }
    }

}
