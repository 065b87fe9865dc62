package com.motorola.dtv.activity.player;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.compat.Compatibility;

import androidx.fragment.app.Fragment;

import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.host.HostCodecs;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test set-up of the player screen: the mod attached and ready (ModHost), three channels saved the
 * way a scan saves them (one HD service each, the second a favourite, the third with a 1seg
 * service too), permissions granted, and the PlayerActivity started on them. For watching a real
 * stream: channel 27 alone, played by the file tuner from a folder with ts/27.ts, on the host's decoders.
 */
final class PlayerScreenHost {
    static final String[] NAMES = {"Globo", "SBT", "Record"};
    private static final long TIMEOUT_MS = 60000;
    /** SharedPreferencesImpl's change id for reporting clear() to listeners. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    final ModHost mod;
    final ActivityController<PlayerActivity> controller;
    private final Application mApp = RuntimeEnvironment.getApplication();

    private PlayerScreenHost(File tsDir) {
        // Host: the platform tells preference listeners about clear() (with a null key) only for
        // apps targeting Android 11 or later, and this app targets 29; Robolectric enables every
        // such change by default.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != CALLBACK_ON_CLEAR_CHANGE;
            }
        });
        mod = ModHost.install();
        if (tsDir == null) {
            saveChannels();
        } else {
            // the phone's decoders, the file tuner on tsDir and channel 27 of ts/27.ts as a scan saves it
            HostCodecs.install();
            mod.setTsDir(tsDir);
            ServiceDBHelper.getInstance().addChannel(mApp, 27, "TV TESTE", 27);
            ServiceDBHelper.getInstance().addService(mApp, 27, 0x0640, "TV Teste HD", false, 0, false);
            ServiceDBHelper.getInstance().addService(mApp, 27, 0x0658, "TV Teste 1seg", true, 0, false);
            grantPermissions();
        }
        ModApi.get().init(mApp);
        waitFor(() -> ModApi.get().isReady() && ModApi.get().isAttached());
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        waitFor(() -> player() != null && ChannelListHelper.INSTANCE.getCurrentServiceEntry() != null);
    }

    static PlayerScreenHost start() {
        return new PlayerScreenHost(null);
    }

    /** The player on channel 27 only, which the file tuner plays from tsDir/27.ts. */
    static PlayerScreenHost watching(File tsDir) {
        return new PlayerScreenHost(tsDir);
    }

    private void saveChannels() {
        ServiceDBHelper db = ServiceDBHelper.getInstance();
        for (int i = 0; i < NAMES.length; i++) {
            int channel = 20 + i;
            db.addChannel(mApp, channel, NAMES[i], i + 1);
            db.addService(mApp, channel, 0x100 * (i + 1), NAMES[i] + " HD", false, 0, i == 1);
        }
        db.addService(mApp, 22, 0x318, NAMES[2] + " 1seg", true, 1, false);
        grantPermissions();
    }

    private void grantPermissions() {
        Shadows.shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    PlayerActivity activity() {
        return controller.get();
    }

    PlayerFragment player() {
        Fragment fragment = activity().getSupportFragmentManager().findFragmentByTag("player");
        return fragment instanceof PlayerFragment ? (PlayerFragment) fragment : null;
    }

    /** Runs the main looper and the mod's services until the condition holds, for at most 60 s. */
    void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", mod.pumpUntil(condition, TIMEOUT_MS));
    }

    void idle() {
        mod.pumpUntil(() -> false, 50);
    }

    /** Leaves the screen and powers the mod off, as leaving the app does. */
    void close() {
        ChannelController.getInstance().resetMuteStatus();
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TunerController.getInstance().shutdownModService(mApp);
        mod.pumpUntil(() -> !ModApi.get().isReady(), TIMEOUT_MS);
        mod.uninstall();
        ChannelController.getInstance().reset();
        Compatibility.clearBehaviorChangeDelegate();
        ShadowMediaCodec.clearCodecs();
    }
}
