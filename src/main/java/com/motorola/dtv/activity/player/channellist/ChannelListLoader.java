/*
 * Loads the service list from ServiceDBHelper on a background thread, passing false as its second
 * argument; onStartLoading forces a fresh load each time loading starts instead of delivering a
 * cached result.
 */
package com.motorola.dtv.activity.player.channellist;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;

import java.util.List;

public class ChannelListLoader extends AsyncTaskLoader<List<ServiceEntry>> {

    ChannelListLoader(Context context) {
        super(context);
    }

    @Override
    public List<ServiceEntry> loadInBackground() {
        return ServiceDBHelper.getInstance().getServiceList(getContext(), false);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
