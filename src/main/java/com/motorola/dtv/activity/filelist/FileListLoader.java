/*
 * Loads the recording list in the background by asking StorageController for its file-list URIs
 * and listing the files under them.
 */
package com.motorola.dtv.activity.filelist;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.motorola.dtv.storage.DTVFile;
import com.motorola.dtv.storage.StorageController;

import java.util.List;

public class FileListLoader extends AsyncTaskLoader<List<DTVFile>> {

    FileListLoader(Context context) {
        super(context);
    }

    @Override
    public List<DTVFile> loadInBackground() {
        return StorageController.getInstance().listFiles(
                getContext(), StorageController.getInstance().getFileListUris());
    }

    @Override
    protected void onStartLoading() {
        // A fresh load starts every time the loader starts; no earlier result is delivered first.
        forceLoad();
    }
}
