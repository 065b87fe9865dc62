package com.motorola.dtv.activity.epg;

import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.descriptor;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.isdbt.TsPackets;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.player.ParserTaps;
import com.motorola.dtv.player.service.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The guide of the service being watched: the tune sets the current service, and its EIT
 * present/following (tomorrow 20:00 for 30 minutes, then 21:00 for an hour) reaches the EPG the
 * way the tuner's stream does, through ChannelController's parser.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideActivityTest {
    private static final int CHANNEL = 27;
    private static final int SERVICE_ID = 0x0101;

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The helper keeps a copy of the rows in a static; a write drops it for this test's database.
        SchedulingDBHelper.getInstance().deleteExpiredEvents(mApp);
        ServiceDBHelper.getInstance().addChannel(mApp, CHANNEL, "Canal", 5);
        ServiceDBHelper.getInstance().addService(mApp, CHANNEL, SERVICE_ID, "Canal HD", false, 0, false);
        ServiceEntry entry = ServiceDBHelper.getInstance().getServiceList(mApp, false).get(0);

        ChannelController channels = ChannelController.getInstance();
        channels.tuneChannel(entry, false, ChannelController.PRIMARY_AUDIO_TAG, CheckinChannelChange.LIST);
        TSParser parser = ParserTaps.newParser(null);
        channels.playService(new Service(SERVICE_ID), ChannelController.PRIMARY_AUDIO_TAG);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        byte[] ts = new TsPackets()
                .addSection(0x12, eit(0, 1, tomorrow, 0x20, 0x30, "Jornal"))
                .addSection(0x12, eit(1, 2, tomorrow, 0x21, 0x60, "Novela"))
                .addNull(3).toByteArray();
        parser.parse(ts, ts.length);
        waitFor(() -> channels.getEPGEvents().size() == 2);
    }

    @After
    public void tearDown() {
        ChannelController.getInstance().reset();
    }

    @Test
    public void opensAtAPositionShowsTheEpgAndSchedulesAndCancelsFromIt() {
        Intent intent = new Intent(mApp, ProgramGuideActivity.class).putExtra("initial_position", 1);
        ProgramGuideActivity activity = Robolectric.buildActivity(ProgramGuideActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        ProgramGuideAdapter adapter = (ProgramGuideAdapter) list.getAdapter();

        assertEquals("Canal HD", ((TextView) activity.findViewById(R.id.channel_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_guide).getVisibility());
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.getCurrentGuidePosition());
        View onAir = adapter.getView(0, null, list);
        assertEquals("Jornal", ((TextView) onAir.findViewById(R.id.tv_program_name)).getText().toString());
        assertEquals(View.GONE, onAir.findViewById(R.id.tv_schedule_record).getVisibility());
        View next = adapter.getView(1, null, list);
        assertTrue(next.isActivated());
        assertEquals("Novela", ((TextView) next.findViewById(R.id.tv_program_name)).getText().toString());

        // Record the next program; the storage permission is already granted.
        next.findViewById(R.id.tv_schedule_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<SchedulingEntry> events = SchedulingDBHelper.getInstance().getSchedulingList(mApp);
        assertEquals(1, events.size());
        EPGData novela = ChannelController.getInstance().getEPGEvents().get(1);
        SchedulingEntry recording = events.get(0);
        assertEquals(SchedulingEntry.EVENT_TYPE_RECORD, recording.getEventType());
        assertEquals("Novela", recording.getProgramName());
        assertEquals(SERVICE_ID, recording.getServiceId());
        assertEquals(novela.getStartTime(), recording.getStartTime());
        assertEquals(novela.getEndTime(), recording.getEndTime());
        assertEquals(mApp.getString(R.string.scheduling_add_record_success), ShadowToast.getTextOfLatestToast());

        // The row now shows the recording, which blocks a reminder; tapping it again cancels it.
        next = adapter.getView(1, null, list);
        assertEquals(recording.getId(), next.findViewById(R.id.tv_schedule_record).getTag());
        assertFalse(next.findViewById(R.id.tv_schedule_play).isEnabled());
        next.findViewById(R.id.tv_schedule_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SchedulingDBHelper.getInstance().getSchedulingList(mApp).isEmpty());
        assertEquals(mApp.getString(R.string.scheduling_add_event_deleted), ShadowToast.getTextOfLatestToast());

        adapter.getView(1, null, list).findViewById(R.id.tv_schedule_play).performClick();
        events = SchedulingDBHelper.getInstance().getSchedulingList(mApp);
        assertEquals(1, events.size());
        assertEquals(SchedulingEntry.EVENT_TYPE_WATCH, events.get(0).getEventType());
        assertEquals(mApp.getString(R.string.scheduling_add_play_success), ShadowToast.getTextOfLatestToast());
    }

    /** EIT present/following section of SERVICE_ID with one event: BCD start hour, BCD duration minutes. */
    private static byte[] eit(int sectionNumber, int eventId, LocalDate date, int hourBcd, int minutesBcd,
                              String name) {
        byte[] shortEvent = descriptor(0x4D, concat(text("por"), bytes(name.length()), text(name), bytes(0)));
        int mjd = (int) (date.toEpochDay() + 40587);
        int hours = minutesBcd == 0x60 ? 0x01 : 0x00;
        int minutes = minutesBcd == 0x60 ? 0x00 : minutesBcd;
        byte[] event = concat(bytes(eventId >> 8, eventId, mjd >> 8, mjd, hourBcd, 0, 0),
                bytes(hours, minutes, 0x00, 0x80 | (shortEvent.length >> 8), shortEvent.length), shortEvent);
        return section(0x4E, SERVICE_ID, 0, sectionNumber, 1,
                concat(bytes(0x04, 0x21, 0x08, 0x02, 1, 0x4E), event));
    }

    /** Runs the main looper while the parser's threads work, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
