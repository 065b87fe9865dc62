/*
 * STAND-IN (Robolectric host) for the phone that starts the app: the start command of the README.
 * It does the host's part only: installs the mod service package at a version (or none), presents
 * the mod and its USB tuner (ModHost) and the phone's decoders (HostCodecs), points the file
 * tuner at a folder of TS files, delivers the activity and service starts the app makes (binds
 * to the app's own services are run by Robolectric) in a phone's order, finishing a noHistory
 * activity once another covers it, launches MainActivity as the launcher does and prints each
 * screen reached with its visible texts, shown dialogs and toasts. Tests drive it too (boot,
 * runUntil, task).
 *
 * Not named *Test, so `mvn test` skips it. Run:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Ddtv.scenario=player
 * Scenarios (dtv.scenario): player (default: mod attached, channels saved), firstscan (no
 * channels), detached (mod taken off), intro (first launch), update (old mod service), nomod (no
 * mod service and no built-in tuner). Single settings override the scenario's: dtv.modservice
 * (version, 0 = not installed), dtv.mod (attached|detached), dtv.channels (saved|none),
 * dtv.intro (seen|new), dtv.tsdir (default src/test/resources/ts), dtv.seconds (run time, 20).
 */
package com.motorola.dtv.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.dtv.activity.main.MainActivity;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.intro.IntroPreferences;
import com.motorola.dtv.util.DTVPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final long STEP_MS = 20;
    private static final long SETTLE_MS = 300;
    /** SharedPreferencesImpl's change id for reporting clear() to listeners. */
    private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApp = Shadow.extract(mApp);
    private final List<ActivityController<? extends Activity>> mTask = new ArrayList<>();
    private final Set<Intent> mDelivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;
    private ModHost mHost;
    private final Set<ActivityController<? extends Activity>> mStopped =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private String mLastScreen = "";
    private String mShowing = "";
    private long mShowingSince;
    private int mToasts;

    @Test
    public void start() throws Exception {
        Properties settings = boot(System.getProperty("dtv.scenario", "player"));
        long seconds = Long.parseLong(setting(settings, "dtv.seconds"));
        runUntil(() -> false, seconds * 1000);
        for (ServiceEntry entry : ServiceDBHelper.getInstance().getServiceList(mApp, false)) {
            print(String.format("host: saved service: channel %d \"%s\" (%d), service 0x%04x \"%s\" no. %d%s",
                    entry.getChannelNumber(), entry.getChannelName(), entry.getVirtualChannelNumber(),
                    entry.getServiceId(), entry.getServiceName(), entry.getServiceNumber(),
                    entry.isOneSeg() ? ", 1seg" : ""));
        }
        print("host: stopped after " + seconds + " s");
        System.out.flush();
        Compatibility.clearBehaviorChangeDelegate();
    }

    /** Sets the phone up for a scenario and launches MainActivity as the launcher does. */
    public Properties boot(String scenarioName) {
        Properties settings = scenario(scenarioName);
        int version = Integer.parseInt(setting(settings, "dtv.modservice"));
        boolean attached = "attached".equals(setting(settings, "dtv.mod"));
        File tsDir = new File(setting(settings, "dtv.tsdir"));
        print("host: scenario " + scenarioName + ", mod service "
                + (version > 0 ? "version " + version + ", mod " + (attached ? "attached" : "detached")
                : "not installed") + ", channels "
                + setting(settings, "dtv.channels") + ", intro " + setting(settings, "dtv.intro")
                + ", TS folder " + tsDir.getAbsolutePath());

        // the platform tells preference listeners about clear() (with a null key) only for apps
        // targeting Android 11 or later, and this app targets 29; Robolectric enables every such
        // change by default
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != CALLBACK_ON_CLEAR_CHANGE;
            }
        });
        // screen frames follow the clock this host moves with real time, so an endless animation
        // (a loading spinner) does not keep the main looper busy forever
        ShadowChoreographer.setPaused(true);
        // the phone, with its video and audio decoders
        HostCodecs.install();
        if (version > 0) {
            mHost = ModHost.install(version);
            mHost.setTsDir(tsDir);
            if (!attached) {
                mHost.mod().detach();
            }
        }
        mShadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // what earlier runs of the app left behind
        if ("seen".equals(setting(settings, "dtv.intro"))) {
            IntroPreferences.setSeenIntroduction(mApp);
            DTVPreference.setAntennaCheck(mApp, false);
        }
        if ("saved".equals(setting(settings, "dtv.channels"))) {
            saveChannels();
        }

        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, MainActivity.class));
        return settings;
    }

    /** Runs the phone until the condition holds or the time is up; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            deliverServices();
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            Intent started;
            while ((started = mShadowApp.getNextStartedActivity()) != null) {
                launch(started);
            }
            closeFinished();
            printScreen();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(STEP_MS);
        }
        return false;
    }

    /** The activities of the app's task, bottom first. */
    public List<Activity> task() {
        List<Activity> activities = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : mTask) {
            activities.add(controller.get());
        }
        return activities;
    }

    private static Properties scenario(String name) {
        Properties p = new Properties();
        p.setProperty("dtv.modservice", String.valueOf(ModHost.MOD_SERVICE_VERSION));
        p.setProperty("dtv.mod", "attached");
        p.setProperty("dtv.channels", "saved");
        p.setProperty("dtv.intro", "seen");
        p.setProperty("dtv.tsdir", "src/test/resources/ts");
        p.setProperty("dtv.seconds", "20");
        switch (name) {
            case "player":
                break;
            case "firstscan":
                p.setProperty("dtv.channels", "none");
                break;
            case "detached":
                p.setProperty("dtv.mod", "detached");
                break;
            case "intro":
                p.setProperty("dtv.intro", "new");
                p.setProperty("dtv.channels", "none");
                break;
            case "update":
                p.setProperty("dtv.modservice", String.valueOf(ModHost.MOD_SERVICE_VERSION - 1));
                break;
            case "nomod":
                p.setProperty("dtv.modservice", "0");
                break;
            default:
                throw new IllegalArgumentException("unknown dtv.scenario " + name);
        }
        return p;
    }

    private static String setting(Properties scenario, String key) {
        return System.getProperty(key, scenario.getProperty(key));
    }

    /** Channel 27 of the sample ts/27.ts as the first scan saves it (see the firstscan run). */
    private void saveChannels() {
        ServiceDBHelper db = ServiceDBHelper.getInstance();
        db.addChannel(mApp, 27, "TV TESTE", 27);
        db.addService(mApp, 27, 0x0640, "TV Teste HD", false, 0, false);
        db.addService(mApp, 27, 0x0658, "TV Teste 1seg", true, 0, false);
    }

    /** Starts an activity of the app the way the system would; other apps' intents are shown. */
    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !mApp.getPackageName().equals(component.getPackageName())) {
            print("host: intent for another app: " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            print("host: no activity " + component.getClassName());
            return;
        }
        ActivityController<? extends Activity> top = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            cleared.addAll(mTask);
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < mTask.size(); i++) {
                if (mTask.get(i).get().getClass() == cls) {
                    cleared.addAll(mTask.subList(i, mTask.size()));
                    break;
                }
            }
        }
        mTask.removeAll(cleared);
        // as a phone does: the shown activity pauses, the new one is created and resumed, then the
        // old one stops (and the cleared ones go)
        boolean shown = top != null && mStopped.add(top);
        if (shown) {
            top.pause();
        }
        print("-> " + cls.getSimpleName() + describeExtras(intent));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        mTask.add(controller);
        controller.setup();
        if (shown) {
            top.stop();
            // a noHistory activity goes once another one covers it
            if (isNoHistory(top.get())) {
                top.get().finish();
            }
        }
        for (int i = cleared.size() - 1; i >= 0; i--) {
            close(cleared.get(i));
        }
    }

    private boolean isNoHistory(Activity activity) {
        try {
            ActivityInfo info = mApp.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return (info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0
                    || (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String describeExtras(Intent intent) {
        return intent.getExtras() == null || intent.getExtras().isEmpty() ? ""
                : " " + intent.getExtras().keySet().stream()
                        .map(k -> k + "=" + intent.getExtras().get(k))
                        .reduce((a, b) -> a + ", " + b).map(s -> "(" + s + ")").orElse("");
    }

    private void closeFinished() {
        ActivityController<? extends Activity> shown = mTask.isEmpty() ? null : mTask.get(mTask.size() - 1);
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : mTask) {
            if (controller.get().isFinishing()) {
                finished.add(controller);
            }
        }
        mTask.removeAll(finished);
        // as a phone does: the shown activity pauses, the one under it resumes, then it stops
        boolean leaving = finished.contains(shown) && mStopped.add(shown);
        if (leaving) {
            shown.pause();
        }
        if (!mTask.isEmpty()) {
            ActivityController<? extends Activity> top = mTask.get(mTask.size() - 1);
            if (mStopped.remove(top)) {
                print("<- " + top.get().getClass().getSimpleName());
                top.restart().resume();
            }
        }
        if (leaving) {
            shown.stop();
        }
        for (ActivityController<? extends Activity> controller : finished) {
            close(controller);
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        mTask.remove(controller);
        Activity activity = controller.get();
        if (!activity.isDestroyed()) {
            if (!mStopped.remove(controller)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
    }

    /** Runs the service starts the app made: the mod control on the mod host, others here. */
    private void deliverServices() {
        if (mHost != null) {
            mHost.deliverStartedServices();
        }
        for (Intent intent : ModHost.startedServices(mApp)) {
            ComponentName component = intent.getComponent();
            if (component == null || component.getClassName().endsWith(".ModControlService")
                    || !mDelivered.add(intent)) {
                continue;
            }
            try {
                // binds are recorded here too; Robolectric runs the app's bound services itself
                Class<? extends Service> cls = mApp.getPackageName().equals(component.getPackageName())
                        ? Class.forName(component.getClassName()).asSubclass(Service.class) : null;
                if (cls == null || !isStartable(cls)) {
                    continue;
                }
                print("host: service start " + cls.getSimpleName() + describeExtras(intent));
                ServiceController<? extends Service> service = mServices.get(cls.getName());
                if (service == null) {
                    service = Robolectric.buildService(cls, intent).create();
                    mServices.put(cls.getName(), service);
                }
                service.withIntent(intent).startCommand(0, ++mStartId);
            } catch (ClassNotFoundException e) {
                print("host: no service " + component.getClassName());
            }
        }
    }

    /** Whether the app's service takes start commands (bound-only services do not). */
    private static boolean isStartable(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Service.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method method : c.getDeclaredMethods()) {
                String name = method.getName();
                if (name.equals("onStartCommand") || name.equals("onHandleIntent")
                        || name.equals("onHandleWork")) {
                    return c.getName().startsWith("com.motorola.");
                }
            }
        }
        return false;
    }

    /** Prints the top screen when what it shows changed, and any new toast. */
    private void printScreen() {
        List<Toast> toasts = mShadowApp.getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            print("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (mTask.isEmpty()) {
            return;
        }
        Activity top = mTask.get(mTask.size() - 1).get();
        StringBuilder screen = new StringBuilder("== ").append(top.getClass().getName()).append('\n');
        List<String> texts = new ArrayList<>();
        texts(top.getWindow().getDecorView(), texts);
        for (String text : texts) {
            screen.append("   ").append(text).append('\n');
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                screen.append("   [dialog]\n");
                List<String> dialogTexts = new ArrayList<>();
                texts(dialog.getWindow().getDecorView(), dialogTexts);
                for (String text : dialogTexts) {
                    screen.append("     ").append(text).append('\n');
                }
            }
        }
        // printed once it stayed the same for a moment, so passing states are skipped
        String now = screen.toString();
        if (!now.equals(mShowing)) {
            mShowing = now;
            mShowingSince = System.currentTimeMillis();
        } else if (!now.equals(mLastScreen)
                && System.currentTimeMillis() - mShowingSince >= SETTLE_MS) {
            mLastScreen = now;
            System.out.print(now);
        }
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add((view instanceof android.widget.Button ? "[" + text + "]" : text.toString())
                        .replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
