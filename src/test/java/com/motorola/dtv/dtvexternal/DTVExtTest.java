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
import android.os.Looper;
import android.view.SurfaceView;

import com.motorola.dtv.IDTVExternalCallback;
import com.motorola.dtv.IDTVExternalService;
import com.motorola.dtv.dtvexternal.model.ServiceExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The client library as another app uses it: the README example run against the DTV app, and
 * the parsing of the channel list it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class DTVExtTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mSteps = new ArrayList<>();

    /** The README example: connect, list the channels, tune the first and stream it. */
    private void runExample(final Context context, final SurfaceView surfaceView,
            final IDTVMediaCallback mediaCallback) {
        final DTVExt dtv = new DTVExt();
        if (dtv.isDTVAvailable(context)) {
            dtv.connect(context, new IDTVConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        List<ServiceExt> channels = dtv.getChannelList();
                        ServiceExt channel = channels.get(0);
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
            mSteps.add("connecting");
        }
    }

    /**
     * The app is found (its ExternalService is exported and enabled) and bound, but it issues no
     * token to this client, so the library's first call with the token, registering its callback
     * when the connection arrives, is refused before the example gets onConnected.
     */
    @Test
    public void theReadmeExampleFindsAndBindsTheAppAndIsRefused() {
        runExample(mContext, new SurfaceView(mContext), null);
        assertEquals("[connecting]", mSteps.toString());

        SecurityException refused = assertThrows(SecurityException.class,
                () -> shadowOf(Looper.getMainLooper()).idle());

        assertEquals("Invalid token", refused.getMessage());
        assertEquals("[connecting]", mSteps.toString());
    }

    /** A DTV app answering the given channel list to every client. */
    private DTVExt connectTo(final String channelList) {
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
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName("com.motorola.dtv", "com.motorola.dtv.service.external.ExternalService"),
                        app);
        DTVExt dtv = new DTVExt();
        assertTrue(dtv.connect(mContext, null));
        shadowOf(Looper.getMainLooper()).idle();
        return dtv;
    }

    @Test
    public void theChannelListIsReadFieldByFieldUntilAFieldIsMissing() {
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
        // Without a channel name, parsing stops before the later fields.
        ServiceExt partial = channels.get(1);
        assertEquals(27, partial.getChannelNumber());
        assertNull(partial.getChannelName());
        assertEquals(0, partial.getServiceId());

        assertTrue(connectTo("[]").getChannelList().isEmpty());
        assertNull(connectTo("not json").getChannelList());
        assertNull(connectTo(null).getChannelList());
    }
}
