package com.motorola.dtv.ginga;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.FrameLayout;

import com.motorola.dtv.isdbt.dsmcc.Carousel;
import com.motorola.dtv.isdbt.si.AIT;
import com.motorola.dtv.isdbt.si.data.GingaApplication;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.GingaController;
import com.motorola.dtv.player.GingaStatusListener;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.tool.ginga.GingaResolution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The broadcast path past the parsers: the AIT's application and the carousel download reach
 * GingaController, which offers the application once its files are there; the offered
 * application loads in Ginga as PlayerFragment.startGingaNCL loads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GingaBroadcastTest {

    private static final int CAROUSEL_PID = 0x0400;
    private static final int COMPONENT_TAG = 0x40;
    private static final int SERVICE_ID = 0x5A1;

    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void carouselAndAitOfferTheApplication() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Carousel folders live under the files dir that the application gives ChannelController.
        ChannelController.getInstance().setFilesDir(activity.getFilesDir());
        GingaController controller = new GingaController(activity);
        controller.registerGingaListener(new GingaStatusListener() {
            @Override public void notifyDSMCCDownloading() {
                mEvents.add("downloading");
            }
            @Override public void notifyDownloadPercentageChanged(int downloadPercentage) { }
            @Override public void startGingaApp(GingaApplication app) {
                mEvents.add("offer " + app.getApplicationName());
                Ginga.getInstance().setApplicationListener(recorder());
                Ginga.getInstance().loadApplication(container, new GingaAppInfo(app.getApplicationName(),
                        app.getBasePath(), app.getInitialClass()), 640, 360);
            }
            @Override public void stopGingaApp(GingaApplication app) {
                mEvents.add("stop");
            }
            @Override public void noGingaAvailable() {
                mEvents.add("none");
            }
        });
        mEvents.clear();

        // As ChannelController joins them: the one-seg PMT's carousel, the AIT, then the service.
        controller.addCarousel(new Carousel(CAROUSEL_PID, controller, COMPONENT_TAG));
        controller.notifyNewAppList(Collections.singletonList(new GingaApplication("mini",
                GingaApplication.Type.NCL, COMPONENT_TAG, SERVICE_ID, AIT.ControlCode.AUTOSTART,
                "main.ncl", "/", GingaResolution.RES_320_240)));
        Service service = new Service(SERVICE_ID);
        service.setServiceType(192);
        controller.setCurrentService(service);
        // The carousel reports its extracted root folder, without a trailing separator.
        File root = new File(getClass().getResource("/ginga/mini/main.ncl").toURI()).getParentFile();
        controller.notifyDownloadCompleted(CAROUSEL_PID, root.getAbsolutePath());

        assertEquals("[none, downloading, offer mini, loaded mini]", mEvents.toString());
    }

    @After
    public void tearDown() {
        // The engine keeps its state in singletons: stop the document so later tests start clean.
        Ginga.getInstance().stopApplication("mini");
    }

    private ApplicationListener recorder() {
        return (ApplicationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ApplicationListener.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("applicationLoad")) {
                        mEvents.add(method.getName().equals("applicationLoaded")
                                ? "loaded " + args[0] : "load failed " + args[1]);
                    }
                    return null;
                });
    }
}
