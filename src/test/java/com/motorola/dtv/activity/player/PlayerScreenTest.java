/*
 * Robolectric tests that drive the DTV player screen end to end through a PlayerScreenHost. Each
 * test makes one host, either with start(), which gives a default channel list whose names are in
 * PlayerScreenHost.NAMES, or with watching(dir), which plays transport stream files from a
 * temporary folder. The tests click views or call PlayerFragment callbacks directly, then let
 * posted work run with idle() or poll with waitFor() until views, ChannelController,
 * ChannelListHelper, ServiceDBHelper or DTVPreference show the expected state. twoServices()
 * builds a changed stream by rewriting the PAT and SDT packets of ts/27.ts and appending copied
 * PMT and EIT sections for a second service.
 */
package com.motorola.dtv.activity.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.api.Endeavour;
import com.google.android.material.tabs.TabLayout;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.filelist.FileListActivity;
import com.motorola.dtv.activity.player.bottomsheet.BottomSheetFragment;
import com.motorola.dtv.activity.player.channellist.ChannelListFragment;
import com.motorola.dtv.activity.player.customsettings.SettingsFragment;
import com.motorola.dtv.activity.player.pip.PipActionReceiver;
import com.motorola.dtv.activity.scan.ScanActivity;
import com.motorola.dtv.activity.scheduling.SchedulingActivity;
import com.motorola.dtv.activity.stream.StreamingAppFragment;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.isdbt.TsPackets;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.PlayerTuneState;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Application context from Robolectric, used for system services, the service database and
     * preferences in the setup steps and checks.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Set once per test by start() or PlayerScreenHost.watching(); idle(), waitFor(), player() and
     * tearDown() all go through it, so none of them may run before it is set.
     */
    private PlayerScreenHost mHost;

    /**
     * Gives each test a fresh folder for the .ts files that watching(dir) reads; JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        // Stays null if a test failed before making a host, so the guard keeps tearDown from
        // raising a second error.
        if (mHost != null) {
            mHost.close();
        }
    }

    private PlayerActivity start() {
        // Storing the host in the field, not just returning the activity, lets the other helpers
        // and tearDown reach it.
        mHost = PlayerScreenHost.start();
        return mHost.activity();
    }

    private void idle() {
        mHost.idle();
    }

    private void waitFor(java.util.function.BooleanSupplier condition) {
        mHost.waitFor(condition);
    }

    private PlayerFragment player(PlayerActivity activity) {
        // The fragment always comes from the host; the activity argument is not consulted.
        return mHost.player();
    }

    private static String current() {
        // Builds the label in the same "number name" form the screen's name view shows, e.g. "27.1
        // TV TESTE", so tests can compare the two directly; it needs a current service entry to
        // exist.
        ServiceEntry entry = ChannelListHelper.INSTANCE.getCurrentServiceEntry();
        return entry.getFormattedChannelServiceNumber() + " " + entry.getDisplayName();
    }

    private static String shownName(PlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.menu_channel_name)).getText().toString();
    }

    @Test
    public void watchingShowsNameSignalHdMarkAndCaptions() {
        // Turned on before the activity starts so the HD mark checked below is expected to be
        // visible.
        AppData.getInstance().setSupportsHD(true);
        PlayerActivity activity = start();
        assertEquals(current(), shownName(activity));
        // The default host tunes its first channel, whose name is NAMES[0].
        assertTrue(shownName(activity).contains(PlayerScreenHost.NAMES[0]));
        // Right after a tune there is no signal reading yet: one bar, and the HD mark waits.
        ImageView signal = activity.findViewById(R.id.signal);
        assertEquals(activity.getString(R.string.talkback_no_signal), signal.getContentDescription());
        ImageView hd = activity.findViewById(R.id.hd);
        assertEquals(View.VISIBLE, hd.getVisibility());
        assertEquals(activity.getString(R.string.talkback_high_definition), hd.getContentDescription());

        // The caption is handed to the fragment directly; idle() lets the posted view update run
        // before the caption view is read.
        player(activity).newCaptionAvailable("LEGENDA UM");
        idle();
        assertEquals("LEGENDA UM",
                ((TextView) activity.findViewById(R.id.caption)).getText().toString());
    }

    @Test
    public void watchingChannel27FromTheTunerPlaysItsVideoWithNameSignalAndHdMark() throws Exception {
        AppData.getInstance().setSupportsHD(true);
        // The stream is copied into a fresh folder that watching(dir) reads, keeping the
        // resource's file name.
        File dir = mFolder.newFolder("ts");
        try (InputStream ts = getClass().getResourceAsStream("/ts/27.ts")) {
            Files.copy(ts, new File(dir, "27.ts").toPath());
        }
        mHost = PlayerScreenHost.watching(dir);
        PlayerActivity activity = mHost.activity();
        View loading = activity.findViewById(R.id.loading_dialog);
        ImageView signal = activity.findViewById(R.id.signal);
        // The video starts and the loading text goes.
        waitFor(() -> ChannelController.getInstance().getTuneState() == PlayerTuneState.PLAYING
                && loading.getVisibility() != View.VISIBLE
                && !activity.getString(R.string.talkback_no_signal).equals(signal.getContentDescription()));
        // Reaching here needs all three wait conditions: playback started, loading view hidden and
        // the signal description moved off the no-signal text, which means the first tuner reading
        // arrived before the signal is checked.
        assertEquals("27.1 TV TESTE", shownName(activity));
        // the file tuner reports -60 dBm and C/N 20 dB: three bars for fullSeg
        assertEquals(activity.getString(R.string.talkback_fair_signal), signal.getContentDescription());
        // Full-seg plays; whether the mark already tells that the linked 1seg is playable depends on timing.
        assertFalse(ChannelController.getInstance().isCurrentOneSeg());
        // isCurrentOneSeg() false means the fullSeg service was tuned even though a 1seg one is
        // linked.
        ImageView hd = activity.findViewById(R.id.hd);
        assertEquals(View.VISIBLE, hd.getVisibility());
        // Both HD descriptions are accepted because the low-definition hint may or may not have
        // arrived yet.
        assertTrue(Arrays.asList(activity.getString(R.string.talkback_high_definition),
                activity.getString(R.string.talkback_high_definition_low_available))
                .contains(hd.getContentDescription().toString()));
    }

    @Test
    public void aPoorFullSegSignalAtTuneTimeStartsOnTheOneSegService() throws Exception {
        AppData.getInstance().setSupportsHD(true);
        File dir = mFolder.newFolder("ts");
        try (InputStream ts = getClass().getResourceAsStream("/ts/27.ts");
                OutputStream out = new FileOutputStream(new File(dir, "27.ts"))) {
            // ts/27.ts as received with a poor fullSeg layer: its first fullSeg PMT (packet 1) is
            // lost, so the 1seg service is listed before the fullSeg one
            byte[] data = ts.readAllBytes();
            // Packet 0 is kept, packet 1 (bytes 188 to 375) is dropped, and everything from packet
            // 2 on is kept, so the file is exactly one packet shorter.
            out.write(data, 0, 188);
            out.write(data, 2 * 188, data.length - 2 * 188);
        }
        // the file tuner reports -90 dBm: below what fullSeg needs, and one bar's worth
        System.setProperty(Endeavour.RSSI_PROPERTY, "-90");
        // System properties are shared by the whole JVM, so the finally block clears the RSSI
        // setting even when an assertion fails, keeping later tests on the tuner's default
        // reading.
        try {
            mHost = PlayerScreenHost.watching(dir);
            PlayerActivity activity = mHost.activity();
            ImageView signal = activity.findViewById(R.id.signal);
            ChannelController channels = ChannelController.getInstance();
            // pumpUntil returns whether the condition came true within the 60000 limit; assertTrue
            // turns a timeout into a failure instead of a hang.
            assertTrue(mHost.mod.pumpUntil(() -> channels.getTuneState() == PlayerTuneState.PLAYING
                    && activity.getString(R.string.talkback_low_signal).equals(signal.getContentDescription()),
                    60000));
            assertTrue(channels.isCurrentOneSeg());
            // In this stream 0x0658 is the 1seg service; the PAT rebuilt in twoServices() lists it
            // next to the fullSeg 0x0640.
            assertEquals(0x0658, channels.getCurrentService().getServiceID());

            // a strong signal shows in the next reading: four bars
            System.setProperty(Endeavour.RSSI_PROPERTY, "-50");
            // Only the system property changes; the next reading the host pumps must report it,
            // turning the bars to full.
            assertTrue(mHost.mod.pumpUntil(() -> activity.getString(R.string.talkback_full_signal)
                    .equals(signal.getContentDescription()), 60000));
        } finally {
            System.clearProperty(Endeavour.RSSI_PROPERTY);
        }
    }

    @Test
    public void changingToTheOtherServiceOfTheChannelShowsItsProgrammesInTheStrip() throws Exception {
        File dir = mFolder.newFolder("ts");
        // The folder holds the two-service stream under the 27.ts name so the channel carries both
        // 0x0640 and 0x0641.
        Files.write(new File(dir, "27.ts").toPath(), twoServices());
        // Registers the second service in the service database so the channel list has a row for
        // it, which the count of 2 below waits for.
        ServiceDBHelper.getInstance().addService(mContext, 27, 0x0641, "TV Teste 2", false, 1, false);
        mHost = PlayerScreenHost.watching(dir);
        PlayerActivity activity = mHost.activity();
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("current_tab");
        ListView list = tab.requireView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The strip is taken once from a freshly built first row and polled afterwards, so both
        // waits rely on its adapter following the current service's present programme.
        RecyclerView epg = list.getAdapter().getView(0, null, list).findViewById(R.id.rv_epg);
        ChannelController channels = ChannelController.getInstance();
        waitFor(() -> channels.getTuneState() == PlayerTuneState.PLAYING
                && "Jornal da Tarde".equals(presentProgramme(epg)));

        // the player starts on the first row, 0x0640; the second row is 0x0641
        list.getAdapter().getView(1, null, list).findViewById(R.id.channel_list_item).performClick();
        // The click goes to a freshly built second row; success needs both the tuned service id
        // and the strip's present programme to switch.
        waitFor(() -> channels.getCurrentService().getServiceID() == 0x0641
                && "Curso de Violao".equals(presentProgramme(epg)));
    }

    /** The programme the channel list's EPG strip shows on air, or null while it shows information. */
    private static String presentProgramme(RecyclerView epg) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = epg.getAdapter();
        // An empty strip has no row 0 to bind, so it counts as showing nothing.
        if (adapter.getItemCount() == 0) {
            return null;
        }
        // A holder for item 0 is created and bound by hand, so the strip need not be laid out; a
        // bound information card has no tv_program_name and yields null.
        RecyclerView.ViewHolder row = adapter.createViewHolder(epg, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        TextView name = row.itemView.findViewById(R.id.tv_program_name);
        return name == null ? null : name.getText().toString();
    }

    /**
     * ts/27.ts with a second fullSeg service, 0x0641 "TV Teste 2" (in the PAT and SDT, PMT on 0x1F1
     * with the streams of 0x0640), whose EIT present/following tells "Curso de Violao" where
     * 0x0640's tells "Jornal da Tarde".
     */
    private static byte[] twoServices() throws IOException {
        // The resource is read whole and edited in place, packet by packet, before being copied to
        // the output.
        byte[] channel;
        try (InputStream in = PlayerScreenTest.class.getResourceAsStream("/ts/27.ts")) {
            channel = in.readAllBytes();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TsPackets added = new TsPackets();
        // Steps in whole 188-byte packets; the resource is expected to be a multiple of
        // PACKET_SIZE long.
        for (int pos = 0; pos < channel.length; pos += TsPackets.PACKET_SIZE) {
            // The 13-bit PID is the low 5 bits of byte 1 followed by byte 2, e.g. bytes 0x41 0xF0
            // give (0x01 << 8) | 0xF0 = 0x1F0.
            int pid = ((channel[pos + 1] & 0x1F) << 8) | (channel[pos + 2] & 0xFF);
            // these sections each start and end in one packet, after a pointer_field of 0
            int length = ((channel[pos + 6] & 0x0F) << 8) | (channel[pos + 7] & 0xFF);
            // Byte 4 is the pointer_field and byte 5 the table_id, so length is the 12-bit
            // section_length read from bytes 6 and 7; it counts the bytes after it, including the
            // 4-byte CRC at the end.
            byte[] listed = null;
            if (pid == 0) {
                // A new PAT with three programmes, each a program number and 0xE000 plus its PMT
                // PID: 0x0640 on 0x1F0, 0x0641 on 0x1F1 and 0x0658 on 0x1FC8.
                listed = section(0x00, 0x0640, 0, 0, 0,
                        bytes(0x06, 0x40, 0xE1, 0xF0, 0x06, 0x41, 0xE1, 0xF1, 0x06, 0x58, 0xFF, 0xC8));
            } else if (pid == 0x11) {
                // The SDT keeps the original body from original_network_id (offset 13) up to just
                // before the CRC (pos + 4 + length), then appends a 0x0641 entry: a 15-byte
                // descriptor loop holding a service descriptor (tag 0x48, 13 bytes) of type 0x01
                // with an empty provider name and the 10-byte name "TV Teste 2".
                listed = section(0x42, 0x0640, 0, 0, 0, concat(Arrays.copyOfRange(channel, pos + 13, pos + 4 + length),
                        bytes(0x06, 0x41, 0xFF, 0x80, 15, 0x48, 13, 0x01, 0, 10), text("TV Teste 2")));
            }
            if (listed != null) {
                // Only the payload after the 4-byte header is replaced, so the original packet
                // header with its PID and counter stays; the rebuilt section has to fit in one
                // packet.
                System.arraycopy(new TsPackets().addSection(pid, listed).toByteArray(), 4, channel, pos + 4,
                        TsPackets.PACKET_SIZE - 4);
            }
            out.write(channel, pos, TsPackets.PACKET_SIZE);
            // Only a packet with payload_unit_start set has the pointer_field and table_id at the
            // offsets read above.
            boolean start = (channel[pos + 1] & 0x40) != 0;
            // && binds tighter than ||, so this matches every section start on 0x1F0 (the PMT of
            // 0x0640), or on PID 0x12 only an EIT with table_id 0x4E whose service_id low byte is
            // 0x40.
            if (start && (pid == 0x1F0 || pid == 0x12 && channel[pos + 5] == 0x4E && channel[pos + 9] == 0x40)) {
                // length - 1 bytes from the table_id stop just before the CRC, e.g. length 40
                // copies 39 bytes. ISO-8859-1 maps each byte to one char, and both titles are 15
                // characters long, so every length inside the descriptors stays valid.
                byte[] copy = new String(channel, pos + 5, length - 1, StandardCharsets.ISO_8859_1)
                        .replace("Jornal da Tarde", "Curso de Violao").getBytes(StandardCharsets.ISO_8859_1);
                // The copy is reissued for service 0x0641 with the original table_id and section
                // numbers (copy[6] and copy[7]) and the body from copy[8]. A PMT goes onto 0x1F1,
                // an EIT stays on 0x12.
                added.addSection(pid == 0x12 ? 0x12 : 0x1F1, section(copy[0], 0x0641, 0, copy[6], copy[7],
                        Arrays.copyOfRange(copy, 8, copy.length)));
                // added is shared across the loop and grows; only its last packet, the section
                // just added, is written right after the packet it was copied from, so each copy
                // must fit in one packet.
                byte[] packets = added.toByteArray();
                out.write(packets, packets.length - TsPackets.PACKET_SIZE, TsPackets.PACKET_SIZE);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void zapUpDownAndByTheSpinner() {
        PlayerActivity activity = start();
        String first = current();
        // Channel up from the first channel leads to NAMES[1]; waitFor covers the asynchronous
        // tune, and idle() then lets the name view catch up before it is compared.
        activity.findViewById(R.id.channel_up).performClick();
        waitFor(() -> !current().equals(first));
        idle();
        assertEquals(current(), shownName(activity));
        assertTrue(current().contains(PlayerScreenHost.NAMES[1]));

        activity.findViewById(R.id.channel_down).performClick();
        waitFor(() -> current().equals(first));
        idle();
        assertEquals(first, shownName(activity));

        com.motorola.dtv.view.DTVSpinner spinner = activity.findViewById(R.id.spinner_channel_name);
        // Spinner position 2 is expected to select the channel named NAMES[2].
        spinner.setSelection(2);
        waitFor(() -> current().contains(PlayerScreenHost.NAMES[2]));
        idle();
        assertEquals(current(), shownName(activity));
    }

    @Test
    public void favouriteTheCurrentChannel() {
        PlayerActivity activity = start();
        ImageView fav = activity.findViewById(R.id.menu_fav);
        assertEquals(activity.getString(R.string.talkback_favorite), fav.getContentDescription());
        fav.performClick();
        // The count is polled, not checked once, because it changes only after work posted by the
        // click runs.
        waitFor(() -> favourites().size() == 2);
        idle();
        assertEquals(activity.getString(R.string.talkback_favorite_remove), fav.getContentDescription());
        assertTrue(favourites().get(0).getDisplayName().contains(PlayerScreenHost.NAMES[0]));
    }

    private java.util.List<ServiceEntry> favourites() {
        // Passing true asks for the favourites list rather than all services, as this test reads
        // it.
        return ServiceDBHelper.getInstance().getServiceList(mContext, true);
    }

    @Test
    public void channelListTabShowsTheChannelsWithTheEpgStripOnTheCurrentOne() {
        PlayerActivity activity = start();
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("current_tab");
        assertTrue(tab instanceof ChannelListFragment);
        ListView list = tab.requireView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The list gets a fixed 1080 by 1920 measure and layout before its rows are built for
        // inspection.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getAdapter().getView(0, null, list);
        RecyclerView epg = row.findViewById(R.id.rv_epg);
        assertNotNull(epg);
        // No EPG yet: the strip holds the single information card.
        assertEquals(1, epg.getAdapter().getItemCount());
        View other = list.getAdapter().getView(1, null, list);
        // Only the current channel's row carries the EPG strip; other rows have none.
        assertNull(other.findViewById(R.id.rv_epg));
        assertTrue(((TextView) other.findViewById(R.id.channelName)).getText().toString()
                .contains(PlayerScreenHost.NAMES[1]));
    }

    @Test
    public void bottomSheetOpensSettingsAndTheAudioOutputSheetMutes() {
        PlayerActivity activity = start();
        activity.findViewById(R.id.menu).performClick();
        idle();
        clickSheetItem(activity, activity.getString(R.string.settings));
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getSimpleName()));
        // Back closes the settings screen so the audio output control underneath can be clicked.
        activity.onBackPressed();
        idle();

        activity.findViewById(R.id.ll_audio_output).performClick();
        idle();
        clickSheetItem(activity, activity.getString(R.string.bs_audio_device_mute));
        // Choosing the mute row in the audio output sheet mutes the player through
        // ChannelController.
        assertTrue(ChannelController.getInstance().isMuted());
    }

    @Test
    public void streamingTabListsTheAppsAndOpensTheStoreForAMissingOne() {
        // Set before start() so the tab builds its list with this SIM operator; with it the list
        // holds one app.
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setSimOperator("72405");
        PlayerActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab index 2 is the streaming tab, which the instanceof check confirms.
        tabs.getTabAt(2).select();
        idle();
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("current_tab");
        assertTrue(tab instanceof StreamingAppFragment);
        RecyclerView list = tab.requireView().findViewById(R.id.streaming_app_list);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(activity.getString(R.string.globo_play_app_name),
                ((TextView) row.itemView.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals(activity.getString(R.string.stream_app_subtitle_not_installed),
                ((TextView) row.itemView.findViewById(R.id.tv_subtitle)).getText().toString());
        // With the app not installed, the download button starts an ACTION_VIEW intent whose data
        // ends with the app's package name.
        row.itemView.findViewById(R.id.iv_download).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("com.globo.globotv"));
    }

    @Test
    public void streamingTabInLandscapeLaunchesAnInstalledApp() {
        shadowOf(mContext.getSystemService(TelephonyManager.class)).setSimOperator("72405");
        ComponentName app = new ComponentName("com.globo.globotv", "Main");
        // The launcher filter makes the package manager resolve the app as launchable, so its row
        // shows the play button; the landscape qualifier is set before start() so the activity is
        // created in landscape.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(app, launcher);
        RuntimeEnvironment.setQualifiers("+land");
        PlayerActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        idle();
        Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("current_tab");
        RecyclerView list = tab.requireView().findViewById(R.id.streaming_app_list);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        View play = row.itemView.findViewById(R.id.iv_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void bottomSheetOpensScheduling() {
        PlayerActivity activity = start();
        // Sets the stored service count to 4 before the sheet opens.
        DTVPreference.setServicesCount(activity, 4);
        activity.findViewById(R.id.menu).performClick();
        idle();
        clickSheetItem(activity, activity.getString(R.string.schedule));
        assertEquals(SchedulingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void bottomSheetOpensTheRecordings() {
        PlayerActivity activity = start();
        activity.findViewById(R.id.menu).performClick();
        idle();
        clickSheetItem(activity, activity.getString(R.string.saved_files));
        assertEquals(FileListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void bottomSheetSearchChannelsStartsAScan() {
        PlayerActivity activity = start();
        activity.findViewById(R.id.menu).performClick();
        idle();
        // The first click opens a second sheet; clickSheetItem takes the last BottomSheetFragment,
        // so the next call finds fab_search in that newer sheet.
        clickSheetItem(activity, activity.getString(R.string.bs_search_channels));
        clickSheetItem(activity, activity.getString(R.string.fab_search));
        Intent scan = nextStarted(activity);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the assertion passes only when the intent
        // carries first_time set to false.
        assertFalse(scan.getBooleanExtra("first_time", true));
    }

    /** Waits for the activity the screen starts, checking the permissions off the main thread. */
    private Intent nextStarted(PlayerActivity activity) {
        // peek leaves the intent in place while polling; get then consumes it, so a second call
        // waits for a new start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks the row of the open bottom sheet that shows the text. */
    private void clickSheetItem(PlayerActivity activity, String label) {
        // reduce keeps the last matching fragment, the sheet added most recently, when sheets are
        // stacked.
        BottomSheetFragment sheet = (BottomSheetFragment) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof BottomSheetFragment)
                .reduce((first, second) -> second).orElse(null);
        assertNotNull(sheet);
        RecyclerView items = sheet.requireView().findViewById(R.id.bs_rv);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            // Each row is created and bound by hand because the sheet's RecyclerView is not laid
            // out in the test.
            RecyclerView.ViewHolder holder = items.getAdapter().createViewHolder(items,
                    items.getAdapter().getItemViewType(i));
            items.getAdapter().bindViewHolder(holder, i);
            String text = ((TextView) holder.itemView.findViewById(R.id.bs_text_tv)).getText().toString();
            if (text.equals(label)) {
                holder.itemView.performClick();
                idle();
                return;
            }
            seen.append(text).append(';');
        }
        // The labels seen are listed in the failure, e.g. "no Settings in Schedule;Saved files;".
        throw new AssertionError("no " + label + " in " + seen);
    }

    @Test
    public void gesturesChangeVolumeAndMuteAndCanBeSwitchedOff() {
        PlayerActivity activity = start();
        PlayerFragment player = player(activity);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A negative delta raises the volume, 5 to 6, and a positive one lowers it back, 6 to 5.
        player.onVolumeChanged(-1f);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onVolumeChanged(1f);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // onUnMute toggles: the first call mutes, the second unmutes.
        player.onUnMute();
        idle();
        assertTrue(ChannelController.getInstance().isMuted());
        player.onUnMute();
        idle();
        assertFalse(ChannelController.getInstance().isMuted());

        DTVPreference.setVolumeGestureSwitch(mContext, false);
        player.onVolumeChanged(-1f);
        // With the gesture switch off, the same delta leaves the volume at 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pictureInPictureActionsZapTheChannel() {
        PlayerActivity activity = start();
        ActivityController<PlayerActivity> controller = mHost.controller;
        String first = current();
        // Leaving by user action puts the activity into picture-in-picture, where the receiver's
        // actions apply.
        controller.userLeaving();
        idle();
        assertTrue(activity.isInPictureInPictureMode());
        // The receiver is called directly with its action strings; NEXT_CHANNEL zaps to NAMES[1]
        // and MUTE mutes.
        new PipActionReceiver().onReceive(activity, new Intent("com.motorola.dtv.pip.NEXT_CHANNEL"));
        waitFor(() -> !current().equals(first));
        assertTrue(current().contains(PlayerScreenHost.NAMES[1]));
        new PipActionReceiver().onReceive(activity, new Intent("com.motorola.dtv.pip.MUTE"));
        idle();
        assertTrue(ChannelController.getInstance().isMuted());
    }

    @Test
    public void recordNowBlocksZappingUntilStopped() {
        PlayerActivity activity = start();
        String first = current();
        android.widget.ViewSwitcher button = (android.widget.ViewSwitcher)
                ((android.view.ViewGroup) activity.findViewById(R.id.record)).getChildAt(0);
        activity.findViewById(R.id.rec_btn_rec).performClick();
        waitFor(() -> !player(activity).isChannelSwitchAllowed());
        assertEquals(1, button.getDisplayedChild());
        activity.findViewById(R.id.channel_up).performClick();
        // With recording on, channel up is ignored, so the current channel is still the first one.
        idle();
        assertEquals(first, current());

        activity.findViewById(R.id.rec_btn_stop).performClick();
        waitFor(() -> player(activity).isChannelSwitchAllowed());
        assertEquals(0, button.getDisplayedChild());
        activity.findViewById(R.id.channel_up).performClick();
        waitFor(() -> !current().equals(first));
    }

    @Test
    public void exitThroughTheDialogWithItsSkipOption() {
        PlayerActivity activity = start();
        // Back asks without the skip box; cancelling keeps the player.
        activity.onBackPressed();
        idle();
        ExitDialog dialog = exitDialog(activity);
        assertNotNull(dialog);
        assertFalse("before cancel", activity.isFinishing());
        // A recursive search of the decor view finds no CheckBox when the dialog was opened by
        // Back.
        assertNull(findCheckBox(dialog.getDialog().getWindow().getDecorView()));
        dialog.getDialog().cancel();
        idle();
        assertFalse(activity.isFinishing());

        // The power button offers the skip box, which is kept when leaving.
        activity.findViewById(R.id.menu_power_off).performClick();
        // The power button reopens the exit dialog, this time with the skip box.
        idle();
        Dialog shown = exitDialog(activity).getDialog();
        CheckBox skip = findCheckBox(shown.getWindow().getDecorView());
        assertNotNull(skip);
        skip.setChecked(true);
        ((android.app.AlertDialog) shown).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming with the box ticked stores the skip preference and finishes the activity.
        assertTrue(DTVPreference.getSkipExitDialog(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gestureTutorialWalksItsStepsFromTheDiscoveryButton() {
        PlayerActivity activity = start();
        PlayerFragment player = player(activity);
        activity.findViewById(R.id.discovery_fab).performClick();
        idle();
        // The tooltip opens in its own window, so rootViewWith() searches all windows for its try
        // button.
        rootViewWith(R.id.discovery_tooltip_bt_try).findViewById(R.id.discovery_tooltip_bt_try).performClick();
        idle();
        Fragment tutorial = player.getChildFragmentManager()
                .findFragmentByTag(GestureDiscoveryFragment.class.getSimpleName());
        assertNotNull(tutorial);
        View page = tutorial.requireView();
        TextView text = page.findViewById(R.id.text);
        assertEquals(activity.getString(R.string.gd_swipe_step), text.getText().toString());
        // Next through swipe, brightness and volume; then the double tap mutes and unmutes.
        for (int step = 0; step < 3; step++) {
            // Three presses go from the swipe step through brightness and volume to the mute step.
            page.findViewById(R.id.positive_button).performClick();
            idle();
        }
        assertEquals(activity.getString(R.string.gd_mute_step), text.getText().toString());
        player.onUnMute();
        idle();
        assertTrue(ChannelController.getInstance().isMuted());
        player.onUnMute();
        // No idle() is needed here: the second onUnMute unmutes within the call itself.
        assertFalse(ChannelController.getInstance().isMuted());
        // The finish step shows only after work posted by the unmute runs, so it is polled.
        waitFor(() -> activity.getString(R.string.gd_finish_step).contentEquals(text.getText()));
        page.findViewById(R.id.finish_button).performClick();
        idle();
        // The finish button removes the tutorial fragment from the player's child fragment
        // manager.
        assertNull(player.getChildFragmentManager()
                .findFragmentByTag(GestureDiscoveryFragment.class.getSimpleName()));
    }

    @Test
    public void backDuringTheUnmuteFadeLeavesTheTutorialWithoutACrash() {
        PlayerActivity activity = start();
        PlayerFragment player = player(activity);
        activity.findViewById(R.id.discovery_fab).performClick();
        idle();
        rootViewWith(R.id.discovery_tooltip_bt_try).findViewById(R.id.discovery_tooltip_bt_try).performClick();
        idle();
        View page = player.getChildFragmentManager()
                .findFragmentByTag(GestureDiscoveryFragment.class.getSimpleName()).requireView();
        for (int step = 0; step < 3; step++) {
            page.findViewById(R.id.positive_button).performClick();
            idle();
        }
        player.onUnMute();
        idle();
        player.onUnMute();
        // Back while the volume icon still fades out; the fade then ends on a closed page.
        activity.onBackPressed();
        // Back closes the tutorial page while its volume icon is still fading.
        idle();
        assertNull(player.getChildFragmentManager()
                .findFragmentByTag(GestureDiscoveryFragment.class.getSimpleName()));
        View icon = page.findViewById(R.id.image);
        // The fade is left to finish on the detached page; the test passes only if that completes
        // without an exception and the activity keeps running.
        waitFor(() -> icon.getAlpha() == 0f);
        idle();
        assertFalse(activity.isFinishing());
    }

    /** The window (here the tooltip's popup) whose views hold the id. */
    private static View rootViewWith(int id) {
        // Goes through every window root registered with WindowManagerGlobal and returns the first
        // one holding the id.
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        throw new AssertionError("no window holds the view");
    }

    @Test
    public void scanDiscoveryOverlayAfterAScanLeadsToTheScanSheet() {
        // Called once before start() so the player adds its "feature discovery" fragment with the
        // scan overlay.
        DTVPreference.updateShouldShowScanDiscoveryCounter(mContext);
        PlayerActivity activity = start();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("feature discovery") != null);
        idle();
        View overlay = activity.findViewById(R.id.discovery_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.discovery_button).performClick();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        // The discovery button hides the overlay, clears the scan discovery preference and opens a
        // bottom sheet.
        assertFalse(DTVPreference.shouldShowScanDiscovery(activity));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BottomSheetFragment));
    }

    @Test
    public void blockedProgrammeAsksForThePasswordAndRefusesAWrongOne() {
        // A stored password of "1234" makes "9999" wrong and "1234" right below.
        DTVPreference.setPassword(mContext, "1234");
        PlayerActivity activity = start();
        player(activity).notifyChannelBlocked();
        idle();
        TextView message = activity.findViewById(R.id.message_text);
        assertEquals(activity.getString(R.string.age_restriction), message.getText().toString());
        android.widget.Button enter = activity.findViewById(R.id.message_button);
        assertEquals(activity.getString(R.string.bt_enter_password), enter.getText().toString());
        enter.performClick();
        idle();
        Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.password)).setText("9999");
        // A wrong password shows a toast and keeps the dialog open for another try.
        dialog.findViewById(R.id.parental_block_ok_password_dialog).performClick();
        idle();
        assertEquals(activity.getString(R.string.settings_incorrect_password),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((android.widget.EditText) dialog.findViewById(R.id.password)).setText("1234");
        dialog.findViewById(R.id.parental_block_ok_password_dialog).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private ExitDialog exitDialog(PlayerActivity activity) {
        PlayerFragment player = player(activity);
        // The dialog is looked up by its class simple name in the player's parent fragment
        // manager; this yields null when it is not shown.
        Fragment f = player.getParentFragmentManager().findFragmentByTag(ExitDialog.class.getSimpleName());
        return (ExitDialog) f;
    }

    private static CheckBox findCheckBox(View view) {
        // Depth-first search in child order; it returns the first CheckBox found, or null when
        // there is none.
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CheckBox found = findCheckBox(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
