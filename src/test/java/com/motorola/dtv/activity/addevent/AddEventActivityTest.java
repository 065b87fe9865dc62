/*
 * Robolectric tests of the add-event screen against the app's scheduling database, seeded with one
 * channel and one service. Each test opens the activity, waits for its channel spinner to load,
 * and fills the form by clicking the date and time fields and confirming the picker dialogs. It
 * then saves and checks the stored rows, the latest toast, and whether the activity finishes. The
 * helpers idle the main looper after every click so that the posted work has run before the
 * asserts.
 */
package com.motorola.dtv.activity.addevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.UserManager;
import android.widget.Spinner;

import com.motorola.dtv.R;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.util.DTVPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddEventActivityTest {
    private static final int CHANNEL = 27;
    /**
     * Service id and name that setUp stores and that a saved event must carry.
     */
    private static final int SERVICE_ID = 0x100;

    private Application mApp;
    private AddEventActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Seeds the one channel and service the spinner is expected to list; open() waits for
        // exactly one entry.
        ServiceDBHelper.getInstance().addChannel(mApp, CHANNEL, "Canal", 5);
        ServiceDBHelper.getInstance().addService(mApp, CHANNEL, SERVICE_ID, "Canal HD", false, 0, false);
        // The helper keeps a copy of the rows in a static; a write drops it for this test's database.
        SchedulingDBHelper.getInstance().deleteExpiredEvents(mApp);
    }

    @Test
    public void warnsOnceAndAddsAReminderByHand() {
        // The first-run warning is expected with multi-user support turned on in the shadow
        // UserManager.
        shadowOf((UserManager) mApp.getSystemService(UserManager.class)).setSupportsMultipleUsers(true);
        open();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.scheduling_warning_message),
                shadowOf(warning).getMessage().toString());
        clickOk(warning);
        // Confirming the dialog stores the warning as seen, which is why the second open() at the
        // end finds no dialog.
        assertTrue(DTVPreference.getScheduleWarning(mApp));

        // A start time tomorrow keeps the event in the future, whatever the hour the test runs at.
        Calendar start = tomorrowAt(20, 0);
        mActivity.findViewById(R.id.add_event_type_play_rb).performClick();
        pickDate(R.id.add_event_from_date_tv, start);
        pickTime(R.id.add_event_from_time_tv, 20, 0);
        // The end is set to 20:45 on the same day, so the stored end must be the start plus 45
        // minutes, as asserted below.
        pickTime(R.id.add_event_to_time_tv, 20, 45);
        save();

        List<SchedulingEntry> events = SchedulingDBHelper.getInstance().getSchedulingList(mApp);
        assertEquals(1, events.size());
        SchedulingEntry event = events.get(0);
        assertEquals(SchedulingEntry.EVENT_TYPE_WATCH, event.getEventType());
        assertEquals(SERVICE_ID, event.getServiceId());
        assertEquals(CHANNEL, event.getChannelNumber());
        assertEquals("Canal HD", event.getChannelName());
        assertEquals(start.getTimeInMillis(), event.getStartTime());
        assertEquals(start.getTimeInMillis() + TimeUnit.MINUTES.toMillis(45), event.getEndTime());
        assertEquals(mApp.getString(R.string.scheduling_add_play_success), ShadowToast.getTextOfLatestToast());
        // A successful save closes the screen.
        assertTrue(mActivity.isFinishing());

        // Once seen, the warning stays away.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusesAnEndBeforeTheStartAStartInThePastAndAConflict() {
        // An existing recording from 21:00 to 22:00 tomorrow is the slot that the form's second
        // attempt overlaps.
        Calendar existing = tomorrowAt(21, 0);
        SchedulingDBHelper.getInstance().addEvent(mApp, CHANNEL, 5, SERVICE_ID, "Canal HD", "Novela",
                existing.getTimeInMillis(), existing.getTimeInMillis() + TimeUnit.HOURS.toMillis(1),
                SchedulingEntry.EVENT_TYPE_RECORD);
        open();

        pickDate(R.id.add_event_from_date_tv, tomorrowAt(0, 0));
        pickTime(R.id.add_event_from_time_tv, 20, 0);
        // End 19:00 is before start 20:00 on the same day, so the end-time check fails first.
        pickTime(R.id.add_event_to_time_tv, 19, 0);
        save();
        assertEquals(mApp.getString(R.string.scheduling_add_error_end_time), ShadowToast.getTextOfLatestToast());

        // Now 20:00 to 21:30 overlaps the existing 21:00 to 22:00 recording, so the save is
        // refused as a conflict.
        pickTime(R.id.add_event_to_time_tv, 21, 30);
        save();
        assertEquals(mApp.getString(R.string.scheduling_add_error_conflict), ShadowToast.getTextOfLatestToast());

        Calendar yesterday = tomorrowAt(0, 0);
        // Tomorrow minus two days is yesterday. With the end at 20:30, the end follows the start
        // and no longer overlaps tomorrow's recording, which leaves only the past-start error.
        yesterday.add(Calendar.DAY_OF_MONTH, -2);
        pickDate(R.id.add_event_from_date_tv, yesterday);
        pickTime(R.id.add_event_to_time_tv, 20, 30);
        save();
        assertEquals(mApp.getString(R.string.scheduling_add_error_past), ShadowToast.getTextOfLatestToast());

        // None of the three refused saves added a row, and the screen stays open.
        assertEquals(1, SchedulingDBHelper.getInstance().getSchedulingList(mApp).size());
        assertFalse(mActivity.isFinishing());
    }

    private void open() {
        mActivity = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        Spinner channels = mActivity.findViewById(R.id.add_event_channel_spinner);
        // The channel list loads off the main thread, so the form can only be used once the
        // spinner holds the seeded service.
        waitFor(() -> channels.getAdapter().getCount() == 1);
    }

    private void save() {
        mActivity.findViewById(R.id.schedule_add_save_iv).performClick();
        // Runs what the save click posted (database write, toast, finish) before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDate(int viewId, Calendar date) {
        mActivity.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Clicking the field opens a DatePickerDialog; its date is set directly and then confirmed
        // with the positive button, as a user would.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        clickOk(dialog);
    }

    private void pickTime(int viewId, int hour, int minute) {
        mActivity.findViewById(viewId).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        clickOk(dialog);
    }

    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar tomorrowAt(int hour, int minute) {
        // Seconds and milliseconds are zeroed so that the stored start time can be compared
        // exactly with the value from the pickers, which carry only hour and minute.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** Runs the main looper while the loader works on its thread, for at most 60 s. */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 60 s of wall time have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 10 ms and runs what falls due, such as results
            // posted back by the loader.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Real sleep gives the loader's background thread time to progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
