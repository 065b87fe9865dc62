/*
 * Checks the scheduled events screen: listing events, deleting one, the empty state and the add
 * button. Events are written through SchedulingDBHelper before open() builds the activity. open()
 * keeps the controller, so tearDown can take the screen down. After a delete, the test checks the
 * database, the adapter, the toast and the started service intents.
 */
package com.motorola.dtv.activity.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.addevent.AddEventActivity;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.service.scheduling.SchedulingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SchedulingActivityTest {

    private Application mApp;
    /**
     * Set only by open(); it stays null when a test never builds the screen, which tearDown
     * checks.
     */
    private ActivityController<SchedulingActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The helper keeps a copy of the rows in a static; a write drops it for this test's database.
        SchedulingDBHelper.getInstance().deleteExpiredEvents(mApp);
    }

    @After
    public void tearDown() {
        // The screen leaves the helper's listeners, which are static, as it would on leaving.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void listsScheduledEventsDeletesOneAndOpensAddEvent() {
        // Both events lie in the future, so they are not expired: a 30 minute record event two
        // hours ahead, and a watch event an hour later with no program name.
        long start = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        SchedulingDBHelper db = SchedulingDBHelper.getInstance();
        db.addEvent(mApp, 27, 5, 0x100, "Canal HD", "Jornal", start, start + TimeUnit.MINUTES.toMillis(30),
                SchedulingEntry.EVENT_TYPE_RECORD);
        db.addEvent(mApp, 27, 5, 0x100, "Canal HD", null, start + TimeUnit.HOURS.toMillis(1),
                start + TimeUnit.HOURS.toMillis(2), SchedulingEntry.EVENT_TYPE_WATCH);

        SchedulingActivity activity = open();
        ListView list = activity.findViewById(R.id.scheduling_list_lv);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        // The first row shows the channel as "5.1 Canal HD" and the program "Jornal"; the second
        // row, added with a null program, hides its program line.
        assertEquals("5.1 Canal HD", ((TextView) first.findViewById(R.id.scheduling_item_channel)).getText().toString());
        assertEquals("Jornal", ((TextView) first.findViewById(R.id.scheduling_item_program)).getText().toString());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.scheduling_item_program).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scheduling_empty_tv).getVisibility());

        // The id is read before the delete, since the adapter drops the entry.
        int deletedId = ((SchedulingEntry) adapter.getItem(0)).getId();
        // Deleting the record event leaves only the watch event in both the database and the
        // adapter, and shows the deleted toast.
        first.findViewById(R.id.scheduling_item_delete_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<SchedulingEntry> left = db.getSchedulingList(mApp);
        assertEquals(1, left.size());
        assertEquals(SchedulingEntry.EVENT_TYPE_WATCH, left.get(0).getEventType());
        assertEquals(1, adapter.getCount());
        assertEquals(mApp.getString(R.string.scheduling_add_event_deleted), ShadowToast.getTextOfLatestToast());
        Intent deleted;
        // Started services are taken in order until the deleted-event intent is reached, skipping
        // any other services started on the way. Its channel id extra must carry the deleted
        // entry's id.
        do {
            deleted = shadowOf(mApp).getNextStartedService();
        } while (!SchedulingService.ACTION_EVENT_DELETED.equals(deleted.getAction()));
        assertEquals(deletedId, deleted.getIntExtra(SchedulingService.EXTRA_CHANNEL_DB_ID, -1));

        // The add button must start AddEventActivity.
        activity.findViewById(R.id.scheduling_add_iv).performClick();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), next.getComponent().getClassName());
    }

    private SchedulingActivity open() {
        mController = Robolectric.buildActivity(SchedulingActivity.class).setup();
        return mController.get();
    }

    @Test
    public void showsTheEmptyTextWhenNothingIsScheduled() {
        SchedulingActivity activity = open();
        // With no events, the empty text shows and the list adapter is empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduling_empty_tv).getVisibility());
        assertTrue(((ListView) activity.findViewById(R.id.scheduling_list_lv)).getAdapter().isEmpty());
    }
}
