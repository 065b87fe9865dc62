/*
 * Drives the player's record and stop buttons while a simulated mod host plays a transport stream,
 * then checks the result through toasts, ChannelController state, the file list screen, the saved
 * file and the media store. Each test first calls playChannel27, which sets the host media store's
 * free space, installs the mod host, saves the channel, registers decoders and starts
 * PlayerActivity until it reports PLAYING. waitFor pumps the mod host until a condition holds or a
 * minute passes. tearDown undoes the process-wide state (activity, mod service, ChannelController,
 * registered codecs) so one test's state does not reach the next.
 */
package com.motorola.dtv.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.filelist.FileListActivity;
import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.host.HostMediaStore;
import com.motorola.dtv.host.ModHost;
import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.PlayerTuneState;
import com.motorola.dtv.player.TunerController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Record now from the player while channel 27 (ts/27.ts) plays on the simulated mod, stop, and
 * find the recording in the recordings list; a recording needs more than 120 MiB free. The media store and the shared storage are the
 * host's (HostMediaStore); the muxer is Robolectric's, which writes the samples it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordNowTest {
    /**
     * Upper bound for every waitFor and for the shutdown wait in tearDown; a condition still false
     * after 60 s fails with "timed out".
     */
    private static final long TIMEOUT_MS = 60000;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by playChannel27; a null here tells tearDown that no mod host was installed, as when a
     * test fails before playChannel27 runs.
     */
    private ModHost mMod;
    /**
     * Created in playChannel27 and taken through pause, stop and destroy in tearDown unless it is
     * already destroyed.
     */
    private ActivityController<PlayerActivity> mPlayer;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The isDestroyed check keeps tearDown from driving the lifecycle of an activity that has
        // already been destroyed.
        if (mPlayer != null && !mPlayer.get().isDestroyed()) {
            mPlayer.pause().stop().destroy();
        }
        if (mMod != null) {
            // The host is pumped until ModApi is no longer ready before it is uninstalled, so the
            // shutdown runs while the simulated host is still installed.
            TunerController.getInstance().shutdownModService(mApp);
            mMod.pumpUntil(() -> !ModApi.get().isReady(), TIMEOUT_MS);
            mMod.uninstall();
        }
        // ChannelController and the registered codecs are process-wide, so they are reset even
        // when no mod host was installed.
        ChannelController.getInstance().reset();
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void aProgrammeRecordedFromThePlayerIsListed() throws Exception {
        // 1L << 30 = 1,073,741,824 bytes free, far above the 120 MiB limit, so recording may
        // start.
        ChannelController channels = playChannel27(1L << 30);
        mPlayer.get().findViewById(R.id.rec_btn_rec).performClick();
        // Stop is pressed only after the recording progress reaches 2, so part of the stream has
        // already gone through the recorder.
        waitFor(() -> channels.getRecordingProgress() >= 2);
        mPlayer.get().findViewById(R.id.rec_btn_stop).performClick();
        // The saved toast marks the end of stopping; isRecording is checked only after it.
        waitFor(() -> mApp.getString(R.string.recording_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(channels.isRecording());

        // A new FileListActivity lists the saved recording; its RecyclerView may fill after setup,
        // hence the wait for one child.
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.file_list_rv);
        waitFor(() -> rows.getChildCount() == 1);
        String name = ((TextView) rows.getChildAt(0).findViewById(R.id.fl_item_file_name)).getText().toString();
        // The expected name is the service name "TV Teste HD" with hyphens for spaces, then six
        // hyphen-separated two-digit groups and .mp4; the name itself is the failure message.
        assertTrue(name, name.matches("TV-Teste-HD-\\d\\d(-\\d\\d){5}\\.mp4"));
        // The file is opened directly under Movies/DigitalTV of the shared storage, so the check
        // also proves the bytes were written there.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Movies/DigitalTV"), name);
        assertTrue(file.length() > 0);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void withNoMoreThan120MiBFreeNothingIsRecorded() throws Exception {
        // Exactly 120 * 1024 * 1024 = 125,829,120 bytes; the limit is exclusive, so this amount
        // must be refused.
        ChannelController channels = playChannel27(120L * 1024 * 1024);
        mPlayer.get().findViewById(R.id.rec_btn_rec).performClick();
        waitFor(() -> mApp.getString(R.string.recording_error_out_of_space)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(channels.isRecording());
        // setIncludePending makes the query count pending rows too, so even an entry left
        // unfinished fails the zero-count check.
        try (Cursor rows = mApp.getContentResolver().query(
                MediaStore.setIncludePending(MediaStore.Video.Media.EXTERNAL_CONTENT_URI), null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void unmountingTheStorageBeingRecordedToStopsTheRecording() throws Exception {
        ChannelController channels = playChannel27(1L << 30);
        mPlayer.get().findViewById(R.id.rec_btn_rec).performClick();
        // Waiting for progress 1 makes the storage go away while a recording runs, not before it
        // starts.
        waitFor(() -> channels.getRecordingProgress() >= 1);
        // The unmount broadcast names the external storage root as its data, the volume the
        // recording writes to.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        waitFor(() -> mApp.getString(R.string.recording_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(channels.isRecording());
    }

    /**
     * Saves channel 27 as a scan does, presents the mod playing ts/27.ts, the shared storage with
     * the given free space and the granted permissions, and starts the player until it plays.
     */
    private ChannelController playChannel27(long freeBytes) throws Exception {
        // Free space is set first, so the value is in place before the player starts.
        HostMediaStore.install().setFreeSpace(freeBytes);
        mMod = ModHost.install();
        // The stream is copied from the test resources into a temporary folder that the mod host
        // reads as its ts directory, named 27.ts for channel 27.
        File dir = mFolder.newFolder("ts");
        try (InputStream ts = getClass().getResourceAsStream("/ts/27.ts")) {
            Files.copy(ts, new File(dir, "27.ts").toPath());
        }
        mMod.setTsDir(dir);
        // Channel 27 and service 0x0640, the full-seg service of ts/27.ts, are stored as a scan
        // would store them.
        ServiceDBHelper.getInstance().addChannel(mApp, 27, "TV TESTE", 27);
        ServiceDBHelper.getInstance().addService(mApp, 27, 0x0640, "TV Teste HD", false, 0, false);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Decoders for both H.264 video and AAC audio are registered before the player starts.
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC);
        ModApi.get().init(mApp);
        // The player is built only once ModApi is both ready and attached.
        waitFor(() -> ModApi.get().isReady() && ModApi.get().isAttached());
        mPlayer = Robolectric.buildActivity(PlayerActivity.class).setup();
        ChannelController channels = ChannelController.getInstance();
        // Recording starts in the tests only after the tune state reaches PLAYING.
        waitFor(() -> channels.getTuneState() == PlayerTuneState.PLAYING);
        return channels;
    }

    /** A codec that takes its input and gives one byte out per buffer. */
    private static void addDecoder(String mime) {
        // 256 KiB input and 16 KiB output buffers; process marks the whole input as consumed and
        // writes one zero byte, so every input buffer yields output without real decoding.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(256 * 1024, 16 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put((byte) 0);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    }
                }));
    }

    private void waitFor(BooleanSupplier condition) {
        // pumpUntil returns false if the condition is still false after TIMEOUT_MS; the assertion
        // turns that into a test failure.
        assertTrue("timed out", mMod.pumpUntil(condition, TIMEOUT_MS));
    }
}
