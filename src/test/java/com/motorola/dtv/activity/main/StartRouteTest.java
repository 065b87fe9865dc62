/*
 * Each test sets up a phone state and then calls launch(). The state can include the DTV system
 * feature, a ModHost with a given mod service version, the user type, permissions, the intro flag
 * and saved channels. launch() builds MainActivity, which must finish at once, and the Intent it
 * started is matched against the expected screen class. ModHost, once installed, is uninstalled in
 * tearDown so the next test starts without it. Mod tests wait with pumpUntil, bounded by
 * TIMEOUT_MS.
 */
package com.motorola.dtv.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.intro.IntroActivity;
import com.motorola.dtv.activity.mod.ModInitializingActivity;
import com.motorola.dtv.activity.mod.ModManagerUpdateActivity;
import com.motorola.dtv.activity.mod.ModNotConnectedActivity;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.activity.scan.ScanActivity;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.intro.IntroPreferences;
import com.motorola.dtv.mod.control.service.ModControlHelper;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.util.DTVPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first screen MainActivity and DTVPlayerApplication.getStartIntent choose, and the mod
 * screens DTVBaseActivity sends to, with the phone's mod service and mod presented by ModHost.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {
    /**
     * One minute, the bound for each pumpUntil wait.
     */
    private static final long TIMEOUT_MS = 60000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ModHost mHost;

    @After
    public void tearDown() {
        // mHost stays null in tests that never install a mod, such as the first two.
        if (mHost != null) {
            mHost.uninstall();
        }
    }

    /** Launches MainActivity and returns the screen it started (null if none); it finishes. */
    private Intent launch() {
        // Clears earlier started intents so that the value returned belongs to this launch only;
        // it is null if MainActivity started nothing.
        shadowOf(mApp).clearNextStartedActivities();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is expected to pick a screen and finish during setup.
        assertTrue(main.isFinishing());
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void assertScreen(Class<? extends Activity> expected, Intent started) {
        // Compares by component class name; a null Intent fails the test here with a
        // NullPointerException.
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    /** The phone has the mod service, the RAW permission is granted and the app has started it. */
    private void installAndInitMod() {
        // ModApi.init runs only after the host is installed, then the test waits for isReady.
        mHost = ModHost.install();
        ModApi.get().init(mApp);
        assertTrue(mHost.pumpUntil(() -> ModApi.get().isReady(), TIMEOUT_MS));
    }

    private void grantStorage() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void withoutModServiceTheDtvFeatureDecidesBetweenIncompatibleAndAntennaWarning() {
        // With no mod service and no feature, the route is CompatibilityActivity; setting only the
        // feature switches it to AntennaWarningActivity.
        assertScreen(CompatibilityActivity.class, launch());

        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.hardware.dtv", true);
        assertScreen(AntennaWarningActivity.class, launch());
    }

    @Test
    public void theAntennaWarningStaysASingleDialogWhenItsScreenIsRecreated() {
        shadowOf(mApp.getPackageManager()).setSystemFeature("com.motorola.hardware.dtv", true);
        ActivityController<AntennaWarningActivity> warning =
                Robolectric.buildActivity(AntennaWarningActivity.class).setup();
        // recreate() destroys and rebuilds the activity; idle() then runs the pending main-looper
        // work. Only one distinct dialog may remain showing, so the first instance's dialog must
        // not stay up next to the new one.
        warning.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.get().isFinishing());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
    }

    @Test
    public void aSecondaryUserOfAModPhoneIsAskedToSwitchToThePrimaryUser() {
        mHost = ModHost.install();
        // Makes the app run as a secondary user; launch must then start nothing and only show the
        // toast.
        shadowOf(mApp.getSystemService(UserManager.class)).setIsSystemUser(false);

        assertNull(launch());
        assertEquals(mApp.getString(R.string.switch_primary_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aModServiceOlderThanTheOneNeededAsksForItsUpdate() {
        // A mod service one version below MOD_SERVICE_VERSION.
        mHost = ModHost.install(ModHost.MOD_SERVICE_VERSION - 1);

        assertScreen(ModManagerUpdateActivity.class, launch());
    }

    @Test
    public void anAttachedModShowsTheIntroOnceThenMissingPermissionsAreAsked() {
        installAndInitMod();
        // Being attached is awaited separately from being ready before the intro route is checked.
        assertTrue(mHost.pumpUntil(() -> ModApi.get().isAttached(), TIMEOUT_MS));
        assertScreen(IntroActivity.class, launch());

        // Once the intro is marked as seen, the route moves past IntroActivity.
        IntroPreferences.setSeenIntroduction(mApp);
        // no storage permission and no channels yet: asked before the first scan
        assertScreen(PermissionActivity.class, launch());

        grantStorage();
        // Storage is now granted, but a denied PERMISSION_MOD_RAW alone still leads to
        // PermissionActivity.
        shadowOf(mApp).denyPermissions(ModControlHelper.PERMISSION_MOD_RAW);
        assertScreen(PermissionActivity.class, launch());
    }

    @Test
    public void theModTunerIsInitializedThenTheFirstScanRunsThenThePlayerOpens() {
        installAndInitMod();
        IntroPreferences.setSeenIntroduction(mApp);
        grantStorage();
        // The tuner is not powered yet, so the route stops at ModInitializingActivity.
        assertScreen(ModInitializingActivity.class, launch());

        // Once the tuner reports ready and no channels are saved, the route becomes the first-time
        // ScanActivity.
        ModControlHelper.tunerPowerOn(mApp);
        assertTrue(mHost.pumpUntil(() -> ModApi.get().isModTunerReady(), TIMEOUT_MS));
        Intent scan = launch();
        assertScreen(ScanActivity.class, scan);
        assertTrue(scan.getBooleanExtra(ScanActivity.FIRST_TIME, false));

        // One saved channel, its service and a services count of 1 turn the route into
        // PlayerActivity.
        ServiceDBHelper.getInstance().addChannel(mApp, 27, "TV Teste", 5);
        ServiceDBHelper.getInstance().addService(mApp, 27, 0x0640, "Teste HD", false, 1, false);
        DTVPreference.setServicesCount(mApp, 1);
        Intent player = launch();
        assertScreen(PlayerActivity.class, player);
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only the two bits, so equality requires both to be set whatever other
        // flags the Intent has.
        assertEquals(newTask, player.getFlags() & newTask);

        // The tuner is powered off before tearDown uninstalls the host.
        ModControlHelper.tunerPowerOff(mApp);
    }

    @Test
    public void modScreensLeaveForTheNotConnectedScreenWhenTheModIsOff() {
        mHost = ModHost.install();
        // ready with the mod taken off
        mHost.mod().detach();
        ModApi.get().init(mApp);
        assertTrue(mHost.pumpUntil(() -> ModApi.get().isReady(), TIMEOUT_MS));
        ActivityController<AntennaWarningActivity> warning =
                Robolectric.buildActivity(AntennaWarningActivity.class).setup();
        // The screen finishes during setup and starts ModNotConnectedActivity with
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(warning.get().isFinishing());
        Intent notConnected = shadowOf(mApp).getNextStartedActivity();
        assertScreen(ModNotConnectedActivity.class, notConnected);
        assertTrue((notConnected.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the redirected screen goes away and leaves the mod service running
        warning.pause().stop().destroy();

        // detached while a mod screen is shown
        mHost.mod().attach();
        // Waits for isAttached so the next screen stays open instead of redirecting.
        assertTrue(mHost.pumpUntil(() -> ModApi.get().isAttached(), TIMEOUT_MS));
        ActivityController<AntennaWarningActivity> shown =
                Robolectric.buildActivity(AntennaWarningActivity.class).setup();
        assertFalse(shown.get().isFinishing());
        mHost.mod().detach();
        // The already-open screen must finish by itself after detach; pumpUntil keeps running the
        // host until it does or the timeout passes.
        assertTrue(mHost.pumpUntil(() -> shown.get().isFinishing(), TIMEOUT_MS));
        assertScreen(ModNotConnectedActivity.class, shadowOf(mApp).getNextStartedActivity());
    }
}
