package com.motorola.dtv.service.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.ParcelFileDescriptor;

import com.motorola.dtv.IDTVExternalCallback;
import com.motorola.dtv.IDTVExternalService;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.util.AppData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ExternalService as other apps reach it through its binder. A client app is admitted only by
 * ExternalSecurity, whose certificate digests are not in this code, so every real client is
 * refused. The service's work behind that check is driven here with the state an admitted client
 * would have (a token issued to it), set up by the test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalServiceTest {
    private static final long TIMEOUT_MS = 60000;
    /** A package the allow-list names, installed here with a certificate of its own. */
    private static final String CLIENT = "com.globo.globotv";
    private static final int CLIENT_UID = 10234;
    private static final int CHANNEL = 27;
    /** ts/27.ts: full-seg service 0x0640 (320x180 H.264, 48 kHz stereo AAC). */
    private static final int FULL_SEG_SERVICE = 0x0640;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private ServiceController<ExternalService> mController;
    private IDTVExternalService mService;
    private ModHost mHost;
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    /** The client's callback: records the events and the media configurations it is sent. */
    private final IDTVExternalCallback mCallback = new IDTVExternalCallback.Stub() {
        @Override
        public void onTuneSuccess() {
            mEvents.add("tuneSuccess");
        }

        @Override
        public void onTuneFailed() {
            mEvents.add("tuneFailed");
        }

        @Override
        public void onTunerClosed() {
            mEvents.add("tunerClosed");
        }

        @Override
        public void onTunerBusy() {
            mEvents.add("tunerBusy");
        }

        @Override
        public void onModAttach() {
            mEvents.add("modAttach");
        }

        @Override
        public void onModDetach() {
            mEvents.add("modDetach");
        }

        @Override
        public void onEnterModUSBTunerConflict() {
        }

        @Override
        public void onLeaveModUSBTunerConflict() {
        }

        @Override
        public void onAudioConfigAvailable(byte[] config, int frequency, int channels, int type) {
            mEvents.add("audio " + frequency + " " + channels);
        }

        @Override
        public void onVideoConfigAvailable(byte[] sps, byte[] pps, int width, int height) {
            mEvents.add("video " + width + "x" + height + " sps " + (sps[4] & 0x1F) + " pps " + (pps[4] & 0x1F));
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildService(ExternalService.class).create();
        mService = IDTVExternalService.Stub.asInterface(mController.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
        if (mHost != null) {
            TunerController.getInstance().shutdownModService(mApp);
            mHost.pumpUntil(() -> !ModApi.get().isReady(), TIMEOUT_MS);
            mHost.uninstall();
        }
    }

    /** Installs the client app under its own uid, signed with a certificate, and makes it the caller. */
    private void callAsClient() {
        PackageInfo info = new PackageInfo();
        info.packageName = CLIENT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CLIENT;
        info.applicationInfo.uid = CLIENT_UID;
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, (byte) 0x82, 0x01, 0x0a})};
        ShadowPackageManager packages = Shadow.extract(mApp.getPackageManager());
        packages.installPackage(info);
        packages.setNameForUid(CLIENT_UID, CLIENT);
        ShadowBinder.setCallingUid(CLIENT_UID);
    }

    /**
     * Test-only: the state ExternalSecurity.getToken leaves for a client it validated (its
     * package and the token it issued). Production code keeps refusing every real client.
     */
    private byte[] admit() throws ReflectiveOperationException {
        byte[] token = new byte[20];
        for (int i = 0; i < token.length; i++) {
            token[i] = (byte) (0x5a ^ i);
        }
        ExternalSecurity security = (ExternalSecurity) field(ExternalService.class, "mSecurity")
                .get(mController.get());
        field(ExternalSecurity.class, "mClientPackageName").set(security, CLIENT);
        field(ExternalSecurity.class, "mToken").set(security, token);
        return token;
    }

    /**
     * Fills buffer from the client's end of the pipe. On this host a pipe is a file, so a read
     * that finds nothing new returns at once; it is tried again, as the client library's
     * StreamReceiver does.
     */
    private static byte[] readFully(InputStream in, byte[] buffer) throws IOException, InterruptedException {
        int done = 0;
        while (done < buffer.length) {
            int read = in.read(buffer, done, buffer.length - done);
            if (read > 0) {
                done += read;
            } else {
                Thread.sleep(2);
            }
        }
        return buffer;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void aClientOfTheAllowListIsRefusedAndNothingAnswersWithoutAToken() throws Exception {
        callAsClient();

        assertNull(mService.getToken());
        assertThrows(SecurityException.class, () -> mService.registerCallback(null, mCallback));
        assertThrows(SecurityException.class, () -> mService.getChannelList(null));
        assertThrows(SecurityException.class, () -> mService.tune(new byte[20], CHANNEL, FULL_SEG_SERVICE));
        assertThrows(SecurityException.class, () -> mService.startStreaming(null, null));
        assertThrows(SecurityException.class, () -> mService.isOneSegOnly(new byte[20]));
    }

    @Test
    public void onlyTheIssuedTokenOpensTheServiceUntilItIsRevoked() throws Exception {
        byte[] token = admit();
        callAsClient();

        // While the token is live no other token is issued, and a wrong one is refused.
        assertNull(mService.getToken());
        byte[] other = token.clone();
        other[0]++;
        assertThrows(SecurityException.class, () -> mService.hasModSupport(other));
        mService.revokeToken(other);
        assertNotNull(mService.getChannelList(token));

        mService.revokeToken(token);
        assertThrows(SecurityException.class, () -> mService.getChannelList(token));
    }

    @Test
    public void theChannelListIsSentAsJsonOfTheSavedServices() throws Exception {
        byte[] token = admit();
        ServiceDBHelper db = ServiceDBHelper.getInstance();
        db.addChannel(mApp, CHANNEL, "TV Teste", 5);
        db.addService(mApp, CHANNEL, FULL_SEG_SERVICE, "Teste HD", false, 1, false);
        db.addService(mApp, CHANNEL, 0x0658, "Teste 1seg", true, 2, false);
        db.addChannel(mApp, 30, "TV Movel", 8);
        db.addService(mApp, 30, 0x0798, "Movel 1seg", true, 1, false);

        JSONArray list = new JSONArray(mService.getChannelList(token));

        assertEquals(2, list.length());
        JSONObject hd = list.getJSONObject(0);
        assertEquals(CHANNEL, hd.getInt("channelNumber"));
        assertEquals("TV Teste", hd.getString("channelName"));
        assertEquals(5, hd.getInt("virtualChannelNumber"));
        assertEquals(FULL_SEG_SERVICE, hd.getInt("serviceId"));
        assertEquals("Teste HD", hd.getString("serviceName"));
        assertFalse(hd.getBoolean("isOneSeg"));
        // One entry per channel: its one-seg service goes with the full-seg one.
        assertEquals(0x0798, list.getJSONObject(1).getInt("serviceId"));
        assertTrue(list.getJSONObject(1).getBoolean("isOneSeg"));
    }

    /**
     * The tuner plays ts/27.ts as channel 27 (the simulated mod and file tuner); the client tunes
     * it, streams the service through a pipe and reads the frames with the header the client
     * library parses: type, pts, size, payload.
     */
    @Test
    public void anAdmittedClientTunesAndReceivesTheServiceThroughThePipe() throws Exception {
        mHost = ModHost.install();
        File dir = mFolder.newFolder("ts");
        try (InputStream ts = getClass().getResourceAsStream("/ts/27.ts")) {
            Files.copy(ts, new File(dir, CHANNEL + ".ts").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        mHost.setTsDir(dir);
        AppData.getInstance().setSupportsHD(true);
        byte[] token = admit();
        mService.registerCallback(token, mCallback);

        assertEquals(0, mService.tune(token, CHANNEL, FULL_SEG_SERVICE));
        assertTrue(mHost.pumpUntil(() -> mEvents.contains("tuneSuccess"), TIMEOUT_MS));
        assertTrue(new JSONObject(mService.getSignalLevel(token)).getDouble("rssi") < 0);

        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        assertTrue(mService.startStreaming(token, pipe[1]));
        assertFalse(mService.startStreaming(token, pipe[1]));
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
        AtomicBoolean keyFrame = new AtomicBoolean();
        AtomicBoolean audio = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try {
                byte[] header = new byte[13];
                while (!keyFrame.get() || !audio.get()) {
                    ByteBuffer fields = ByteBuffer.wrap(readFully(in, header));
                    byte type = fields.get();
                    fields.getLong();
                    byte[] payload = readFully(in, new byte[fields.getInt()]);
                    if (type == 0x12 && payload.length > 4) {
                        keyFrame.set(true);
                    } else if (type == 0x22 && payload.length > 0) {
                        audio.set(true);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // Stopped by the test.
            }
        });
        reader.start();
        assertTrue(mHost.pumpUntil(() -> keyFrame.get() && audio.get(), TIMEOUT_MS));
        assertTrue(mHost.pumpUntil(() -> mEvents.contains("video 320x180 sps 7 pps 8")
                && mEvents.contains("audio 48000 2"), TIMEOUT_MS));

        reader.interrupt();

        // Stopping closes the service's end of the pipe.
        mService.stopStreaming(token);
        assertFalse(pipe[1].getFileDescriptor().valid());

        mService.stopTuner(token);
        assertTrue(mHost.pumpUntil(() -> mEvents.contains("tunerClosed"), TIMEOUT_MS));
    }
}
