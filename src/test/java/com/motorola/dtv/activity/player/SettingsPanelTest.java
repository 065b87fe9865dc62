/*
 * Drives the player screen's settings panel in Robolectric the way a user would, and checks what
 * each row writes to DTVPreference. Each test starts from a PlayerScreenHost with the settings
 * panel already shown. The private helpers find a row by its title text and click or flip it. They
 * then answer whatever dialog opens, through radio options, a password field or a seek bar, and
 * idle the host after every action so posted work has run before the asserts. Results are read
 * back from DTVPreference, row spinner text, toasts and started intents.
 */
package com.motorola.dtv.activity.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.customsettings.AboutFragment;
import com.motorola.dtv.activity.player.customsettings.OpenSourceFragment;
import com.motorola.dtv.activity.player.customsettings.SettingsFragment;
import com.motorola.dtv.player.SleepAlarmReceiver;
import com.motorola.dtv.util.DTVPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings panel of the player screen, row by row, the way a user works it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
    /**
     * Host started fresh for every test in setUp and closed in tearDown; every UI helper idles
     * through it.
     */
    private PlayerScreenHost mHost;
    private PlayerActivity mActivity;

    @Before
    public void setUp() {
        mHost = PlayerScreenHost.start();
        mActivity = mHost.activity();
        // The panel must be on screen before any test, because row() looks up the SettingsFragment
        // by its tag and fails otherwise; idling lets the fragment transaction commit.
        mActivity.showSettings(false);
        mHost.idle();
    }

    @After
    public void tearDown() {
        // Closing the host after each test keeps one test's player from running on into the next.
        mHost.close();
    }

    /**
     * Returns the row whose settings_title text matches the given string resource. Only the direct
     * children of setting_list inside the SettingsFragment, found by its simple class name tag,
     * are searched. An unknown title ends the test with an AssertionError that names it, rather
     * than a null view later.
     */
    private View row(int titleRes) {
        Fragment settings = mActivity.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getSimpleName());
        ViewGroup list = settings.requireView().findViewById(R.id.setting_list);
        String title = mActivity.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.settings_title);
            // contentEquals compares against whatever CharSequence the TextView holds, styled or
            // not; children without a title view are skipped.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Clicks the whole row rather than a child view, then idles so any dialog or fragment it opens
     * exists before the caller looks for it.
     */
    private void click(int titleRes) {
        row(titleRes).performClick();
        mHost.idle();
    }

    /** A switch row reacts to the lift of a finger on its switch. */
    private void flip(int titleRes) {
        View toggle = row(titleRes).findViewById(R.id.settings_switch);
        // Down time and event time are both now and the point is 0,0; only the up event is sent,
        // with no down before it.
        long now = SystemClock.uptimeMillis();
        toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        mHost.idle();
    }

    /**
     * getLatestDialog keeps returning a dialog after it is dismissed, so the isShowing check is
     * what lets dialogShown tell that a flow has closed everything.
     */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog");
        }
        return dialog;
    }

    /**
     * Turns dialog()'s failure into false, so a test can assert that no dialog is left open.
     */
    private boolean dialogShown() {
        try {
            dialog();
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * The option number is used as a view id inside the settings_options group, so choose(2)
     * clicks the radio button whose id is 2.
     */
    private void choose(int option) {
        ((RadioButton) dialog().findViewById(R.id.settings_options).findViewById(option)).performClick();
        mHost.idle();
    }

    /**
     * Types into the password field of the dialog showing at that moment and presses its positive
     * button. Because each call picks the current dialog, two calls in a row answer two dialogs in
     * turn, as in the password change.
     */
    private void password(String text) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(text);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        mHost.idle();
    }

    /**
     * Sets the seek bar of the current dialog and confirms it. The tests expect the stored value
     * to be one above the progress set here: 44 gives a 45 minute sleep timer, and 39 gives a
     * battery limit of 40.
     */
    private void custom(int progress) {
        Dialog dialog = dialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(progress);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        mHost.idle();
    }

    /**
     * Reads the text a spinner row shows for its current choice.
     */
    private String spinnerText(int titleRes) {
        return ((TextView) row(titleRes).findViewById(R.id.spinner_title)).getText().toString();
    }

    @Test
    public void darkThemeRestartsTheActivity() {
        // Option 1 of the theme dialog stores dark. The activity then finishes and starts
        // PlayerActivity again, which is checked through the next started intent.
        click(R.string.settings_theme);
        choose(1);
        assertTrue(DTVPreference.isDarkTheme(mActivity));
        assertTrue(mActivity.isFinishing());
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void captionsRatioAndAutoHdSwitch() {
        // The starting caption state is not assumed. The switch is turned on first if needed, so
        // the later flip is known to turn it off.
        if (!DTVPreference.getCaption(mActivity)) {
            flip(R.string.settings_caption);
        }
        assertTrue(DTVPreference.getCaption(mActivity));
        // A caption text is pushed through the player so that turning captions off has something
        // to clear; the view must end up empty and not visible.
        mHost.player().newCaptionAvailable("LEGENDA");
        mHost.idle();
        flip(R.string.settings_caption);
        assertFalse(DTVPreference.getCaption(mActivity));
        TextView caption = mActivity.findViewById(R.id.caption);
        assertEquals("", caption.getText().toString());
        assertTrue(caption.getVisibility() != View.VISIBLE);

        click(R.string.settings_ratio);
        ViewGroup options = dialog().findViewById(R.id.settings_icon_options);
        // The ratio dialog's icon options carry their ratio value as an Integer tag; the last one
        // is picked, and its tag must be the stored ratio.
        View last = options.getChildAt(options.getChildCount() - 1);
        last.performClick();
        mHost.idle();
        assertEquals((int) (Integer) last.getTag(), DTVPreference.getScreenRatio(mActivity));

        // The auto switch is only checked to invert, whatever value it starts from.
        boolean auto = DTVPreference.getAutoSwitch(mActivity);
        flip(R.string.settings_auto_switch);
        assertEquals(!auto, DTVPreference.getAutoSwitch(mActivity));
    }

    @Test
    public void parentalControlPasswordAndAgeRating() {
        // Turning it on first sets a password.
        flip(R.string.settings_parental);
        password("1234");
        assertTrue(DTVPreference.getParentalRating(mActivity));
        assertEquals("1234", DTVPreference.getPassword(mActivity));
        assertEquals(mActivity.getString(R.string.settings_parental_password_set),
                ShadowToast.getTextOfLatestToast());

        // The age rating asks for it; a wrong one is refused and the dialog stays.
        click(R.string.settings_age);
        // The retry works because password() takes whatever dialog is showing. After the correct
        // password, the age options open; choice 3 is stored as 3 and the row shows "14".
        password("9999");
        assertEquals(mActivity.getString(R.string.settings_incorrect_password),
                ShadowToast.getTextOfLatestToast());
        password("1234");
        choose(3);
        assertEquals(3, DTVPreference.getAge(mActivity));
        assertEquals("14", spinnerText(R.string.settings_age));

        // Change: the old password, then the new one.
        click(R.string.settings_password);
        password("1234");
        password("5678");
        assertEquals("5678", DTVPreference.getPassword(mActivity));
        // Once the old and new passwords are both entered, no dialog may remain open.
        assertFalse(dialogShown());
    }

    @Test
    public void gestureSwitchesTurnEachGestureOff() {
        // Each switch is flipped once and must end off, so each is expected to start on.
        flip(R.string.settings_gesture_swipe_switch);
        flip(R.string.settings_gesture_mute_switch);
        flip(R.string.settings_gesture_volume_switch);
        flip(R.string.settings_gesture_brightness_switch);
        assertFalse(DTVPreference.getSwipeGestureSwitch(mActivity));
        assertFalse(DTVPreference.getMuteGestureSwitch(mActivity));
        assertFalse(DTVPreference.getVolumeGestureSwitch(mActivity));
        assertFalse(DTVPreference.getBrightnessGestureSwitch(mActivity));
    }

    @Test
    public void sleepTimerPresetCountsDownAndIsCancelledByATap() {
        click(R.string.settings_sleep);
        // Option 2 of the sleep dialog stores 30 minutes.
        choose(2);
        assertEquals(30, DTVPreference.getSleepTimer(mActivity));
        // The alarm fires a minute ahead, and the last seconds count down on the player.
        new SleepAlarmReceiver().onReceive(mActivity,
                new Intent(mActivity, SleepAlarmReceiver.class).setAction("com.motorola.dtv.SLEEP_TIMER"));
        mHost.waitFor(() -> mActivity.findViewById(R.id.sleeptimer_countdown_container)
                .getVisibility() == View.VISIBLE);
        assertTrue(((TextView) mActivity.findViewById(R.id.sleeptimer_countdown)).getText()
                .toString().startsWith("TV turns off in "));
        // Tapping the countdown cancels the timer: the container goes away and the stored timer is
        // back to 0.
        mActivity.findViewById(R.id.sleeptimer_countdown_container).performClick();
        mHost.idle();
        assertEquals(View.GONE, mActivity.findViewById(R.id.sleeptimer_countdown_container).getVisibility());
        assertEquals(0, DTVPreference.getSleepTimer(mActivity));

        // The last option asks for minutes.
        String[] options = mActivity.getResources().getStringArray(R.array.settings_sleep_options);
        click(R.string.settings_sleep);
        choose(options.length - 1);
        custom(44);
        assertEquals(45, DTVPreference.getSleepTimer(mActivity));
    }

    @Test
    public void customSleepTimerMovedOneStepFromWhereItStarts() {
        String[] options = mActivity.getResources().getStringArray(R.array.settings_sleep_options);
        click(R.string.settings_sleep);
        choose(options.length - 1);
        // The bar opens on 60 minutes; one step further gives 61.
        SeekBar bar = dialog().findViewById(R.id.seek_bar);
        custom(bar.getProgress() + 1);
        assertEquals(61, DTVPreference.getSleepTimer(mActivity));
    }

    @Test
    public void batteryLimitPresetAndCustom() {
        click(R.string.settings_battery);
        // Preset option 1 stores a limit of 15. The last, custom option with progress 39 then
        // stores 40 and also records the chosen option index, which is the array's last.
        choose(1);
        assertEquals(15, DTVPreference.getBatteryLimit(mActivity));
        String[] options = mActivity.getResources().getStringArray(R.array.settings_battery_options);
        click(R.string.settings_battery);
        choose(options.length - 1);
        custom(39);
        assertEquals(40, DTVPreference.getBatteryLimit(mActivity));
        assertEquals(options.length - 1, DTVPreference.getBatteryLimitOption(mActivity));
    }

    @Test
    public void storageRecordingQualityAndInteractiveApps() {
        click(R.string.settings_storage);
        // Option 0 stores storage location 0.
        choose(0);
        assertEquals(0, DTVPreference.getStoreLocation(mActivity));

        // The quality row is offered on devices with HD support.
        DTVPreference.setSupportsHD(mActivity, true);
        // The panel is closed with back and shown again after the flag changes, so row() searches
        // a row list built with HD support set.
        mActivity.onBackPressed();
        mActivity.showSettings(false);
        mHost.idle();
        click(R.string.settings_recording_quality);
        // Option 1 turns high quality recording off, and the row then reads "Low".
        choose(1);
        assertFalse(DTVPreference.isHighQualityRecording(mActivity));
        assertEquals("Low", spinnerText(R.string.settings_recording_quality));

        // As with auto switch, the interactive row is only checked to invert.
        boolean interactive = DTVPreference.getInteractiveService(mActivity);
        flip(R.string.settings_interactive);
        assertEquals(!interactive, DTVPreference.getInteractiveService(mActivity));
    }

    @Test
    public void resetRestoresTheDefaults() {
        // Two settings are moved off their defaults first, the mute gesture off and a 15 minute
        // sleep timer, so the reset has something to undo.
        flip(R.string.settings_gesture_mute_switch);
        click(R.string.settings_sleep);
        choose(1);
        assertEquals(15, DTVPreference.getSleepTimer(mActivity));

        click(R.string.settings_reset);
        assertTrue(DTVPreference.getMuteGestureSwitch(mActivity));
        assertEquals(0, DTVPreference.getSleepTimer(mActivity));
        // Besides the stored value, the sleep row's text must return to the first entry of the
        // options array.
        assertEquals(mActivity.getResources().getStringArray(R.array.settings_sleep_options)[0],
                spinnerText(R.string.settings_sleep));
    }

    @Test
    public void aboutAndOpenSourceLicenses() {
        click(R.string.settings_about);
        Fragment about = mActivity.getSupportFragmentManager()
                .findFragmentByTag(AboutFragment.class.getSimpleName());
        assertNotNull(about);
        assertTrue(((TextView) about.requireView().findViewById(R.id.settings_copyright)).getText()
                .toString().startsWith("Version "));
        // The open source entry opens OpenSourceFragment, whose WebView must have loaded the
        // license page from the app's assets.
        about.requireView().findViewById(R.id.open_source).performClick();
        mHost.idle();
        Fragment licenses = mActivity.getSupportFragmentManager()
                .findFragmentByTag(OpenSourceFragment.class.getSimpleName());
        WebView page = licenses.requireView().findViewById(R.id.open_source_text);
        assertEquals("file:///android_asset/license.html", shadowOf(page).getLastLoadedUrl());
    }
}
