/*
 * Shows the list of recordings in a RecyclerView and runs rename and delete on them. A loader with
 * id 2 lists the files off the main thread, and its result feeds the adapter. Rename and delete
 * run on a HandlerThread that exists from onStart to onStop; they post their outcome back through
 * a main-thread handler and then restart the loader to refresh the list. When the storage layer
 * throws RecoverableSecurityException, the fragment stores a retry Runnable and a cancel Runnable
 * and asks the user for consent through an IntentSender; onActivityResult then runs one of the
 * two. Menu and action-bar refreshes and item actions are forwarded to the host activity through
 * FileListActionListener.
 */
package com.motorola.dtv.activity.filelist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.dtv.R;
import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.storage.DTVFile;
import com.motorola.dtv.storage.StorageController;
import com.motorola.dtv.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FileListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<DTVFile>>, FileListItemListener {

    private static final String TAG = FileListFragment.class.getSimpleName();

    /**
     * Bundle key for the adapter's selected item IDs. It is written only while selection mode is
     * on and read back in onCreateView.
     */
    private static final String KEY_SELECTED_ITEMS = "selected_items";

    /**
     * Request code for the consent IntentSender; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int PENDING_OPERATION_REQUEST_CODE = 5673;

    private FileListAdapter mAdapter;

    private FileListActionListener mListener;

    private View mLoadingView;
    private View mNoRecordingsView;

    /**
     * Carries results from the IO thread back to the UI thread, where views and the loader manager
     * are touched.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before onStart and after onStop; rename and delete post work only while it is set.
     */
    private Handler mIOHandler;
    private HandlerThread mHandlerThread;

    /**
     * Retry and cancel actions stored while a consent request is open. onActivityResult runs
     * exactly one of them and then clears both.
     */
    private Runnable mPendingOperation;
    private Runnable mPendingCancelOperation;

    public FileListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            // Without an activity, no loader, adapter or views are set up, and the base
            // implementation's view is returned.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        //start loader
        getLoaderManager().initLoader(2, null, this);
        // The loader started just above uses id 2, the same id that restartLoader uses after
        // rename and delete. Loader callbacks reach the adapter only through updateAdapter, which
        // tolerates a null adapter.
        mAdapter = new FileListAdapter(activity, this);

        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        mLoadingView = view.findViewById(R.id.loading_view);
        mNoRecordingsView = view.findViewById(R.id.no_recordings_view);

        RecyclerView recyclerView = view.findViewById(R.id.file_list_rv);
        if (recyclerView != null) {
            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Adapter loading pauses while the user drags and resumes once scrolling
                    // stops; the settling (fling) state changes neither.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        mAdapter.suspendLoading();
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        mAdapter.resumeLoading();
                    }
                }
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));

            // Spacing between items comes from a dimension resource, truncated to whole pixels.
            int heightInPixels = (int) activity.getResources()
                    .getDimension(R.dimen.file_list_item_top_bottom_margin_vertical);
            recyclerView.addItemDecoration(new FileListItemDecoration(heightInPixels));
            // Selection is restored only when the saved value is a HashSet, and only if the
            // RecyclerView was found in the layout.
            if (savedInstanceState != null) {
                Serializable serializable;
                if ((serializable = savedInstanceState.getSerializable(KEY_SELECTED_ITEMS)) instanceof HashSet) {
                    mAdapter.setSelectedItemsIds((HashSet) serializable);
                }
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement FileListActionListener; otherwise attaching fails
            // with a ClassCastException that names the context.
            mListener = (FileListActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FileListActionListener");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // A new IO thread is started on each onStart. Rename or delete requested while the
        // fragment is stopped is therefore not run.
        startIOThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adapter loading is active only between onResume and onPause.
        if (mAdapter != null) {
            mAdapter.startLoading();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAdapter != null) {
            // Selected IDs are saved only in selection mode; any open item menu is dismissed in
            // either case.
            if (mAdapter.isSelectionMode()) {
                outState.putSerializable(KEY_SELECTED_ITEMS, mAdapter.getSelectedItemsIds());
            }
            mAdapter.dismissMenu();
        }
    }

    @Override
    public void onPause() {
        if (mAdapter != null) {
            mAdapter.stopLoading();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopIOThread();
    }

    @Override
    public void onDestroy() {
        View view = getView();
        RecyclerView recyclerView = null;
        if (view != null) {
             recyclerView = view.findViewById(R.id.file_list_rv);
        }

        if (recyclerView != null) {
            // Removes the scroll listener added in onCreateView, if the view is still present.
            recyclerView.clearOnScrollListeners();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK runs the stored retry. Any other result, including the user backing out, runs
        // the cancel action.
        if (requestCode == PENDING_OPERATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mPendingOperation != null) {
                    mPendingOperation.run();
                }
            } else {
                if (mPendingCancelOperation != null) {
                    mPendingCancelOperation.run();
                }
            }
            // Both fields are cleared after use, so a stored pair runs at most once.
            mPendingCancelOperation = null;
            mPendingOperation = null;
        }
    }

    @SuppressLint("NewApi")
    public void renameFile(final Context context, Uri fileUri, final String newName) {
        showLoading();

        final Uri uri = fileUri;
        if (mIOHandler != null) {
            mIOHandler.post(new Runnable() {
                @Override
                public void run() {
                    // An existing target name stops the rename and shows the name-taken toast.
                    if (StorageController.getInstance().fileExists(context, uri, newName)) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showFileExistsToast();
                                hideLoading();
                            }
                        });
                    } else {
                        Uri uriAfterRename;
                        try {
                            uriAfterRename = StorageController.getInstance().renameFile(context, uri, newName);
                        } catch (RecoverableSecurityException e) {
                            // The rename needs user consent. The retry stored for it calls
                            // renameFile again with the same arguments once the user allows it.
                            handleRenameSecurityException(context, uri, newName, e);
                            return;
                        }

                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null URI means the rename failed without throwing.
                                if (uriAfterRename == null) {
                                    showRenameErrorToast();
                                    hideLoading();
                                } else {
                                    // Records the rename and gives StorageController both the old
                                    // and new URIs before the list reloads.
                                    DTVCheckinHelper.addRename();
                                    StorageController.getInstance().notifyRename(context, uri, uriAfterRename);
                                    // The loader manager is used only while the fragment is still
                                    // added, because this result can arrive after the fragment was
                                    // removed.
                                    if (isAdded()) {
                                        getLoaderManager().restartLoader(2, null, FileListFragment.this);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Stores a retry that repeats the whole rename, and a cancel that shows the generic error and
     * hides the loading view. It then launches the consent request.
     */
    private void handleRenameSecurityException(final Context context, final Uri uri,
                                               final String newName, RecoverableSecurityException e) {
        mPendingOperation = new Runnable() {
            @Override
            public void run() {
                renameFile(context, uri, newName);
            }
        };

        mPendingCancelOperation = new Runnable() {
            @Override
            public void run() {
                showRenameErrorToast();
                hideLoading();
            }
        };

        sendIntentForPermission(e);
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private void sendIntentForPermission(RecoverableSecurityException e) {
        IntentSender intentSender = e.getUserAction().getActionIntent().getIntentSender();
        try {
            startIntentSenderForResult(intentSender, PENDING_OPERATION_REQUEST_CODE, null,
                    0, 0, 0, null);
        } catch (IntentSender.SendIntentException ex) {
            Logger.e(TAG, "Error sending intent for file permission");
            // If the intent cannot be sent, both stored actions are dropped and the cancel action
            // is posted to the main thread, since it touches views and the caller is on the IO
            // thread.
            final Runnable cancelOperation = mPendingCancelOperation;
            mPendingOperation = null;
            mPendingCancelOperation = null;
            if (cancelOperation != null) {
                mMainHandler.post(cancelOperation);
            }
        }
    }

    private void showFileExistsToast() {
        showToast(R.string.file_list_rename_error);
    }

    private void showRenameErrorToast() {
        showToast(R.string.file_list_rename_generic_error);
    }

    /**
     * Goes through runOnUiThread so callers on the IO thread can show toasts. Nothing is shown
     * once the fragment has no activity.
     */
    private void showToast(final int resId) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Entry point for deletion, which starts with no failures recorded.
     */
    void deleteFiles(final List<Uri> uris, boolean isMultiple) {
        deleteFiles(uris, isMultiple, true);
    }

    @SuppressLint("NewApi")
    private void deleteFiles(final List<Uri> uris, final boolean isMultiple, boolean isSuccessfulSoFar) {
        final Activity activity = getActivity();
        // Copy that holds every URI not yet deleted, failed ones included. It is the list handed
        // on when a pass stops for consent.
        final List<Uri> urisToDelete = new ArrayList<>(uris);
        final boolean allSuccess = isSuccessfulSoFar;
        if (activity != null && mIOHandler != null) {
            showLoading();

            mIOHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean allFilesSuccess = allSuccess;
                    // Iterates the caller's list while only the copy is changed, so removals do
                    // not disturb the loop.
                    for (Uri uri : uris) {
                        boolean success;

                        try {
                            success = StorageController.getInstance().deleteFile(activity, uri);
                        } catch (RecoverableSecurityException e) {
                            // Stops this pass; the remaining URIs are resumed after the user
                            // answers. The URI needing consent is moved to the front.
                            urisToDelete.remove(uri);
                            // Example: for [a, b, c], if a fails and b needs consent, the list
                            // becomes [b, a, c] with allFilesSuccess false. Accepting retries all
                            // three, starting with b; cancelling drops b and continues with [a, c]
                            // marked as failed.
                            urisToDelete.add(0, uri);
                            handleDeleteSecurityException(urisToDelete, isMultiple, allFilesSuccess, e);
                            return;
                        }

                        if (success) {
                            // Each deleted URI is reported to StorageController and leaves the
                            // pending list. A false result only marks the batch as failed.
                            StorageController.getInstance().notifyDelete(activity, uri);
                            urisToDelete.remove(uri);
                        } else {
                            allFilesSuccess = false;
                        }
                    }
                    // Reached only when this pass needed no consent.
                    handleDeleteConclusion(allFilesSuccess, isMultiple);
                }
            });
        }
    }

    /**
     * Runs on the main thread: it clears the selection, reloads the list if the fragment is still
     * added, and shows one toast for the whole batch.
     */
    private void handleDeleteConclusion(final boolean allFilesSuccess, final boolean isMultiple) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.clearSelectedItems();
                }
                if (isAdded()) {
                    getLoaderManager().restartLoader(2, null, FileListFragment.this);
                }
                if (allFilesSuccess) {
                    showDeleteSuccessToast(isMultiple);
                } else {
                    showDeleteErrorToast(isMultiple);
                }
            }
        });
    }

    /**
     * The retry resumes the pending list, starting with the URI that needed consent and keeping
     * the success flag. The cancel skips that URI, marks the batch failed, and deletes the rest,
     * or concludes if none are left.
     */
    private void handleDeleteSecurityException(final List<Uri> uris, final boolean isMultiple,
                                               final boolean allSuccess, RecoverableSecurityException e) {
        mPendingOperation = new Runnable() {
            @Override
            public void run() {
                deleteFiles(uris, isMultiple, allSuccess);
            }
        };

        mPendingCancelOperation = new Runnable() {
            @Override
            public void run() {
                // The head of the list is the URI the user refused, placed there by deleteFiles.
                if (uris.size() > 0) {
                    uris.remove(0);
                }
                if (uris.size() > 0) {
                    deleteFiles(uris, isMultiple, false);
                } else {
                    handleDeleteConclusion(false, isMultiple);
                }
            }
        };

        sendIntentForPermission(e);
    }

    private void showDeleteSuccessToast(boolean isMultiple) {
        // The wording depends only on isMultiple, not on how many URIs were actually passed.
        int resId = (isMultiple) ?
                R.string.file_list_toast_delete_multiple_success
                : R.string.file_list_toast_delete_success;
        showToast(resId);
    }

    private void showDeleteErrorToast(boolean isMultiple) {
        int resId = (isMultiple) ?
                R.string.file_list_toast_delete_multiple_failure
                : R.string.file_list_toast_delete_failure;
        showToast(resId);
    }

    //-------------------------------------------------------------
    // START: Loader Callbacks
    //-------------------------------------------------------------
    @NonNull
    @Override
    public Loader<List<DTVFile>> onCreateLoader(int id, @Nullable Bundle args) {
        // Every loader id yields the same FileListLoader; only id 2 is requested.
        return new FileListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<DTVFile>> loader, List<DTVFile> data) {
        // Expects a non-null list; an empty one shows the no-recordings view.
        updateAdapter(data);
        updateNoRecordings(data.size());
        hideLoading();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<DTVFile>> loader) {
        // Null clears the adapter's data when the loader is reset.
        updateAdapter(null);
    }

    private void updateAdapter(List<DTVFile> data) {
        if (mAdapter != null)
            mAdapter.updateData(data);
    }

    private void updateNoRecordings(int numberOfElements) {
        if (mNoRecordingsView != null) {
            if (numberOfElements == 0) {
                mNoRecordingsView.setVisibility(View.VISIBLE);
            } else {
                mNoRecordingsView.setVisibility(View.GONE);
            }
        }
    }

    //-------------------------------------------------------------
    // END: Loader Callbacks
    //-------------------------------------------------------------
    private void showLoading() {
        // Relies on onCreateView having found the loading view.
        mLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    private void startIOThread() {
        // The new thread's looper backs mIOHandler, which carries rename and delete work.
        mHandlerThread = new HandlerThread("FileListIOThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mIOHandler = new Handler(looper);
    }

    private void stopIOThread() {
        if (mHandlerThread != null) {
            // quitSafely lets tasks that are already due finish; nulling the handler stops any new
            // posts.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
            mIOHandler = null;
        }
    }

    //----------------------------------------------------------------
    // START: FileListItemListener
    //----------------------------------------------------------------
    @Override
    public void onPlayVideo(int id, Uri uri) {
        Context context = getContext();
        if (context != null) {
            // A file URI is swapped for a content URI built from the MediaStore video ID, since
            // read permission can be granted to the player only on content URIs.
            if ("file".equals(uri.getScheme())) {
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Sets both the data and the MIME type so that players declaring video/mp4 match.
            intent.setDataAndType(uri, "video/mp4");
            //Test if there is a player on the device
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(intent);
                DTVCheckinHelper.addRecordingPlay();
            } else {
                Toast.makeText(getActivity(), R.string.no_video_player, Toast.LENGTH_SHORT).show();
                Logger.e(TAG, "Can't play video. No video player installed!");
            }
        }
    }

    @Override
    public void onShareVideo(int id, Uri uri) {
        Context context = getContext();
        if (context != null) {
            if ("file".equals(uri.getScheme())) {
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setDataAndType(uri, "video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lists apps that accept a video/mp4 stream; the same file-to-content URI
            // swap as playback is applied first.
            startActivity(Intent.createChooser(intent, context.getString(R.string.
                    file_list_share_file)));
       }
    }

    @Override
    public void onEditVideo(Uri uri, String currentName) {
        if (mListener != null) {
            // The host handles renaming and receives the URI and the full current name.
            mListener.onRenameAction(uri, currentName);
        }
    }

    @Override
    public void onDeleteVideo(Uri uri) {
        if (mListener != null) {
            // The host handles deletion of the single URI.
            mListener.onDeleteAction(uri);
        }
    }

    @Override
    public void onSelectionChanged() {
        if (mListener != null) {
            // Selection changes refresh the menu, while selection mode changes refresh the action
            // bar.
            mListener.onReloadMenu();
        }
    }

    @Override
    public void onSelectionModeChanged() {
        if (mListener != null) {
            mListener.onReloadActionBar();
        }
    }

    //-------------------------------------------------------------
    // END: FileListItemListener
    //-------------------------------------------------------------

    boolean canEnterSelectionMode() {
        // These checks drive menu items: each needs an adapter with items, plus its own selection
        // condition.
        return mAdapter != null && mAdapter.hasItems() && !mAdapter.isSelectionMode();
    }

    boolean canSelectAll() {
        return mAdapter != null && mAdapter.hasItems() && !mAdapter.areAllSelected();
    }

    boolean canDeselectAll() {
        return mAdapter != null && mAdapter.hasItems() && mAdapter.areAllSelected();
    }

    boolean canDelete() {
        return mAdapter != null && mAdapter.hasItems() && mAdapter.hasItemSelected();
    }

    boolean handleBackArrowPressed() {
        // In selection mode, back leaves that mode and consumes the event; otherwise it returns
        // false so the caller handles back.
        if (mAdapter != null && mAdapter.isSelectionMode()) {
            mAdapter.leaveSelectionMode();
            if (mListener != null) {
                mListener.onReloadActionBar();
            }
            return true;
        }
        return false;
    }

    boolean isSelectionMode() {
        return mAdapter != null && mAdapter.isSelectionMode();
    }

    void enterSelectionMode() {
        if (mAdapter != null) {
            mAdapter.enterSelectionMode();
        }
    }

    void selectAll() {
        if (mAdapter != null) {
            // Select all also turns selection mode on.
            if (!mAdapter.isSelectionMode()) {
                mAdapter.enterSelectionMode();
            }
            mAdapter.selectAll();
        }
    }

    void deselectAll() {
        if (mAdapter != null) {
            mAdapter.deselectAll();
        }
    }

    List<Uri> getSelectedUris() {
        if (mAdapter != null) {
            return mAdapter.getSelectedItemsUris();
        }
        // An empty immutable list is returned when no adapter exists.
        return Collections.emptyList();
    }

    /**
     * Implemented by the host activity; the fragment forwards item actions and UI refresh requests
     * through it.
     */
    public interface FileListActionListener {
        void onRenameAction(Uri currentUri, String currentName);

        void onDeleteAction(Uri currentUri);

        void onReloadMenu();

        void onReloadActionBar();
    }
}
