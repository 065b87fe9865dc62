/*
 * Drives three debug screens through Robolectric against the TS fixture /ts/27.ts, which is copied
 * into a fresh temporary folder per test. The analyser test hands the file path straight to
 * TSAnalyzerActivity and waits with pump, which advances the main looper in step with real time.
 * The tuner and NCL tests install a ModHost, give it a folder holding 27.ts and wait with
 * host.pumpUntil. Their finally blocks shut the mod service down, wait for ModApi to stop being
 * ready and uninstall the host, so the next test starts without it. find walks a view tree for the
 * NCL check.
 */
package com.motorola.dtv.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.motorola.dtv.R;
import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.tool.emulator.TSAnalyzerActivity;
import com.motorola.dtv.tool.ginga.NCLListFragment;
import com.motorola.dtv.tool.ginga.NCLOfflineActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The debug tools: the TS analyser on a file, the tuner page of the debug tool screen tuning a
 * channel and dumping its raw TS, and an NCL application from the NCL list run offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest {
    /**
     * Cap for each wait. pump and pumpUntil return on timeout rather than throwing, so the
     * assertion that follows is what reports the failure.
     */
    private static final long TIMEOUT_MS = 60000;

    /**
     * Each test gets its own root, so newFolder("tuner") does not collide between the two tests
     * that use it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void analysingATsFileShowsItsNetworkAndServicesAndDecodesAPickedService() throws Exception {
        File ts = copyTs(mFolder.newFolder("ts"));
        // The start message is EMULATOR_PREFIX followed by the file path, so the activity is given
        // the file rather than a tuner.
        Intent intent = new Intent(mApp, TSAnalyzerActivity.class)
                .putExtra(TSAnalyzerActivity.START_MESSAGE, TSAnalyzerActivity.EMULATOR_PREFIX + ts.getPath());
        ActivityController<TSAnalyzerActivity> controller =
                Robolectric.buildActivity(TSAnalyzerActivity.class, intent).setup();
        TSAnalyzerActivity activity = controller.get();
        TextView progress = activity.findViewById(R.id.tuner_status);
        ListView data = activity.findViewById(R.id.data_list);
        Spinner services = activity.findViewById(R.id.spn_service);

        // FileTunerEmulator reads the whole file; the analysis stays once it is done.
        pump(() -> "100%".equals(progress.getText().toString())
                && data.getCount() == 2 && services.getCount() == 2);
        // Repeated after pump because pump ends silently on timeout; this gives a clear failure if
        // the analysis never reached 100%.
        assertEquals("100%", progress.getText().toString());
        assertEquals("Channel Name: TV TESTE", data.getItemAtPosition(0));
        assertEquals("Virtual Channel Number: 27", data.getItemAtPosition(1));
        assertEquals("1624 - TV Teste 1seg", services.getItemAtPosition(1));
        assertEquals("Error: false", ((TextView) activity.findViewById(R.id.parser_indicator)).getText().toString());

        // Picking the other service plays it.
        services.setSelection(1);
        // Idling the main looper delivers the selection callback before the current service is
        // checked.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1624, ChannelController.getInstance().getCurrentService().getServiceID());
        assertTrue(ChannelController.getInstance().isDecoding());

        // Tearing the activity down must also stop decoding of the service it started.
        controller.pause().stop().destroy();
        assertFalse(ChannelController.getInstance().isDecoding());
    }

    @Test
    public void theTunerPageTunesAChannelAndDumpsItsRawTs() throws Exception {
        ModHost host = ModHost.install();
        try {
            File tsDir = mFolder.newFolder("tuner");
            copyTs(tsDir);
            host.setTsDir(tsDir);
            ActivityController<DebugToolActivity> controller =
                    Robolectric.buildActivity(DebugToolActivity.class).setup();
            DebugToolActivity activity = controller.get();
            ViewPager pager = activity.findViewById(R.id.debug_tool_pager);
            // Three pages; the NCL test below uses page 2 for the NCL list.
            assertEquals(3, pager.getAdapter().getCount());
            Spinner channel = activity.findViewById(R.id.spn_channel_number);
            Button tune = activity.findViewById(R.id.btn_controller_tune);
            Button startDump = activity.findViewById(R.id.btn_start_recording);
            Button stopDump = activity.findViewById(R.id.btn_stop_recording);

            // Index 27 - 7 = 20 relies on the channel spinner starting at channel 7 and rising by
            // one per entry, so it selects channel 27, the number in the fixture's file name.
            channel.setSelection(27 - 7);
            tune.performClick();
            // Tuned: the first service plays, and recording and the analyser are offered.
            assertTrue(host.pumpUntil(startDump::isEnabled, TIMEOUT_MS));
            assertTrue(activity.findViewById(R.id.btn_ts_analyser).isEnabled());
            // 0x0640 is 1600, the first service, unlike 1624 picked in the analyser test.
            assertEquals(0x0640, ChannelController.getInstance().getCurrentService().getServiceID());

            startDump.performClick();
            // The fixture 27.ts does not match, because its third character is '.', not '-', so
            // only the new dump is counted.
            File[] dumps = ChannelController.getInstance().getTSDir().listFiles((d, name) -> name.startsWith("27-"));
            assertEquals(1, dumps.length);
            File dump = dumps[0];
            assertTrue(host.pumpUntil(() -> dump.length() > 0, TIMEOUT_MS));
            stopDump.performClick();
            // The dump holds the channel's packets as the tuner delivered them.
            try (InputStream in = new FileInputStream(dump)) {
                // Two packets of 188 bytes, 376 in all; sync byte 0x47 at offsets 0 and 188 shows
                // the dump starts on a packet boundary.
                byte[] head = new byte[188 * 2];
                assertEquals(head.length, in.read(head));
                assertEquals(0x47, head[0] & 0xFF);
                assertEquals(0x47, head[188] & 0xFF);
            }

            activity.findViewById(R.id.btn_controller_stop).performClick();
            // The tune button becomes enabled again only after stopping has finished, so
            // destroying the activity comes after that.
            assertTrue(host.pumpUntil(tune::isEnabled, TIMEOUT_MS));
            controller.pause().stop().destroy();
        } finally {
            // The result of this wait is ignored; uninstall runs even if the service has not yet
            // stopped.
            TunerController.getInstance().shutdownModService(mApp);
            host.pumpUntil(() -> !ModApi.get().isReady(), TIMEOUT_MS);
            host.uninstall();
        }
    }

    @Test
    public void anNclApplicationPickedFromTheNclListRunsOffline() throws Exception {
        // The NCL list offers the .ncl files found on external storage.
        File app = new File(Environment.getExternalStorageDirectory(), "apps/mini");
        // Accepting an existing directory lets the test run again on the same storage.
        assertTrue(app.mkdirs() || app.isDirectory());
        for (String name : new String[]{"main.ncl", "base.ncl", "imports.ncl", "main.lua", "hello.txt", "icon.png"}) {
            try (InputStream in = getClass().getResourceAsStream("/ginga/mini/" + name)) {
                // REPLACE_EXISTING lets a repeated run overwrite files left by an earlier one.
                Files.copy(in, new File(app, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        ModHost host = ModHost.install();
        try {
            File tsDir = mFolder.newFolder("tuner");
            copyTs(tsDir);
            host.setTsDir(tsDir);
            DebugToolActivity tools = Robolectric.buildActivity(DebugToolActivity.class).setup().get();
            ViewPager pager = tools.findViewById(R.id.debug_tool_pager);
            pager.setCurrentItem(2);
            // Idling after the page change lets the pager create page 2; instantiateItem then
            // returns that fragment, whose view must already exist.
            shadowOf(Looper.getMainLooper()).idle();
            View page = ((NCLListFragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
            ((Spinner) page.findViewById(R.id.spn_channel_number)).setSelection(27 - 7);
            ListView list = page.findViewById(R.id.lv_ncl_list);
            // Stays -1 if no main.ncl is listed; if several are, the last one wins.
            int main = -1;
            for (int i = 0; i < list.getCount(); i++) {
                if (((File) list.getItemAtPosition(i)).getName().equals("main.ncl")) {
                    main = i;
                }
            }
            list.performItemClick(list, main, main);
            // The click only records the intent; the test builds NCLOfflineActivity from it
            // itself.
            Intent started = shadowOf(tools).getNextStartedActivity();
            assertEquals(NCLOfflineActivity.class.getName(), started.getComponent().getClassName());
            // 27 comes from the spinner selection above; the 0 default shows the extra was
            // missing.
            assertEquals(27, started.getIntExtra(NCLOfflineActivity.CHANNEL_NUMBER, 0));

            // The application runs in the Ginga container while channel 27 plays under it.
            ActivityController<NCLOfflineActivity> offline =
                    Robolectric.buildActivity(NCLOfflineActivity.class, started).setup();
            ViewGroup container = offline.get().findViewById(R.id.ginga_container);
            // Waits for both a visible ImageView anywhere in the Ginga container and decoding to
            // start.
            assertTrue(host.pumpUntil(() -> find(container, ImageView.class)
                    && ChannelController.getInstance().isDecoding(), TIMEOUT_MS));
            // 0x0658 is 1624, the same service shown as "1624 - TV Teste 1seg" in the analyser
            // test.
            assertEquals(0x0658, ChannelController.getInstance().getCurrentService().getServiceID());
            // The application is stopped by its id before the activity is destroyed.
            Ginga.getInstance().stopApplication("NCLTeste");
            offline.pause().stop().destroy();
        } finally {
            TunerController.getInstance().shutdownModService(mApp);
            host.pumpUntil(() -> !ModApi.get().isReady(), TIMEOUT_MS);
            host.uninstall();
        }
    }

    /**
     * Depth-first search that returns true at the first view of the type that is itself VISIBLE,
     * the root included; the parents' visibility is not checked.
     */
    private static boolean find(View root, Class<? extends View> type) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (find(((ViewGroup) root).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    private static void pump(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so the loop returns at once if it already
        // holds. Each pass advances the looper clock 10 ms and sleeps 10 ms, so posted delays and
        // work from other threads move forward together.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private File copyTs(File dir) throws Exception {
        File ts = new File(dir, "27.ts");
        try (InputStream in = getClass().getResourceAsStream("/ts/27.ts")) {
            // Files.copy without options fails if 27.ts already exists, so each folder must be
            // new.
            Files.copy(in, ts.toPath());
        }
        return ts;
    }
}
