package com.motorola.dtv.activity.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.motorola.dtv.db.ServiceDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test set-up of the player screen: three channels saved the way a scan saves them (one HD service
 * each, the second a favourite, the third with a 1seg service too), permissions granted, and the
 * PlayerActivity started on them.
 */
final class PlayerScreenHost {
    static final String[] NAMES = {"Globo", "SBT", "Record"};

    private PlayerScreenHost() {
    }

    static void saveChannels() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceDBHelper db = ServiceDBHelper.getInstance();
        for (int i = 0; i < NAMES.length; i++) {
            int channel = 20 + i;
            db.addChannel(app, channel, NAMES[i], i + 1);
            db.addService(app, channel, 0x100 * (i + 1), NAMES[i] + " HD", false, 1, i == 1);
        }
        db.addService(app, 22, 0x318, NAMES[2] + " 1seg", true, 2, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    static ActivityController<PlayerActivity> start() {
        saveChannels();
        ActivityController<PlayerActivity> controller =
                Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        waitFor(() -> player(activity) != null && ChannelListHelper.INSTANCE.getCurrentServiceEntry() != null);
        idle();
        return controller;
    }

    static PlayerFragment player(PlayerActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("player");
        return fragment instanceof PlayerFragment ? (PlayerFragment) fragment : null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the clock run until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
