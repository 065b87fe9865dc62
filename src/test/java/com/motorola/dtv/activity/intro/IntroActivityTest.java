/*
 * Checks the intro screen under Robolectric by driving its pager only through the back, forward
 * and OK buttons. After each click it asserts the current page and which buttons are shown. At the
 * end, OK must record the intro as seen and start another activity.
 */
package com.motorola.dtv.activity.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;


import androidx.viewpager.widget.ViewPager;

import com.motorola.dtv.R;
import com.motorola.dtv.intro.IntroPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void pagesAreWalkedWithForwardAndBackAndOkLeavesTheIntro() {
        // setup() runs the lifecycle to resumed, so the views exist and their first visibilities
        // are already set.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_intro_content);
        View back = activity.findViewById(R.id.btn_back);
        View forward = activity.findViewById(R.id.btn_forward);
        View ok = activity.findViewById(R.id.btn_ok);

        // Four pages, indexes 0 to 3; on page 0 back is INVISIBLE (it keeps its space) while OK is
        // GONE.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.GONE, ok.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());

        forward.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, ok.getVisibility());

        // Two more clicks from page 1 reach page 3, the last one, where forward hides and OK
        // appears.
        forward.performClick();
        forward.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals(View.INVISIBLE, forward.getVisibility());

        back.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, ok.getVisibility());

        // Returns from page 2 to page 3 so that OK is shown again before it is clicked.
        forward.performClick();
        ok.performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(IntroPreferences.hasSeenIntroduction(app));
        // Only checks that some activity was started after OK, not which one.
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }
}
