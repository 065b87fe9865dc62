/*
 * Shows the introduction as pages in a ViewPager over a background VideoView. Each page selection
 * moves the navigation dots, switches the video to the one the selected page fragment supplies,
 * and sets which bottom-bar buttons show and their colour. Back and forward buttons step the pager
 * by one page. The OK button records that the introduction was seen and passes control to the
 * application's startApp. onStart re-enters immersive mode and starts the current page's video.
 */
package com.motorola.dtv.activity.intro;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.motorola.dtv.DTVPlayerApplication;
import com.motorola.dtv.R;
import com.motorola.dtv.activity.intro.page.VideoIntroPageFragment;
import com.motorola.dtv.intro.IntroPreferences;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.view.NavigationDotsView;

public class IntroActivity extends FragmentActivity {

    private static final String TAG = "IntroActivity";

    private Button mOkButton;
    private ImageButton mForwardButton;
    private ImageButton mBackButton;
    private NavigationDotsView mNavigationDotsView;

    private ViewPager mViewPager;
    private IntroPageAdapter mPageAdapter;
    private VideoView mVideoView;

    /**
     * Kept in a field so that onDestroy can remove the same listener instance it added in
     * onCreate.
     */
    private final ViewPager.OnPageChangeListener mPageListener =
            new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                    //Do nothing
                }

                @Override
                public void onPageSelected(int position) {
                    mNavigationDotsView.selectItem(position);

                    // Update the background video
                    VideoIntroPageFragment page = mPageAdapter.getItem(position);
                    // getItem returns null for positions outside 0 to 3, so the video is only
                    // changed for a known page.
                    if (page != null) {
                        mVideoView.setVideoURI(page.getVideoURIForConfiguration(IntroActivity.this));
                        mVideoView.start();
                    }

                    // With four pages, page 0 hides back and OK and uses the light colour. Page 3
                    // shows back and OK, hides forward, and uses the dark colour. Pages 1 and 2
                    // show both arrows, hide OK, and use the light colour.
                    if (position == 0) {
                        showFirstPageBottomBar();
                        applyLightTheme();
                    } else if (position == mPageAdapter.getCount() - 1) {
                        showRegularPageBottomBar();
                        applyDarkTheme();
                    } else {
                        showLastPageBottomBar();
                        applyLightTheme();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    //Do nothing
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        mViewPager = findViewById(R.id.vp_intro_content);
        mPageAdapter = new IntroPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.addOnPageChangeListener(mPageListener);

        mOkButton = findViewById(R.id.btn_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The seen flag is stored before startApp runs, so it is already saved when the
                // app moves on.
                IntroPreferences.setSeenIntroduction(getApplicationContext());
                ((DTVPlayerApplication) getApplication()).startApp(IntroActivity.this, true);
            }
        });
        mBackButton = findViewById(R.id.btn_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons are hidden at the ends, and ViewPager clamps an out-of-range index,
                // so stepping past page 0 or the last page stays in range.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });
        mForwardButton = findViewById(R.id.btn_forward);
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
        mNavigationDotsView = findViewById(R.id.nav_intro_dots);
        mVideoView = findViewById(R.id.vv_intro);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flags are applied again on each start, so immersive mode returns after the activity
        // comes back to the foreground.
        goFullScreen();

        // The page listener only fires on page changes. The video for the page already showing is
        // therefore started here, both on first display and after returning from the background.
        VideoIntroPageFragment page = mPageAdapter.getItem(mViewPager.getCurrentItem());
        if (page != null) {
            Uri uri = page.getVideoURIForConfiguration(this);
            Logger.d(TAG, "rendering video at " + uri);
            mVideoView.setVideoURI(uri);
            mVideoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops page callbacks from reaching the views after the activity is
        // destroyed.
        mViewPager.removeOnPageChangeListener(mPageListener);
    }

    /**
     * Turns on immersive fullscreen mode
     */
    private void goFullScreen() {
        // With IMMERSIVE_STICKY, the status and navigation bars stay hidden and only show briefly
        // after a swipe. The LAYOUT flags let the content draw behind where the bars would be.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void showFirstPageBottomBar() {
        mBackButton.setVisibility(View.INVISIBLE);
        mForwardButton.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.GONE);
    }

    private void showRegularPageBottomBar() {
        mBackButton.setVisibility(View.VISIBLE);
        mForwardButton.setVisibility(View.INVISIBLE);
        mOkButton.setVisibility(View.VISIBLE);
    }

    private void showLastPageBottomBar() {
        mBackButton.setVisibility(View.VISIBLE);
        mForwardButton.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.GONE);
    }

    /**
     * The same four views are recoloured as in applyLightTheme, so the two methods overwrite each
     * other fully.
     */
    private void applyDarkTheme() {
        int color = ContextCompat.getColor(this, R.color.intro_primary_dark);

        mOkButton.setTextColor(color);
        mBackButton.setColorFilter(color);
        mForwardButton.setColorFilter(color);
        mNavigationDotsView.setColorFilter(color);
    }

    private void applyLightTheme() {
        int color = ContextCompat.getColor(this, R.color.intro_primary_light);

        mOkButton.setTextColor(color);
        mBackButton.setColorFilter(color);
        mForwardButton.setColorFilter(color);
        mNavigationDotsView.setColorFilter(color);
    }

}
