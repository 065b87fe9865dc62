/*
 * Loads every stored service, not only favorites, from ServiceDBHelper on a background thread for
 * the channel list.
 */
package com.motorola.dtv.activity.channellist;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;

import java.util.List;

public class ChannelListLoader extends AsyncTaskLoader<List<ServiceEntry>> {

    public ChannelListLoader(Context context) {
        super(context);
    }

    @Override
    public List<ServiceEntry> loadInBackground() {
        return ServiceDBHelper.getInstance().getServiceList(getContext(), false);
    }

    @Override
    protected void onStartLoading() {
        // Forces a fresh query on each start because no earlier result is kept.
        forceLoad();
    }
}
