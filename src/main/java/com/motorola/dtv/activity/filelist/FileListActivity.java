/*
 * Hosts the file list fragment, adds a toolbar and an options menu, and passes requests between
 * the fragment and its delete and rename dialogs. The fragment asks for actions such as rename,
 * delete, or a menu or toolbar refresh through callbacks, and the activity opens the matching
 * dialog. When a dialog reports back, the activity hands the result to the fragment found under
 * R.id.fragment. Menu items are hidden according to what the fragment currently allows, and the
 * toolbar switches between a normal look and a selection-mode look. An intent extra turns on an
 * offline mode that feeds the base class's launch check.
 */
package com.motorola.dtv.activity.filelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.DTVBaseActivity;
import com.motorola.dtv.activity.main.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends DTVBaseActivity implements FileListDeleteDialog.DeleteDialogListener,
                                                                 FileListFragment.FileListActionListener,
                                                                 FileListRenameDialog.RenameListener {

    private static final String EXTRA_OFFLINE_MODE = "offline_mode";

    private boolean mOfflineMode = false;

    /**
     * Starts this activity with the offline flag set. Other launches leave the extra out, so
     * onCreate reads false.
     */
    public static void startActivityOfflineMode(Activity activity) {
        Intent intent = new Intent(activity, FileListActivity.class);
        intent.putExtra(EXTRA_OFFLINE_MODE, true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission the activity finishes at once and sets no layout.
        if (PermissionHelper.needStoragePermission(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_file_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mOfflineMode = getIntent().getBooleanExtra(EXTRA_OFFLINE_MODE, false);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_list, menu);

        // AppCompat menus are MenuBuilder instances. Forcing optional icons shows item icons in
        // the overflow list as well, and this needs the RestrictedApi suppression.
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            menuBuilder.setOptionalIconsVisible(true);
        }

        FileListFragment mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // When no fragment is found, every inflated item stays visible.
        if (mainFragment != null) {
            if (!mainFragment.canDelete()) {
                hideItem(menu, R.id.menu_file_list_delete_selected);
            }

            if (!mainFragment.canEnterSelectionMode()) {
                hideItem(menu, R.id.menu_file_list_select);
            }

            if (!mainFragment.canSelectAll()) {
                hideItem(menu, R.id.menu_file_list_select_all);
            }

            if (!mainFragment.canDeselectAll()) {
                hideItem(menu, R.id.menu_file_list_deselect_all);
            }
        }

        return true;
    }

    private void hideItem(Menu menu, int id) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FileListFragment mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (mainFragment != null) {
            switch (item.getItemId()) {
                case R.id.menu_file_list_select:
                    mainFragment.enterSelectionMode();
                    return true;
                case R.id.menu_file_list_select_all:
                    mainFragment.selectAll();
                    return true;
                case R.id.menu_file_list_deselect_all:
                    mainFragment.deselectAll();
                    return true;
                case R.id.menu_file_list_delete_selected:
                    deleteSelectedFiles();
                    return true;
                case android.R.id.home:
                    // The up arrow goes to the fragment first; the activity finishes only when the
                    // fragment returns false.
                    if (!mainFragment.handleBackArrowPressed()) {
                        finish();
                    }

                    return true;
            }
        }

        // Reached for unlisted item ids, or for every item when no fragment is found.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isModRequiredToLaunch() {
        // Offline mode makes this return false; every other launch returns true.
        return !mOfflineMode;
    }

    @Override
    public void onRenameFinished(Uri addressUri, String newName) {
        FileListFragment mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (mainFragment != null) {
            mainFragment.renameFile(this, addressUri, newName);
        }
    }

    @Override
    public void onRenameAction(Uri addressUri, String helpNameString) {
        FileListRenameDialog dialog = new FileListRenameDialog();
        dialog.setFileInformation(addressUri, helpNameString);

        dialog.showAllowingStateLoss(getSupportFragmentManager(), getString(R.string.file_list_edit));
    }

    @Override
    public void onDeleteAction(Uri addressUri) {
        // The single uri is wrapped in a list because the delete dialog takes a list, the same one
        // used for multi-file deletes.
        ArrayList<Uri> fileArray = new ArrayList<>();
        fileArray.add(addressUri);

        FileListDeleteDialog dialog = new FileListDeleteDialog();
        dialog.setFileUris(fileArray);

        dialog.showAllowingStateLoss(getSupportFragmentManager(), getString(R.string.delete_dialog_title));
    }

    @Override
    public void onReloadMenu() {
        // The Handler is tied to the calling thread's looper, so invalidateOptionsMenu runs on a
        // later pass of that looper rather than inside the fragment's callback.
        // onCreateOptionsMenu then reads the fragment's current state.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onReloadActionBar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        FileListFragment mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // Does nothing until both the toolbar and the fragment exist. After that, the title,
        // navigation icon and its talkback text change together.
        if (toolBar == null || mainFragment == null) {
            return;
        }

        boolean selectionModeActivated = mainFragment.isSelectionMode();

        int toolBarImg = selectionModeActivated ?
                         R.drawable.ic_close :
                         R.drawable.ic_arrow_back;

        int toolBarImgDescription = selectionModeActivated ?
                                    R.string.talkback_cancel_delete_files :
                                    R.string.talkback_navigate_up;

        int title = selectionModeActivated ?
                    R.string.file_list_delete_title :
                    R.string.file_list_title;

        toolBar.setTitle(title);
        toolBar.setNavigationIcon(toolBarImg);
        toolBar.setNavigationContentDescription(toolBarImgDescription);
    }

    @Override
    public void onDeleteAccepted(List<Uri> fileUris) {
        FileListFragment mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (mainFragment != null) {
            // More than one uri counts as a selection delete. A single uri, whether it came from
            // an item menu or from a one-file selection, is passed as false.
            boolean isSelectedFiles = fileUris.size() > 1;
            mainFragment.deleteFiles(fileUris, isSelectedFiles);
        }
    }

    /**
     * Cancelling either dialog needs no action here.
     */
    @Override
    public void onDeleteCancelled() {}

    @Override
    public void onRenameCancelled() {}


    private void deleteSelectedFiles() {
        FileListFragment mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (mainFragment != null) {
            // The dialog receives the fragment's current selection. Files are deleted only if the
            // user accepts, which goes through onDeleteAccepted.
            List<Uri> selectedFiles = mainFragment.getSelectedUris();

            FileListDeleteDialog dialog = new FileListDeleteDialog();
            dialog.setFileUris(selectedFiles);

            dialog.showAllowingStateLoss(getSupportFragmentManager(), getString(R.string.delete_dialog_title));
        }
    }
}
