/*
 * HOST STAND-IN for the system's service dispatch, which Robolectric does not run: it only records
 * the services an app starts. This delivers those starts to the services, as the system would.
 */
package com.motorola.dtv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for started services. Each intent the app started is
 * delivered, in order, to one instance per service class, and the worker threads and the main
 * looper are run until nothing is left. A service that stopped itself with its latest start id is
 * destroyed, so the next start creates it again.
 */
public final class ServicePump {

    private static final String MOD_CONTROL =
            "com.motorola.dtv.mod.control.service.ModControlService";

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    /** Starts already delivered, by identity (Robolectric keeps every recorded start). */
    private final Set<Intent> mDelivered = Collections.newSetFromMap(new IdentityHashMap<>());

    private int mStartId;

    /** Delivers every pending start and returns the intents delivered. */
    public List<Intent> run() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> delivered = new ArrayList<>();
        idle();
        Intent intent;
        while ((intent = nextStart(app)) != null) {
            delivered.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, controller);
            }
            int startId = ++mStartId;
            controller.withIntent(intent).startCommand(0, startId);
            idle();
            // stopSelf(id) ends the service only when id is its latest start.
            ShadowService shadow = shadowOf(controller.get());
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == startId
                    || shadow.getStopSelfResultId() == startId)) {
                controller.destroy();
                mServices.remove(name);
                idle();
            }
        }
        return delivered;
    }

    /** The oldest start not delivered yet; ModControlService starts are left to ModHost. */
    private Intent nextStart(Application app) {
        for (Intent intent : ModHost.startedServices(app)) {
            if (!MOD_CONTROL.equals(intent.getComponent().getClassName())
                    && mDelivered.add(intent)) {
                return intent;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> service) {
        ServiceController<? extends Service> controller = mServices.get(service.getName());
        return controller == null ? null : (T) controller.get();
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
