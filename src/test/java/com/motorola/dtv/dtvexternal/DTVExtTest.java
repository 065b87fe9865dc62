/*
 * Drives the DTVExt client library against services that Robolectric's shadow application binds in
 * place of a real bind. runExample plays the client's part and records what it reached in mSteps.
 * admitted wraps the app's real ExternalService binder in a proxy that supplies the token the test
 * planted, and connectTo binds a stub that answers a fixed channel list. The decoding test also
 * installs the simulated mod host and codecs, which tearDown unwinds only when mHost was set.
 */
package com.motorola.dtv.dtvexternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceView;

import com.motorola.dtv.IDTVExternalCallback;
import com.motorola.dtv.IDTVExternalService;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.dtvexternal.model.ServiceExt;
import com.motorola.dtv.host.HostCodecs;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.service.external.ExternalService;
import com.motorola.dtv.util.AppData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The client library as another app uses it: the README example run against the DTV app, and
 * the parsing of the channel list it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DTVExtTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so the condition given to pumpUntil can read the steps while callbacks append
     * to them.
     */
    private final List<String> mSteps = new CopyOnWriteArrayList<>();
    private final AtomicLong mAudioBytes = new AtomicLong();
    /**
     * Adds the length of each buffer written to any shadow AudioTrack while the listener is
     * registered; it is added in the decoding test and removed in tearDown.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio =
            (track, data, format) -> mAudioBytes.addAndGet(data.length);
    /**
     * Set only by the decoding test; tearDown uses it to tell whether there is a host, a decoder
     * and a connection to shut down.
     */
    private ModHost mHost;
    private DTVExt mDtv;

    /**
     * Holds the copied transport stream file and is deleted after each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** The README example: connect, list the channels, tune the first and stream it. */
    private DTVExt runExample(final Context context, final SurfaceView surfaceView,
            final IDTVMediaCallback mediaCallback) {
        final DTVExt dtv = new DTVExt();
        // When the app is not available, the example neither connects nor records a step, so
        // mSteps stays empty.
        if (dtv.isDTVAvailable(context)) {
            dtv.connect(context, new IDTVConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        // Called only inside onConnected, once the library reports the connection.
                        List<ServiceExt> channels = dtv.getChannelList();
                        ServiceExt channel = channels.get(0);
                        // Only the tuner callback starts media: streaming and decoding begin on
                        // onTuneSuccess, and the failed, closed and busy outcomes are ignored.
                        dtv.tune(channel.getChannelNumber(), channel.getServiceId(), new IDTVTunerCallback() {
                            @Override
                            public void onTuneSuccess() {
                                dtv.startStreaming();
                                dtv.startDecoding(surfaceView, mediaCallback);
                            }

                            @Override
                            public void onTuneFailed() {
                            }

                            @Override
                            public void onTunerClosed() {
                            }

                            @Override
                            public void onTunerBusy() {
                            }
                        });
                    } catch (SecurityException refused) {
                        // The DTV app serves only the client apps it knows.
                        mSteps.add("refused: " + refused.getMessage());
                    }
                }

                @Override
                public void onDisconnected() {
                }
            });
            // Added right after connect returns and before the main looper runs, so it comes ahead
            // of anything onConnected records.
            mSteps.add("connecting");
        }
        // The instance is returned even if nothing connected, so a caller can later stop and
        // disconnect it.
        return dtv;
    }

    /**
     * The app is found (its ExternalService is exported and enabled) and bound, but it issues no
     * token to this client, so the library's first call with the token, registering its callback
     * when the connection arrives, is refused before the example gets onConnected.
     */
    @Test
    public void theReadmeExampleFindsAndBindsTheAppAndIsRefused() {
        // No media callback is needed, because the refusal comes before any tuning.
        runExample(mContext, new SurfaceView(mContext), null);
        assertEquals("[connecting]", mSteps.toString());

        // Idling the main looper delivers the binding, and the library's token call fails there,
        // outside onConnected. The exception therefore leaves idle() rather than reaching the
        // example's catch.
        SecurityException refused = assertThrows(SecurityException.class,
                () -> shadowOf(Looper.getMainLooper()).idle());

        assertEquals("Invalid token", refused.getMessage());
        // The step list is unchanged, which shows the example's own catch never saw the refusal.
        assertEquals("[connecting]", mSteps.toString());
    }

    /**
     * The app's binder as a client it admitted reaches it: the token issued to the client (set
     * here by the test alone in the app's ExternalSecurity; it keeps refusing real clients), and
     * every other call answered by the app.
     */
    private IBinder admitted(ExternalService service) throws ReflectiveOperationException {
        // The same array is stored in the service's security object and returned from getToken
        // below, so the token the library sends back is the one the service holds.
        byte[] token = new byte[20];
        // Reflection reaches the private security state of the created service; the field names
        // must match its declarations exactly.
        Object security = field(ExternalService.class, "mSecurity").get(service);
        field(security.getClass(), "mClientPackageName").set(security, "com.motorola.dtv.dtvexternaltest");
        field(security.getClass(), "mToken").set(security, token);
        // The service's own binder, reached through its interface, answers every call the proxy
        // does not handle itself.
        IDTVExternalService app = IDTVExternalService.Stub.asInterface(service.onBind(new Intent()));
        Binder binder = new Binder();
        // The proxy is attached to a fresh Binder under the interface descriptor. The library's
        // asInterface on the bound binder then gets the proxy itself as a local interface instead
        // of a remote stub.
        binder.attachInterface((IDTVExternalService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IDTVExternalService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getToken")) {
                        return token;
                    } else if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    try {
                        return method.invoke(app, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping the reflective wrapper lets the library see the service's own
                        // exception, such as a SecurityException, as if it had called the service
                        // directly.
                        throw e.getCause();
                    }
                }), "com.motorola.dtv.IDTVExternalService");
        return binder;
    }

    /**
     * getDeclaredField finds only fields declared by that exact class, not inherited ones, and
     * setAccessible opens private fields.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The README example of a client the app admitted: channel 27 (ts/27.ts on the simulated mod)
     * is tuned, streamed and decoded to the surface; its video starts and its audio plays (more
     * than the audio decoder's buffers hold, so the buffers written to the track are given back).
     */
    @Test
    public void theReadmeExampleOfAnAdmittedClientDecodesVideoAndAudioToTheSurface() throws Exception {
        // Installed first, ahead of creating the service and running the example.
        HostCodecs.install();
        mHost = ModHost.install();
        File dir = mFolder.newFolder("ts");
        // The resource stream is copied, under the name 27.ts, into the temporary folder handed to
        // the host as its transport stream directory.
        try (InputStream ts = getClass().getResourceAsStream("/ts/27.ts")) {
            Files.copy(ts, new File(dir, "27.ts").toPath());
        }
        mHost.setTsDir(dir);
        AppData.getInstance().setSupportsHD(true);
        // Channel 27 gets the name and virtual channel number the example will find; its service
        // 0x0640, that is 1600, is added as not one-seg.
        ServiceDBHelper.getInstance().addChannel(mContext, 27, "TV Teste", 5);
        ServiceDBHelper.getInstance().addService(mContext, 27, 0x0640, "Teste HD", false, 1, false);
        Intent intent = new Intent().setClassName("com.motorola.dtv",
                "com.motorola.dtv.service.external.ExternalService");
        // Binding the app's component now hands the library the admitted proxy instead of the real
        // binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), admitted(Robolectric.buildService(ExternalService.class).create().get()));
        ShadowAudioTrack.addAudioDataListener(mAudio);

        // Kept in mDtv so tearDown can stop decoding and disconnect it.
        mDtv = runExample(mContext, new SurfaceView(mContext), new IDTVMediaCallback() {
            @Override
            public void onVideoFrozen() {
                mSteps.add("frozen");
            }

            @Override
            public void onVideoTimeout() {
                mSteps.add("timeout");
            }

            @Override
            public void onVideoStarted(int width, int height) {
                mSteps.add("video " + width + "x" + height);
            }
        });

        // One second of 48 kHz 16-bit stereo.
        assertTrue(mSteps.toString(), mHost.pumpUntil(
                () -> mSteps.contains("video 320x180") && mAudioBytes.get() > 48000 * 4, 120000));
    }

    @After
    public void tearDown() {
        // The listener is registered statically in the shadow, so it is removed after every test,
        // not only after the decoding one.
        ShadowAudioTrack.removeAudioDataListener(mAudio);
        if (mHost != null) {
            // Decoding and the connection end first, then the mod service is shut down. The host
            // is pumped until ModApi reports it is no longer ready, and only then is the host
            // uninstalled and the shadow codecs cleared for later tests.
            mDtv.stopDecoding();
            mDtv.disconnect(mContext);
            TunerController.getInstance().shutdownModService(mContext);
            mHost.pumpUntil(() -> !ModApi.get().isReady(), 60000);
            mHost.uninstall();
            ShadowMediaCodec.clearCodecs();
        }
    }

    /** A DTV app answering the given channel list to every client. */
    private DTVExt connectTo(final String channelList) {
        // Each call returns a fixed answer whatever token it is given; only getChannelList returns
        // the argument of connectTo.
        IDTVExternalService.Stub app = new IDTVExternalService.Stub() {
            @Override
            public byte[] getToken() {
                return new byte[20];
            }

            @Override
            public void registerCallback(byte[] token, IDTVExternalCallback callback) {
            }

            @Override
            public String getChannelList(byte[] token) {
                return channelList;
            }

            @Override
            public void revokeToken(byte[] token) {
            }

            @Override
            public int hasModSupport(byte[] token) {
                return 0;
            }

            @Override
            public int isReadyForUse(byte[] token) {
                return 0;
            }

            @Override
            public int tune(byte[] token, int channelNumber, int serviceId) {
                return 0;
            }

            @Override
            public String getSignalLevel(byte[] token) {
                return null;
            }

            @Override
            public boolean startStreaming(byte[] token, android.os.ParcelFileDescriptor pfd) {
                return false;
            }

            @Override
            public void stopStreaming(byte[] token) {
            }

            @Override
            public void stopTuner(byte[] token) {
            }

            @Override
            public boolean isOneSegOnly(byte[] token) {
                return false;
            }
        };
        Intent intent = new Intent().setClassName("com.motorola.dtv",
                "com.motorola.dtv.service.external.ExternalService");
        // The stub is bound in place of the real service for the app's component, so connect
        // reaches it.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName("com.motorola.dtv", "com.motorola.dtv.service.external.ExternalService"),
                        app);
        DTVExt dtv = new DTVExt();
        // connect must return true here, and a null connection callback is accepted.
        assertTrue(dtv.connect(mContext, null));
        // Delivers the connection on the main looper, so the library holds the stub before the
        // instance is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dtv;
    }

    /** After disconnect() the library no longer calls the app, it reports the lost connection. */
    @Test
    public void aDisconnectedClientReportsTheConnectionFailure() {
        DTVExt dtv = connectTo("[]");
        assertEquals(DTVExt.TunerReadyResponseCode.TUNER_READY_RESPONSE_OK, dtv.isReadyForUse());

        // After disconnect the library makes no call to the stub; isReadyForUse returns the
        // connection failure code itself.
        dtv.disconnect(mContext);

        assertEquals(DTVExt.TunerReadyResponseCode.TUNER_READY_RESPONSE_SERVICE_CONNECTION_FAILURE,
                dtv.isReadyForUse());
    }

    @Test
    public void theChannelListIsReadFieldByFieldPastAMissingName() {
        // The second entry lacks channelName, serviceName and isOneSeg, which checks that a
        // missing field does not stop the fields after it from being read.
        DTVExt dtv = connectTo("[{\"Id\":0,\"channelNumber\":27,\"channelName\":\"TV Teste\","
                + "\"virtualChannelNumber\":5,\"serviceId\":1600,\"serviceName\":\"Teste HD\",\"isOneSeg\":false},"
                + "{\"Id\":0,\"channelNumber\":27,\"virtualChannelNumber\":5,\"serviceId\":1624}]");

        List<ServiceExt> channels = dtv.getChannelList();

        assertEquals(2, channels.size());
        ServiceExt hd = channels.get(0);
        assertEquals(27, hd.getChannelNumber());
        assertEquals("TV Teste", hd.getChannelName());
        assertEquals(5, hd.getVirtualChannelNumber());
        assertEquals(1600, hd.getServiceId());
        assertEquals("Teste HD", hd.getServiceName());
        assertFalse(hd.isOneSeg());
        // Without a channel name, the later fields are still read.
        ServiceExt partial = channels.get(1);
        assertEquals(27, partial.getChannelNumber());
        assertNull(partial.getChannelName());
        assertEquals(1624, partial.getServiceId());

        // An empty JSON array gives an empty list, while text that is not JSON and a null answer
        // both give null.
        assertTrue(connectTo("[]").getChannelList().isEmpty());
        assertNull(connectTo("not json").getChannelList());
        assertNull(connectTo(null).getChannelList());
    }
}
