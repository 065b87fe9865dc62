/*
 * Tests the program guide against the simulated mod host, which plays a generated transport-stream
 * file as channel 27. setUp writes that file, installs the host and points it at the folder,
 * stores the channel and service, tunes to the service, and waits until the channel controller
 * holds exactly two EPG events. The test then opens the guide at a given position, checks both
 * rows, and schedules and cancels through the rows' buttons, reading the results from the
 * scheduling database and the toasts. tearDown destroys the guide before shutting the mod service
 * down and uninstalling the host, so that nothing still uses the host when it goes.
 */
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
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.isdbt.TsPackets;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.AppData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The guide of the service being watched. The tuner is the simulated mod and file tuner, and
 * channel 27 carries ts/27.ts with its EIT replaced by a present/following of the watched service
 * for tomorrow: 20:00 for 30 minutes, then 21:00 for an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramGuideActivityTest {
    private static final int CHANNEL = 27;
    /**
     * Service id that both the stored service and the generated EIT sections carry; the guide
     * matches them through it.
     */
    private static final int SERVICE_ID = 0x0640;
    /**
     * A transport-stream packet is 188 bytes, the step of the loop that filters the resource file.
     */
    private static final int PACKET_SIZE = 188;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private ModHost mHost;
    private ActivityController<ProgramGuideActivity> mGuide;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The helper keeps a copy of the rows in a static; a write drops it for this test's database.
        SchedulingDBHelper.getInstance().deleteExpiredEvents(mApp);
        // The host must be installed before it is handed the folder, and before any tuning
        // happens.
        mHost = ModHost.install();
        File dir = mFolder.newFolder("ts");
        // Named after the channel number so that tuning to channel 27 reads this file.
        try (FileOutputStream out = new FileOutputStream(new File(dir, CHANNEL + ".ts"))) {
            out.write(channelWithGuide());
        }
        mHost.setTsDir(dir);

        // A full-seg device watching the full-seg service of channel 27.
        AppData.getInstance().setSupportsHD(true);
        ServiceDBHelper.getInstance().addChannel(mApp, CHANNEL, "Canal", 5);
        ServiceDBHelper.getInstance().addService(mApp, CHANNEL, SERVICE_ID, "Canal HD", false, 0, false);
        // The only stored service, the one that is tuned to next.
        ServiceEntry entry = ServiceDBHelper.getInstance().getServiceList(mApp, false).get(0);
        ChannelController channels = ChannelController.getInstance();
        channels.tuneChannel(entry, false, ChannelController.PRIMARY_AUDIO_TAG, CheckinChannelChange.LIST);
        // Waits up to 60 s, pumping the host, until the tuned service and both generated events
        // are known; the test cannot start without them.
        assertTrue(mHost.pumpUntil(() -> channels.getCurrentServiceEntry() != null
                && channels.getEPGEvents() != null && channels.getEPGEvents().size() == 2, 60000));
    }

    @After
    public void tearDown() {
        // The guide leaves the scheduling helper's listeners, which are static, as it would on leaving.
        if (mGuide != null) {
            // Walks the guide through its own exit so that it removes what it registered in static
            // helpers.
            mGuide.pause().stop().destroy();
        }
        TunerController.getInstance().shutdownModService(mApp);
        // Waits for the mod API to report not ready before the host goes away.
        mHost.pumpUntil(() -> !ModApi.get().isReady(), 60000);
        mHost.uninstall();
    }

    @Test
    public void opensAtAPositionShowsTheEpgAndSchedulesAndCancelsFromIt() {
        // The broadcast's clock reaches its listeners on the parser's thread, this one before the guide's.
        AtomicInteger clockTicks = new AtomicInteger();
        // Registered before the guide is built, so this counter sees each clock tick before the
        // guide's listener does.
        ChannelController.getInstance().addProgramTimeListener(time -> clockTicks.incrementAndGet());
        // Opens the guide with the second row (index 1) marked as the current position.
        Intent intent = new Intent(mApp, ProgramGuideActivity.class).putExtra("initial_position", 1);
        mGuide = Robolectric.buildActivity(ProgramGuideActivity.class, intent).setup();
        ProgramGuideActivity activity = mGuide.get();
        ListView list = activity.findViewById(android.R.id.list);
        ProgramGuideAdapter adapter = (ProgramGuideAdapter) list.getAdapter();
        // Two TOTs after the first call: the guide has had the clock at least once.
        assertTrue(mHost.pumpUntil(() -> clockTicks.get() >= 3 && list.getChildCount() == 2, 60000));

        assertEquals("Canal HD", ((TextView) activity.findViewById(R.id.channel_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_guide).getVisibility());
        assertEquals(2, adapter.getCount());
        // The position from the intent is kept, and row 1 is rendered activated.
        assertEquals(1, adapter.getCurrentGuidePosition());
        // A fresh row from the adapter, independent of the list's recycled children.
        View onAir = adapter.getView(0, null, list);
        assertEquals("Jornal", ((TextView) onAir.findViewById(R.id.tv_program_name)).getText().toString());
        // The program on air shows no record button.
        assertEquals(View.GONE, onAir.findViewById(R.id.tv_schedule_record).getVisibility());
        View next = adapter.getView(1, null, list);
        assertTrue(next.isActivated());
        assertEquals("Novela", ((TextView) next.findViewById(R.id.tv_program_name)).getText().toString());

        // Record the next program from its row on screen; the storage permission is already granted.
        list.getChildAt(1).findViewById(R.id.tv_schedule_record).performClick();
        // Runs the save posted by the click before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<SchedulingEntry> events = SchedulingDBHelper.getInstance().getSchedulingList(mApp);
        assertEquals(1, events.size());
        EPGData novela = ChannelController.getInstance().getEPGEvents().get(1);
        SchedulingEntry recording = events.get(0);
        assertEquals(SchedulingEntry.EVENT_TYPE_RECORD, recording.getEventType());
        assertEquals("Novela", recording.getProgramName());
        assertEquals(SERVICE_ID, recording.getServiceId());
        // The recording takes its times straight from the second EPG event.
        assertEquals(novela.getStartTime(), recording.getStartTime());
        assertEquals(novela.getEndTime(), recording.getEndTime());
        assertEquals(mApp.getString(R.string.scheduling_add_record_success), ShadowToast.getTextOfLatestToast());

        // The row on screen now shows the recording, which blocks a reminder; tapping it again cancels it.
        assertTrue(mHost.pumpUntil(() -> Integer.valueOf(recording.getId())
                .equals(list.getChildAt(1).findViewById(R.id.tv_schedule_record).getTag()), 60000));
        next = list.getChildAt(1);
        // A recording blocks a reminder on the same row.
        assertFalse(next.findViewById(R.id.tv_schedule_play).isEnabled());
        // Tapping record on a row that already has a recording deletes it.
        next.findViewById(R.id.tv_schedule_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SchedulingDBHelper.getInstance().getSchedulingList(mApp).isEmpty());
        assertEquals(mApp.getString(R.string.scheduling_add_event_deleted), ShadowToast.getTextOfLatestToast());
        // Waits for the row to drop the id and re-enable the reminder button.
        assertTrue(mHost.pumpUntil(() -> list.getChildAt(1).findViewById(R.id.tv_schedule_record).getTag() == null
                && list.getChildAt(1).findViewById(R.id.tv_schedule_play).isEnabled(), 60000));

        // Schedules a reminder from a freshly built row; the database is read right after the
        // click, with no idle in between.
        adapter.getView(1, null, list).findViewById(R.id.tv_schedule_play).performClick();
        events = SchedulingDBHelper.getInstance().getSchedulingList(mApp);
        assertEquals(1, events.size());
        assertEquals(SchedulingEntry.EVENT_TYPE_WATCH, events.get(0).getEventType());
        assertEquals(mApp.getString(R.string.scheduling_add_play_success), ShadowToast.getTextOfLatestToast());
    }

    /** ts/27.ts without its own EIT packets, behind the test's EIT present/following. */
    private static byte[] channelWithGuide() throws IOException {
        // Tomorrow keeps both events in the future whatever the time of day.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The generated sections come first in the file, ahead of the resource's packets.
        out.write(new TsPackets()
                .addSection(0x12, eit(0, 1, tomorrow, 0x20, 0x00, 0x30, "Jornal"))
                .addSection(0x12, eit(1, 2, tomorrow, 0x21, 0x01, 0x00, "Novela"))
                .toByteArray());
        byte[] stream;
        try (InputStream in = ProgramGuideActivityTest.class.getResourceAsStream("/ts/27.ts")) {
            // Reads the whole bundled stream from the test classpath.
            stream = in.readAllBytes();
        }
        // Walks whole packets only; a trailing partial packet is dropped.
        for (int pos = 0; pos + PACKET_SIZE <= stream.length; pos += PACKET_SIZE) {
            // The 13-bit PID is the low five bits of byte 1 followed by byte 2. For bytes 0x00 and
            // 0x12 it gives 0x12.
            int pid = ((stream[pos + 1] & 0x1F) << 8) | (stream[pos + 2] & 0xFF);
            // Drops the file's own packets on these PIDs, so that PID 0x12 carries only the two
            // sections made above.
            if (pid != 0x12 && pid != 0x26 && pid != 0x27) {
                out.write(stream, pos, PACKET_SIZE);
            }
        }
        return out.toByteArray();
    }

    /** EIT present/following section of SERVICE_ID with one event; start hour and duration in BCD. */
    private static byte[] eit(int sectionNumber, int eventId, LocalDate date, int hourBcd, int durationHoursBcd,
                              int durationMinutesBcd, String name) {
        // The text is "por", then a length byte, then the name, then a zero byte. For "Jornal" the
        // length byte is 6.
        byte[] shortEvent = descriptor(0x4D, concat(text("por"), bytes(name.length()), text(name), bytes(0)));
        // Converts the epoch day to a Modified Julian Date: 1970-01-01 is epoch day 0 and MJD
        // 40587.
        int mjd = (int) (date.toEpochDay() + 40587);
        // The event id and the MJD are written upper part first. In BCD, hourBcd 0x20 reads as 20
        // h and the duration bytes 0x00 0x30 as 30 minutes; for the second event 0x01 0x00 is one
        // hour.
        byte[] event = concat(bytes(eventId >> 8, eventId, mjd >> 8, mjd, hourBcd, 0, 0),
                bytes(durationHoursBcd, durationMinutesBcd, 0x00, 0x80 | (shortEvent.length >> 8), shortEvent.length),
                shortEvent);
        // Wraps the header bytes and the single event in a section for SERVICE_ID, numbered
        // sectionNumber.
        return section(0x4E, SERVICE_ID, 7, sectionNumber, 1, concat(bytes(0x04, 0x21, 0x08, 0x02, 1, 0x4E), event));
    }
}
