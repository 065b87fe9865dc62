/*
 * Loads the list of services from ServiceDBHelper on a background thread. onStartLoading forces a
 * load every time, so each start queries again instead of returning a cached result.
 */
package com.motorola.dtv.activity.player;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;

import java.util.List;

public class PlayerLoader extends AsyncTaskLoader<List<ServiceEntry>> {

    public PlayerLoader(Context context) {
        super(context);
    }

    @Override
    public List<ServiceEntry> loadInBackground() {
        return ServiceDBHelper.getInstance().getServiceList(
                getContext(), false);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
