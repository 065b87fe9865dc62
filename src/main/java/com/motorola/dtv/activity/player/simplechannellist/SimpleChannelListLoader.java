/*
 * Loads the list of ServiceEntry records from ServiceDBHelper on a background thread, for a screen
 * driven by a loader manager.
 */
package com.motorola.dtv.activity.player.simplechannellist;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;

import java.util.List;

public class SimpleChannelListLoader extends AsyncTaskLoader<List<ServiceEntry>> {

    public SimpleChannelListLoader(Context context) {
        super(context);
    }

    @Override
    public List<ServiceEntry> loadInBackground() {
        return ServiceDBHelper.getInstance().getServiceList(getContext(), false);
    }

    @Override
    protected void onStartLoading() {
        // Runs a fresh query on every start, because no previously delivered list is kept to hand
        // back instead.
        forceLoad();
    }
}
