/*
 * Tests the recordings screen against the host's fake media store. setUp adds three videos under
 * the app's recordings path and one elsewhere, registers metadata and a frame for Jornal with the
 * shadow retriever, starts the activity and waits until three rows are laid out. The tests drive
 * the list through its rows, the fragment's callbacks, the menu and the dialog fragments. They
 * wait on asynchronous work by pumping the main looper until a condition holds. The rows are
 * sorted newest first by the store's date value, which fixes the positions the tests use.
 */
package com.motorola.dtv.activity.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.dtv.R;
import com.motorola.dtv.host.HostMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The recordings list over the host's media store, which holds three recordings of the app and a
 * video of another folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    /**
     * Only videos under this relative path are expected in the list; Praia.mp4 under Movies/Camera
     * is not, which leaves three rows.
     */
    private static final String RECORDINGS = "Movies/DigitalTV/";

    private Application mApp;
    private HostMediaStore mStore;
    private ActivityController<FileListActivity> mController;
    /**
     * URIs kept so the tests can address Jornal and Novela through the fragment's callbacks.
     */
    private Uri mJornal;
    private Uri mNovela;
    private FileListActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HostMediaStore store = mStore = HostMediaStore.install();
        // Arguments are path, name, size, date value and duration. 3 * 1024 * 1024 is 3 MiB, and
        // 61_000 matches the 61 s duration given to the retriever below.
        mJornal = store.addVideo(RECORDINGS, "Jornal.mp4", 3 * 1024 * 1024, 1_700_000_000L, 61_000);
        // 512 * 1024 bytes is shown as "512.0 KB", as asserted in the first test. Its date value,
        // 1_700_100_000, is the highest of the three, which puts Novela in row 0.
        mNovela = store.addVideo(RECORDINGS, "Novela.mp4", 512 * 1024, 1_700_100_000L, 3_600_000);
        store.addVideo(RECORDINGS, "Esporte.mp4", 1024 * 1024, 1_700_050_000L, 60_000);
        // A video outside the recordings path, kept to show that the list filters by folder.
        store.addVideo("Movies/Camera/", "Praia.mp4", 1024, 1_700_200_000L, 1_000);
        // A 320x180 frame of Jornal halfway through its 61 s, as the host's retriever reads it.
        String jornal = store.file(mJornal).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(jornal, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(jornal, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addMetadata(jornal, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The time is in microseconds: 30_500_000 µs is 30.5 s, half of the 61 s duration.
        ShadowMediaMetadataRetriever.addFrame(jornal, 30_500_000L, frame);
        mController = Robolectric.buildActivity(FileListActivity.class).setup();
        mActivity = mController.get();
        mList = mActivity.findViewById(R.id.file_list_rv);
        // Both counts are needed: the adapter gets the data first, and rows exist only after
        // layout.
        waitFor(() -> mList.getAdapter().getItemCount() == 3 && mList.getChildCount() == 3);
    }

    @Test
    public void listsPlaysSharesAndRenamesRecordings() throws Exception {
        // Newest first.
        View novela = row(0);
        // Date values 1_700_100_000, 1_700_050_000 and 1_700_000_000 give the order Novela,
        // Esporte, Jornal.
        assertEquals("Novela.mp4", text(novela, R.id.fl_item_file_name));
        assertTrue(text(novela, R.id.fl_item_duration_size).endsWith("512.0 KB"));
        assertEquals("Esporte.mp4", text(row(1), R.id.fl_item_file_name));
        assertEquals("Jornal.mp4", text(row(2), R.id.fl_item_file_name));
        assertEquals(View.GONE, mActivity.findViewById(R.id.no_recordings_view).getVisibility());

        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        // Registers a fake activity for viewing video/mp4 so the play intent resolves and is
        // recorded as started.
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
        video.addCategory(Intent.CATEGORY_DEFAULT);
        video.addDataType("video/mp4");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(player, video);
        novela.findViewById(R.id.fl_item_thumbnail).performClick();
        Intent play = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Tapping the thumbnail views the recording by its content URI.
        assertEquals(mNovela, play.getData());

        FileListFragment fragment = fragment();
        fragment.onShareVideo(0, mNovela);
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        // Sharing goes through a chooser that wraps the SEND intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(mNovela, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // A name with a reserved character is refused; a valid one keeps the extension.
        rename(fragment, "Jor/nal");
        assertEquals(mApp.getString(R.string.file_list_invalid_name), ShadowToast.getTextOfLatestToast());
        // The name of another recording is refused on the main thread and the list keeps working. The
        // list's IO thread is held until the screen has laid out the loading indicator.
        CountDownLatch held = holdIOThread();
        // Renaming Jornal to an existing name is refused on the main thread.
        rename(fragment, "Novela");
        held.countDown();
        // The list must recover: the rename error is shown and the loading view is hidden again.
        waitFor(() -> mApp.getString(R.string.file_list_rename_error).equals(ShadowToast.getTextOfLatestToast())
                && mActivity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        rename(fragment, "Telejornal");
        // The extension is kept; the row stays at position 2 because its date value does not
        // change.
        waitFor(() -> mList.getChildCount() == 3 && "Telejornal.mp4".equals(text(row(2), R.id.fl_item_file_name)));
    }

    @Test
    public void deletesOneRecordingThenSeveralAfterConfirmation() {
        // Opens the single-delete confirmation, which the helper finds by the tag of its title
        // string.
        fragment().onDeleteVideo(mJornal);
        AlertDialog single = dialog(R.string.delete_dialog_title);
        assertEquals(mApp.getString(R.string.file_list_delete_message), shadowOf(single).getMessage().toString());
        click(single, DialogInterface.BUTTON_POSITIVE);
        // Jornal is gone, leaving Novela and Esporte.
        waitFor(() -> mList.getAdapter().getItemCount() == 2 && mList.getChildCount() == 2);
        assertEquals(mApp.getString(R.string.file_list_toast_delete_success), ShadowToast.getTextOfLatestToast());

        // The other two: select all and delete the selection.
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_file_list_select_all));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(0).isActivated() && row(1).isActivated());
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_file_list_delete_selected));
        AlertDialog several = dialog(R.string.delete_dialog_title);
        // The message is formatted with the selection count, 2.
        assertEquals(mApp.getString(R.string.file_list_delete_multiple_message, 2),
                shadowOf(several).getMessage().toString());
        click(several, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mList.getAdapter().getItemCount() == 0);
        assertEquals(mApp.getString(R.string.file_list_toast_delete_multiple_success), ShadowToast.getTextOfLatestToast());
        // An empty list shows the no-recordings view.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.no_recordings_view).getVisibility());
    }

    @Test
    public void aSelectionKeepsItsRecordingWhenTheListReloads() {
        // A long press selects Jornal, the oldest row.
        assertTrue(row(2).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // A recording ends while the user is away; on return the list reloads with it first.
        mStore.addVideo(RECORDINGS, "Filme.mp4", 1024 * 1024, 1_700_300_000L, 60_000);
        // Leaving and returning to the screen makes the list load again.
        mController.pause().stop().start().resume();
        waitFor(() -> mList.getAdapter().getItemCount() == 4 && mList.getChildCount() == 4);
        // The selection follows the recording, not its old position.
        assertTrue(row(3).isActivated());
        assertTrue(shadowOf(mActivity).clickMenuItem(R.id.menu_file_list_delete_selected));
        click(dialog(R.string.delete_dialog_title), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> mList.getAdapter().getItemCount() == 3 && mList.getChildCount() == 3);
        // Deleting the selection removed Jornal, so Esporte is last again.
        assertEquals("Esporte.mp4", text(row(2), R.id.fl_item_file_name));
    }

    @Test
    public void aRecordingWithoutExtensionIsRenamed() {
        // A recording without an extension, newest by date value, so it lands in row 0.
        Uri entrevista = mStore.addVideo(RECORDINGS, "Entrevista", 1024 * 1024, 1_700_300_000L, 60_000);
        mController.pause().stop().start().resume();
        waitFor(() -> mList.getAdapter().getItemCount() == 4 && mList.getChildCount() == 4);
        fragment().onEditVideo(entrevista, "Entrevista");
        AlertDialog dialog = dialog(R.string.file_list_edit);
        ((EditText) dialog.findViewById(R.id.fl_rename_edit)).setText("Debate");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // No extension is added to a name that had none.
        waitFor(() -> mList.getChildCount() == 4 && "Debate".equals(text(row(0), R.id.fl_item_file_name)));
    }

    @Test
    public void aRowShowsTheThumbnailOfItsVideo() {
        // Row 2 is Jornal, the only video with a registered frame.
        ImageView jornal = row(2).findViewById(R.id.fl_item_thumbnail);
        waitFor(() -> bitmap(jornal) != null);
        Bitmap thumbnail = bitmap(jornal);
        // The frame (the host's legacy graphics keep sizes, not pixels) scaled to the row's height, keeping 16:9.
        assertEquals(Math.ceil(thumbnail.getHeight() * 16 / 9f), thumbnail.getWidth(), 1);
        // A video without a frame keeps the placeholder.
        assertEquals(null, bitmap(row(0).findViewById(R.id.fl_item_thumbnail)));
    }

    private static Bitmap bitmap(ImageView view) {
        // Returns null for placeholders and for empty views.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private void rename(FileListFragment fragment, String name) {
        // Always starts the rename from Jornal's dialog.
        fragment.onEditVideo(mJornal, "Jornal.mp4");
        AlertDialog dialog = dialog(R.string.file_list_edit);
        ((EditText) dialog.findViewById(R.id.fl_rename_edit)).setText(name);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static CountDownLatch holdIOThread() {
        CountDownLatch latch = new CountDownLatch(1);
        // Finds the list's IO thread by name; get() fails the test if there is none.
        HandlerThread io = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("FileListIOThread")).findFirst().get();
        // Queues a task that blocks the IO looper until the latch is released, so IO work posted
        // after it waits.
        new Handler(io.getLooper()).post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    private FileListFragment fragment() {
        return (FileListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private AlertDialog dialog(int tagRes) {
        // Lets the dialog fragment's transaction commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(mApp.getString(tagRes));
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // Works only for rows that are laid out; otherwise the view holder is null.
        return mList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while the loader and the list's IO thread work, for at most 60 s. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 60 s of wall time have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 10 ms and runs the tasks that fall due, such as
            // results from the IO thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Real sleep leaves the loader and the IO thread time to work between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set.
                Thread.currentThread().interrupt();
            }
        }
    }
}
