/*
 * Checks off the main thread whether the storage controller finds any recordings among its
 * file-list URIs. Because onStartLoading always calls forceLoad, every start runs a fresh check
 * instead of reusing an earlier result.
 */
package com.motorola.dtv.activity.mod;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.motorola.dtv.storage.StorageController;

public class HasRecordingsLoader extends AsyncTaskLoader<Boolean> {
    HasRecordingsLoader(Context context) {
        super(context);
    }

    @Override
    public Boolean loadInBackground() {
        return StorageController.getInstance()
                .hasRecordings(getContext(), StorageController.getInstance().getFileListUris());
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
