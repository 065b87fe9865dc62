/*
 * Supplies the four introduction pages to the ViewPager. Each page fragment is created on first
 * request and kept in an array, so later calls return the same instance. That includes
 * IntroActivity's direct lookups for the background video URI. The page count is the array length.
 */
package com.motorola.dtv.activity.intro;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.motorola.dtv.activity.intro.page.IntroKickstandAntennaFragment;
import com.motorola.dtv.activity.intro.page.IntroKickstandRecommendationFragment;
import com.motorola.dtv.activity.intro.page.IntroReadyFragment;
import com.motorola.dtv.activity.intro.page.IntroWelcomeFragment;
import com.motorola.dtv.activity.intro.page.VideoIntroPageFragment;

final class IntroPageAdapter extends FragmentPagerAdapter {
    /**
     * The array length sets getCount. Adding a page needs both a larger array and a new case in
     * getItem.
     */
    private VideoIntroPageFragment[] mIntroFragments = new VideoIntroPageFragment[4];

    IntroPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public VideoIntroPageFragment getItem(int position) {
        switch (position) {
            case 0:
                if (mIntroFragments[0] == null) {
                    mIntroFragments[0] = new IntroWelcomeFragment();
                }
                return mIntroFragments[0];
            case 1:
                if (mIntroFragments[1] == null) {
                    mIntroFragments[1] = new IntroKickstandAntennaFragment();
                }
                return mIntroFragments[1];
            case 2:
                if (mIntroFragments[2] == null) {
                    mIntroFragments[2] = new IntroKickstandRecommendationFragment();
                }
                return mIntroFragments[2];
            case 3:
                if (mIntroFragments[3] == null) {
                    mIntroFragments[3] = new IntroReadyFragment();
                }
                return mIntroFragments[3];
        }

        // Any position other than 0 to 3 yields null, and IntroActivity checks for this before
        // using the page.
        return null;
    }

    @Override
    public int getCount() {
        return mIntroFragments.length;
    }
}
