/*
 * Runs the app through StartApp and advances it only with runUntil, whose boolean says whether the
 * condition held before the timeout. Each step waits on the top activity of StartApp's task or on
 * the exit dialog rather than on fixed delays, so the steps follow one another in order.
 */
package com.motorola.dtv.activity.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.intro.IntroActivity;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.host.StartApp;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.PlayerTuneState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * A new user's first run on the phone of the start command: launcher, intro, the mod starts, the
 * first scan finds channel 27 of ts/27.ts, the player plays it; Exit then leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Two minutes per runUntil, the bound for each wait including the one that spans mod start-up
     * and the first scan.
     */
    private static final long TIMEOUT_MS = 120000;

    private final StartApp mPhone = new StartApp();

    @Test
    public void exitFromThePlayerOfTheFirstRunLeavesTheApp() throws Exception {
        mPhone.boot("intro");
        assertTrue(mPhone.runUntil(() -> top() instanceof IntroActivity, TIMEOUT_MS));
        top().findViewById(R.id.btn_ok).performClick();
        assertTrue(mPhone.runUntil(() -> top() instanceof PlayerActivity
                && ChannelController.getInstance().getTuneState() == PlayerTuneState.PLAYING, TIMEOUT_MS));

        // The test expects Back on the playing screen to raise a dialog rather than end the task
        // at once.
        top().onBackPressed();
        assertTrue(mPhone.runUntil(() -> exitDialog() != null, TIMEOUT_MS));
        exitDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // An empty task means every activity of the app has finished.
        assertTrue(mPhone.runUntil(() -> mPhone.task().isEmpty(), TIMEOUT_MS));
    }

    /**
     * Treats the last entry of StartApp's task as the top activity; returns null for an empty
     * task, so the instanceof checks in the waits are simply false.
     */
    private Activity top() {
        List<Activity> task = mPhone.task();
        return task.isEmpty() ? null : task.get(task.size() - 1);
    }

    /**
     * Returns the latest alert dialog only if it is showing and its title equals exit_dialog_title
     * resolved through the top activity, otherwise null. An earlier or unrelated dialog therefore
     * does not end the wait. The top() != null check must come first because getString is called
     * on it.
     */
    private AlertDialog exitDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && top() != null
                && top().getString(R.string.exit_dialog_title).equals(String.valueOf(shadowOf(dialog).getTitle()))
                ? dialog : null;
    }
}
