/*
 * STAND-IN (Robolectric host) for the phone's side of the mod accessory and its tuner: the mod
 * service package com.motorola.modservice installed at a version, the RAW permission granted, the
 * mod service (HostMod, with one DTV mod attached) bound under ModManager.MOD_SERVICE_NAME, the TS
 * folder of the file tuner (com.api.Endeavour), and delivery of ModControlService start commands.
 *
 * Bound services of the app itself (ModTunerService) run for real with the system property
 * robolectric.bindRealServices=true (set in the surefire argLine, and here).
 */
package com.motorola.dtv.host;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.api.Endeavour;
import com.motorola.dtv.mod.control.service.ModControlHelper;
import com.motorola.dtv.mod.control.service.ModControlService;
import com.motorola.dtv.mod.util.Logger;
import com.motorola.mod.ModManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ModHost {
    /** Lowest mod service version the app accepts (DTVPlayerApplication.getStartIntent). */
    public static final int MOD_SERVICE_VERSION = 200009;

    private static final long PUMP_STEP_MS = 5;
    private static final long SHUTDOWN_TIMEOUT_MS = 60000;

    private final Application mApp;
    private final HostMod mMod;
    private ServiceController<ModControlService> mControl;
    private int mLastStartId;
    /** Start commands already run, by identity (Robolectric keeps every recorded intent). */
    private final Set<Intent> mDelivered = Collections.newSetFromMap(new IdentityHashMap<>());

    private ModHost(Application app) {
        mApp = app;
        mMod = new HostMod(app, HostFciTuner.modKey(Logger.CONFIG_ARRAY));
    }

    /**
     * Installs the mod service at MOD_SERVICE_VERSION with one DTV mod attached, whose key
     * matches what the app derives, and grants the RAW permission.
     */
    public static ModHost install() {
        return install(MOD_SERVICE_VERSION);
    }

    /** As install(), with the mod service package at the given version. */
    public static ModHost install(int version) {
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = ModManager.MOD_SERVICE_PACKAGE;
        info.versionCode = version;
        info.setLongVersionCode(version);
        ShadowPackageManager packages = Shadow.extract(app.getPackageManager());
        packages.installPackage(info);
        ShadowApplication shadowApp = Shadow.extract(app);
        // MOD_INTERNAL: Robolectric checks a broadcast's permission on the app, which here also
        // sends the mod service's MOD_ATTACH/MOD_DETACH.
        shadowApp.grantPermissions(HostMod.PERMISSION_RAW, HostMod.PERMISSION_MOD_INTERNAL);
        ModHost host = new ModHost(app);
        Intent bind = new Intent("com.motorola.mod.action.BIND_MANAGER")
                .setComponent(ModManager.MOD_SERVICE_NAME);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                ModManager.MOD_SERVICE_NAME, host.mMod);
        return host;
    }

    /** The attached mod: detach/attach it, change its key, read its state. */
    public HostMod mod() {
        return mMod;
    }

    /** Folder of the file tuner's `<channel>.ts` files. */
    public void setTsDir(File dir) {
        System.setProperty(Endeavour.TS_DIR_PROPERTY, dir.getAbsolutePath());
    }

    /**
     * The service starts Robolectric recorded. Its record is a plain list, which app threads may
     * add to while it is copied here: then it is read again.
     */
    public static List<Intent> startedServices(Application app) {
        ShadowApplication shadowApp = Shadow.extract(app);
        while (true) {
            try {
                return shadowApp.getAllStartedServices();
            } catch (ConcurrentModificationException e) {
                // an app thread started a service meanwhile
            }
        }
    }

    /**
     * Runs the ModControlService start commands Robolectric recorded and this host has not run
     * yet, in order, on one live instance: created on demand, destroyed once it stopped itself
     * with its latest start id (as Android does). Other recorded intents are left alone.
     */
    public void deliverStartedServices() {
        for (Intent intent : startedServices(mApp)) {
            if (!isModControl(intent) || !mDelivered.add(intent)) {
                continue;
            }
            if (mControl == null) {
                mControl = Robolectric.buildService(ModControlService.class, intent).create();
            }
            mControl.withIntent(intent).startCommand(0, ++mLastStartId);
        }
        if (mControl != null) {
            ShadowService service = Shadow.extract(mControl.get());
            if (service.isStoppedBySelf() && service.getStopSelfId() == mLastStartId) {
                mControl.destroy();
                mControl = null;
            }
        }
    }

    /**
     * Delivers start commands and runs the main looper, with its clock following real time,
     * until condition holds or timeoutMs passed. Returns the condition's last value.
     */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            deliverStartedServices();
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now >= end) {
                return false;
            }
            try {
                Thread.sleep(PUMP_STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    /**
     * Shuts the mod control down, takes the mod off and clears the state ModControlHelper keeps
     * in statics, so the next test starts from a phone without mod state.
     */
    public void uninstall() {
        if (mControl != null) {
            AtomicBoolean down = new AtomicBoolean();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    down.set(true);
                }
            };
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mApp);
            broadcasts.registerReceiver(receiver,
                    new IntentFilter(ModControlHelper.ACTION_MOD_SERVICE_SHUTDOWN));
            ModControlHelper.shutdown(mApp);
            pumpUntil(down::get, SHUTDOWN_TIMEOUT_MS);
            broadcasts.unregisterReceiver(receiver);
            if (mControl != null) {
                mControl.destroy();
                mControl = null;
            }
        }
        mMod.detach();
        ShadowLooper.idleMainLooper();
        for (Field field : ModControlHelper.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                try {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        System.clearProperty(Endeavour.TS_DIR_PROPERTY);
    }

    private boolean isModControl(Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null
                && ModControlService.class.getName().equals(component.getClassName());
    }
}
