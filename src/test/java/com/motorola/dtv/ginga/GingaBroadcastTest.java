package com.motorola.dtv.ginga;

import static com.motorola.dtv.isdbt.TsPackets.biopMessage;
import static com.motorola.dtv.isdbt.TsPackets.bytes;
import static com.motorola.dtv.isdbt.TsPackets.concat;
import static com.motorola.dtv.isdbt.TsPackets.descriptor;
import static com.motorola.dtv.isdbt.TsPackets.dsmcc;
import static com.motorola.dtv.isdbt.TsPackets.int32;
import static com.motorola.dtv.isdbt.TsPackets.ior;
import static com.motorola.dtv.isdbt.TsPackets.section;
import static com.motorola.dtv.isdbt.TsPackets.text;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.isdbt.TsPackets;
import com.motorola.dtv.isdbt.si.data.GingaApplication;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.GingaStatusListener;
import com.motorola.dtv.player.OnPlayerStatusListener;
import com.motorola.dtv.player.TuneType;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.AppData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The broadcast path from TS packets: the file tuner plays a one-seg service whose PMT carries an
 * AIT and an object carousel holding a small NCL application. As the player joins it, the tuned
 * service, the AIT and the carousel download reach GingaController, which offers the application;
 * the offer is taken up as PlayerFragment.startGingaNCL does, and the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GingaBroadcastTest {

    private static final int CHANNEL = 33;
    private static final int SERVICE_ID = 0x5A1;
    private static final int PMT_PID = 8136;
    private static final int AIT_PID = 0x0901;
    private static final int CAROUSEL_PID = 0x0902;
    private static final int COMPONENT_TAG = 0x40;
    private static final int TRANSACTION_ID = 0x80000002;
    private static final int DOWNLOAD_ID = 0x10;
    private static final int MODULE_ID = 1;

    private static final String NCL = "<ncl id=\"bcast\"><head><regionBase>"
            + "<region id=\"rg\" left=\"5%\" top=\"70%\" width=\"90%\" height=\"20%\"/></regionBase>"
            + "<descriptorBase><descriptor id=\"d\" region=\"rg\"/></descriptorBase></head>"
            + "<body><port id=\"p\" component=\"note\"/>"
            + "<media id=\"note\" src=\"note.txt\" type=\"text/plain\" descriptor=\"d\"/></body></ncl>";
    private static final String NOTE = "from the carousel";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AtomicReference<GingaApplication> mOffered = new AtomicReference<>();
    private final GingaStatusListener mGingaListener = new GingaStatusListener() {
        @Override public void notifyDSMCCDownloading() { }
        @Override public void notifyDownloadPercentageChanged(int downloadPercentage) { }
        @Override public void startGingaApp(GingaApplication app) {
            mOffered.set(app);
        }
        @Override public void stopGingaApp(GingaApplication app) { }
        @Override public void noGingaAvailable() { }
    };
    /** As the player screen does, the Ginga listener is registered once the service is tuned. */
    private final OnPlayerStatusListener mStatus = (OnPlayerStatusListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {OnPlayerStatusListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("onTuneSuccess")) {
                    ChannelController.getInstance().registerGingaListener(mGingaListener);
                }
                return null;
            });
    private ModHost mHost;
    private boolean mLoading;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        if (mLoading) {
            // The engine keeps its state in singletons: stop the document so later tests start clean.
            Ginga.getInstance().stopApplication("bcast");
        }
        if (mHost != null) {
            ChannelController.getInstance().closeTuner();
            TunerController.getInstance().shutdownModService(mContext);
            mHost.pumpUntil(() -> !ModApi.get().isReady(), 5000);
            mHost.uninstall();
        }
    }

    @Test
    public void applicationFromTheCarouselStarts() throws Exception {
        mHost = ModHost.install();
        File dir = mFolder.newFolder("ts");
        Files.write(new File(dir, CHANNEL + ".ts").toPath(), stream());
        mHost.setTsDir(dir);
        AppData.getInstance().setSupportsHD(false);
        ChannelController channels = ChannelController.getInstance();
        channels.setPlayerStatusListener(mStatus);
        channels.tuneChannel(new ServiceEntry().setChannelNumber(CHANNEL).setServiceId(SERVICE_ID), false,
                TuneType.TUNE_TYPE_AUTOMATIC, CheckinChannelChange.SELF_TUNE);

        assertTrue("application offered", mHost.pumpUntil(() -> mOffered.get() != null, 60000));
        // The invitation is taken up: load into the app container, start once loaded.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        GingaApplication app = mOffered.get();
        Ginga.getInstance().setApplicationListener((ApplicationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ApplicationListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("applicationLoaded")) {
                        Ginga.getInstance().startApplication((String) args[0], container, 640, 360);
                    }
                    return null;
                }));
        mLoading = true;
        Ginga.getInstance().loadApplication(container, new GingaAppInfo(app.getApplicationName(),
                app.getBasePath(), app.getInitialClass()), 640, 360);

        assertTrue("note shown", mHost.pumpUntil(() -> shownText(container), 60000));
    }

    /** PAT, SDT, the one-seg PMT, the AIT and the carousel (DSI, DII twice, DDBs). */
    private static byte[] stream() {
        TsPackets ts = new TsPackets();
        ts.addSection(0x00, section(0x00, 1, 0, 0, 0, bytes(SERVICE_ID >> 8, SERVICE_ID, 0xE0 | (PMT_PID >> 8),
                PMT_PID)));
        byte[] service = descriptor(0x48, concat(bytes(0xC0, 0, 4), text("1seg")));
        ts.addSection(0x11, section(0x42, 1, 0, 0, 0, concat(bytes(0, 1, 0xFF, SERVICE_ID >> 8, SERVICE_ID, 0xFD,
                0x80, service.length), service)));
        byte[] aitStream = concat(bytes(0x05, 0xE0 | (AIT_PID >> 8), AIT_PID, 0xF0, 4),
                descriptor(0xFD, bytes(0, 0xA4)));
        byte[] carouselStream = concat(bytes(0x0B, 0xE0 | (CAROUSEL_PID >> 8), CAROUSEL_PID, 0xF0, 7),
                descriptor(0x52, bytes(COMPONENT_TAG)), descriptor(0xFD, bytes(0, 0xA1)));
        ts.addSection(PMT_PID, section(0x02, SERVICE_ID, 0, 0, 0, concat(bytes(0xFF, 0xFF, 0xF0, 0),
                aitStream, carouselStream)));
        // One NCL application, autostart, in the carousel of COMPONENT_TAG: main.ncl under "/".
        byte[] appDescriptors = concat(descriptor(0x01, concat(text("por"), bytes(5), text("bcast"))),
                descriptor(0x02, bytes(0, 1, 0, 0x7F, COMPONENT_TAG)), descriptor(0x06, new byte[0]),
                descriptor(0x07, concat(bytes(1), text("/"), bytes(0), text("main.ncl"))));
        // Organisation 1, application 1, AUTOSTART, resolution 8 (320x240).
        byte[] application = concat(int32(1), bytes(0, 1, 0x01, 0x80 | (appDescriptors.length >> 8),
                appDescriptors.length), appDescriptors);
        ts.addSection(AIT_PID, section(0x74, 0x0009, 0, 0, 0, concat(bytes(0xF0, 0,
                0xF0 | (application.length >> 8), application.length), application)));

        byte[] gateway = biopMessage(1, "srg", concat(bytes(0, 0, 0), int32(0), bytes(0, 2),
                binding("main.ncl", 2), binding("note.txt", 3)));
        byte[] module = concat(gateway, file(2, text(NCL)), file(3, text(NOTE)));
        byte[] root = ior("srg", 1, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID);
        byte[] dsi = concat(new byte[20], bytes(0, 0), bytes(0, root.length + 4), root, bytes(0, 0, 0, 0));
        ts.addSection(CAROUSEL_PID, dsmcc(0x3B, 0x1006, TRANSACTION_ID, dsi));
        // Each section fits one packet: the file loops without continuing the continuity counters.
        int blockSize = 128;
        byte[] dii = concat(int32(DOWNLOAD_ID), bytes(blockSize >> 8, blockSize, 0, 0), int32(0), int32(0),
                bytes(0, 0, 0, 1), bytes(0, MODULE_ID), int32(module.length), bytes(0, 14), int32(0), int32(0),
                int32(0), bytes(0, 0), bytes(0, 0));
        // The download starts when a DII repeats.
        ts.addSection(CAROUSEL_PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        ts.addSection(CAROUSEL_PID, dsmcc(0x3B, 0x1002, TRANSACTION_ID, dii));
        for (int block = 0; block * blockSize < module.length; block++) {
            byte[] data = Arrays.copyOfRange(module, block * blockSize,
                    Math.min(module.length, (block + 1) * blockSize));
            ts.addSection(CAROUSEL_PID, dsmcc(0x3C, 0x1003, DOWNLOAD_ID,
                    concat(bytes(0, MODULE_ID, 0, 0xFF, 0, block), data)));
        }
        return ts.toByteArray();
    }

    /** A service gateway binding: name, kind "fil", the file object's IOR. */
    private static byte[] binding(String name, int objectKey) {
        return concat(bytes(1, name.length() + 1), text(name), bytes(0, 4), text("fil"), bytes(0, 1),
                ior("fil", objectKey, DOWNLOAD_ID, MODULE_ID, TRANSACTION_ID), bytes(0, 0));
    }

    /** A BIOP file object of the module. */
    private static byte[] file(int objectKey, byte[] content) {
        return biopMessage(objectKey, "fil", concat(bytes(0, 0, 0), int32(4 + content.length),
                int32(content.length), content));
    }

    /** Depth first from root: a shown TextView with the note, its parents shown too. */
    private static boolean shownText(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean found = root instanceof TextView && NOTE.equals(((TextView) root).getText().toString().trim());
        for (int i = 0; !found && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = shownText(((ViewGroup) root).getChildAt(i));
        }
        return found;
    }
}
