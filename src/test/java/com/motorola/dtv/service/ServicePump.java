package com.motorola.dtv.service;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: plays the system's part for started services. Each intent the app started is
 * delivered, in order, to one instance per service class, and the worker threads and the main
 * looper are run until nothing is left. A service that stopped itself with its latest start id is
 * destroyed, so the next start creates it again.
 */
public final class ServicePump {

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    private int mStartId;

    /** Delivers every pending start and returns the intents delivered. */
    public List<Intent> run() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> delivered = new ArrayList<>();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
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

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> service) {
        ServiceController<? extends Service> controller = mServices.get(service.getName());
        return controller == null ? null : (T) controller.get();
    }

    private static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).hasQuit()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
