/*
 * Runs the scan screen against the simulated mod host, whose file tuner plays transport streams
 * from a folder set up for each test. setUp installs the host and copies the 27.ts test resource
 * into a temporary folder. tearDown shuts the mod service down and pumps the host until the API
 * reports not ready, then uninstalls it. Tests build ScanActivity and drive its dialog fragments,
 * found by simple class name tags. They pump the host until the activity finishes, then check the
 * database, preferences, toasts and the next started activity.
 */
package com.motorola.dtv.activity.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.db.PresetDBHelper;
import com.motorola.dtv.db.PresetEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Scans on the simulated mod and file tuner, where only channel 27 (ts/27.ts) locks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Upper limit in milliseconds for a whole scan while the host is pumped; pumpUntil returns
     * false if the condition is not met in time.
     */
    private static final long SCAN_TIMEOUT_MS = 120000;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private ModHost mHost;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = ModHost.install();
        File dir = mFolder.newFolder("ts");
        // The resource is copied into a real file because the host is given a directory on disk;
        // 27.ts is the only stream placed there.
        try (InputStream in = ScanActivityTest.class.getResourceAsStream("/ts/27.ts");
             FileOutputStream out = new FileOutputStream(new File(dir, "27.ts"))) {
            out.write(in.readAllBytes());
        }
        mHost.setTsDir(dir);
        // HD support is switched on in AppData before any activity is built.
        AppData.getInstance().setSupportsHD(true);
    }

    @After
    public void tearDown() {
        TunerController.getInstance().shutdownModService(mApp);
        // Waiting, up to 60 seconds, until ModApi is no longer ready lets the shutdown finish
        // before the host is removed.
        mHost.pumpUntil(() -> !ModApi.get().isReady(), 60000);
        mHost.uninstall();
    }

    @Test
    public void firstScanShowsProgressFindsTheChannelsAndOpensThePlayer() {
        Intent intent = new Intent(mApp, ScanActivity.class).putExtra(ScanActivity.FIRST_TIME, true);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        Dialog dialog = scanDialog(activity).getDialog();
        // With FIRST_TIME set, the scan dialog must exist right after setup and show 0 percent.
        assertEquals(mApp.getString(R.string.scan_percentage, 0),
                ((TextView) dialog.findViewById(R.id.tv_scan_percentage)).getText().toString());

        // The scan advances only while the host is pumped; the activity finishing marks its end.
        assertTrue(mHost.pumpUntil(activity::isFinishing, SCAN_TIMEOUT_MS));

        List<ServiceEntry> services = ServiceDBHelper.getInstance().getServiceList(mApp, false);
        assertFalse(services.isEmpty());
        for (ServiceEntry service : services) {
            // Only channel 27 has a stream, so every found service must sit on it.
            assertEquals(27, service.getChannelNumber());
        }
        int found = (int) DTVPreference.getServicesCount(mApp);
        assertTrue(found > 0);
        // The result toast uses the singular string for exactly one service and the plural for any
        // other count.
        String toast = found == 1 ? mApp.getString(R.string.scan_channels_found_singular, found)
                : mApp.getString(R.string.scan_channels_found_plural, found);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_scan_progress)).getProgress());
        String channel = ((TextView) dialog.findViewById(R.id.tv_scan_channel_name)).getText().toString();
        // The expected label is rebuilt from whatever follows the first space of the shown one, so
        // the label's form is checked without knowing the channel name in advance.
        assertEquals(mApp.getString(R.string.scan_channel_found, channel.substring(channel.indexOf(' ') + 1)), channel);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rescanAsksFirstAndSavesTheListUnderAFreeValidName() {
        // An existing channel and a saved list named "Casa" make the screen ask before scanning,
        // and give the save dialog a name already in use.
        ServiceDBHelper.getInstance().addChannel(mApp, 27, "Canal", 5);
        ServiceDBHelper.getInstance().addService(mApp, 27, 0x0640, "Canal HD", false, 0, false);
        PresetDBHelper.getInstance().createNewPreset(mApp, "Casa", 0, 1);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();

        AlertDialog confirmation = (AlertDialog) dialog(activity, ScanConfirmationDialog.class).getDialog();
        click(confirmation, DialogInterface.BUTTON_POSITIVE);
        AlertDialog save = (AlertDialog) dialog(activity, ScanSaveDialog.class).getDialog();
        EditText name = save.findViewById(R.id.preset_name_edit);

        // Empty, reserved characters and a name already used are refused; the dialog stays.
        for (String refused : new String[]{"  ", "Casa/2", "Casa"}) {
            name.setText(refused);
            // Each refusal shows the same toast and keeps the dialog open, so the loop reuses one
            // EditText.
            click(save, DialogInterface.BUTTON_POSITIVE);
            assertEquals(mApp.getString(R.string.scan_save_invalid_name), ShadowToast.getTextOfLatestToast());
            assertTrue(save.isShowing());
        }
        // "Praia" is accepted: the success toast shows, and a saved list of that name is in the
        // database.
        name.setText("Praia");
        click(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mApp.getString(R.string.scan_save_ok), ShadowToast.getTextOfLatestToast());
        boolean saved = false;
        for (PresetEntry preset : PresetDBHelper.getInstance().getPresetList(mApp)) {
            saved |= "Praia".equals(preset.getPresetName());
        }
        assertTrue(saved);

        // The scan starts next; cancelling it reports what was found so far.
        DialogFragment scan = scanDialog(activity);
        // The negative button of the scan dialog cancels it; the screen must still finish and show
        // a toast.
        click((AlertDialog) scan.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mHost.pumpUntil(activity::isFinishing, SCAN_TIMEOUT_MS));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rescanQuestionTurnedWithTheScreenIsAskedOnce() {
        ServiceDBHelper.getInstance().addChannel(mApp, 27, "Canal", 5);
        ServiceDBHelper.getInstance().addService(mApp, 27, 0x0640, "Canal HD", false, 0, false);
        ActivityController<ScanActivity> controller =
                Robolectric.buildActivity(ScanActivity.class).setup();
        // The first activity must already show the question before the screen is recreated.
        dialog(controller.get(), ScanConfirmationDialog.class);

        // recreate tears the activity down and builds it again. The restored question must not be
        // joined by a second one, so exactly one ScanConfirmationDialog is counted.
        ScanActivity activity = controller.recreate().get();
        dialog(activity, ScanConfirmationDialog.class);
        int asked = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanConfirmationDialog) {
                asked++;
            }
        }
        assertEquals(1, asked);
        // The controller now holds the recreated activity, which is taken down here.
        controller.pause().stop().destroy();
    }

    private static DialogFragment scanDialog(ScanActivity activity) {
        return dialog(activity, ScanDialog.class);
    }

    /**
     * Idles the main looper first so pending fragment transactions have committed; the failure
     * message names the missing dialog class.
     */
    private static DialogFragment dialog(ScanActivity activity, Class<? extends DialogFragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(type.getSimpleName());
        assertNotNull(type.getSimpleName(), fragment);
        return fragment;
    }

    /**
     * Idles after the click so the button's handler, and anything it posts, has run before the
     * caller checks.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
