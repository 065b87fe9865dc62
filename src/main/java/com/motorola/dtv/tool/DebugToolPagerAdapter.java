/*
 * Feeds a three-page debug pager: tuner controls, a transport stream list and an NCL list. The
 * fragments live in a static array that every constructor call rebuilds under a static lock, and
 * getItem returns the stored instance for each position.
 */
package com.motorola.dtv.tool;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.motorola.dtv.tool.emulator.TSListFragment;
import com.motorola.dtv.tool.ginga.NCLListFragment;

public class DebugToolPagerAdapter extends FragmentStatePagerAdapter {

    private static Fragment[] mFragments;
    private static Object mMutex = new Object();

    public DebugToolPagerAdapter(FragmentManager fm) {
        super(fm);
        synchronized (mMutex) {
            mFragments = new Fragment[3];
            mFragments[0] = new DebugTunerFragment();
            mFragments[1] = new TSListFragment();
            mFragments[2] = new NCLListFragment();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Valid positions are 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

}
