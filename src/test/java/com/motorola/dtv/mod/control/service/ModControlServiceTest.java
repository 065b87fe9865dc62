/*
 * Drives ModApi and ModControlHelper against the simulated mod that ModHost installs, and checks
 * the outcome through actions broadcast on LocalBroadcastManager. setUp registers one receiver for
 * six actions that appends each action to mActions in arrival order, and waitFor pumps ModHost
 * until a wanted action is in that list. Each test first waits for mod_connected, then powers the
 * tuner on or changes the mod's key, permission or attachment, and compares the broadcasts with
 * the ModApi and mod flags.
 */
package com.motorola.dtv.mod.control.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mod accessory driven by ModControlService over its RAW interface, on the simulated mod:
 * found, authenticated by challenge and powered, and the failures the app reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ModControlServiceTest {
    private static final long TIMEOUT_MS = 60000;

    private Application mApp;
    private ModHost mHost;
    /**
     * Keeps every action in order, so waitFor also matches an action that arrived before it was
     * called, and a test can assert the whole sequence.
     */
    private final List<String> mActions = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mActions.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mHost = ModHost.install();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("mod_connected", "mod_disconnected",
                "tuner_on_success", "tuner_on_failed", "raw_permission_revoked",
                "mod_service_shutdown")) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mReceiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mReceiver);
        mHost.uninstall();
    }

    /**
     * Waits up to TIMEOUT_MS for action to be in mActions.
     */
    private boolean waitFor(String action) {
        return mHost.pumpUntil(() -> mActions.contains(action), TIMEOUT_MS);
    }

    private void initAndWaitForMod() {
        assertTrue(ModApi.get().isModVariant(mApp));
        ModApi.get().init(mApp);
        assertTrue(waitFor("mod_connected"));
    }

    @Test
    public void initFindsTheModAndPowerOnAuthenticatesAndPresentsTheTuner() {
        initAndWaitForMod();
        assertTrue(ModApi.get().isReady());
        assertTrue(ModApi.get().isAttached());
        // Attached and ready after init, but the tuner only becomes ready after tunerPowerOn.
        assertFalse(ModApi.get().isModTunerReady());

        ModControlHelper.tunerPowerOn(mApp);

        assertTrue(waitFor("tuner_on_success"));
        assertTrue(mHost.mod().isAuthenticated());
        assertTrue(mHost.mod().isTunerPowered());
        assertTrue(mHost.mod().getKeepAliveCount() > 0);
        assertTrue(ModApi.get().isModTunerReady());
        assertTrue(ModApi.get().hasRawPermission());
        // The exact list shows that no other of the six actions was broadcast, and gives the
        // order.
        assertEquals(Arrays.asList("mod_connected", "tuner_on_success"), mActions);
    }

    @Test
    public void aRefusedChallengeFailsThePowerOnAndShutsTheModServiceDown() {
        // a mod paired with another key refuses the app's answer
        mHost.mod().provisionKey(new byte[16]);
        // The key is provisioned before init, so the mod already holds it when the power-on
        // challenge runs.
        initAndWaitForMod();

        ModControlHelper.tunerPowerOn(mApp);

        assertTrue(waitFor("mod_service_shutdown"));
        // Only the shutdown is waited for; tuner_on_failed is checked with contains, so its order
        // relative to the shutdown is not fixed.
        assertTrue(mActions.contains("tuner_on_failed"));
        assertFalse(mHost.mod().isAuthenticated());
        assertFalse(mHost.mod().isTunerPowered());
        assertFalse(ModApi.get().isReady());
        assertFalse(ModApi.get().isModTunerReady());
    }

    @Test
    public void withoutRawPermissionThePowerOnReportsItRevoked() {
        initAndWaitForMod();
        ShadowApplication shadowApp = Shadow.extract(mApp);
        // Denied after init, so the mod is still found and only the power-on meets the missing
        // permission.
        shadowApp.denyPermissions(ModControlHelper.PERMISSION_MOD_RAW);

        ModControlHelper.tunerPowerOn(mApp);

        assertTrue(waitFor("raw_permission_revoked"));
        assertFalse(ModApi.get().hasRawPermission());
        assertFalse(mHost.mod().isTunerPowered());
    }

    @Test
    public void aDetachedModIsReportedAndAReattachedOneFoundAgain() {
        initAndWaitForMod();
        ModControlHelper.tunerPowerOn(mApp);
        assertTrue(waitFor("tuner_on_success"));

        mHost.mod().detach();

        assertTrue(waitFor("mod_disconnected"));
        assertFalse(ModApi.get().isAttached());
        assertFalse(ModApi.get().isModTunerReady());

        // Clearing first keeps the earlier mod_connected from satisfying the wait after
        // reattaching.
        mActions.clear();
        mHost.mod().attach();
        assertTrue(waitFor("mod_connected"));
        assertTrue(ModApi.get().isAttached());
    }
}
