package com.motorola.dtv.activity.addevent;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;

import java.util.List;

/*
 *  AddEventLoader class loads all the available services(channels)
 */
public class AddEventLoader extends AsyncTaskLoader<List<ServiceEntry>> {

    /**
     * constructor
     * @param context
     */
    AddEventLoader(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceEntry> loadInBackground() {
        // This runs off the main thread. The returned order is the order shown in the spinner.
        return ServiceDBHelper.getInstance().getServiceList(getContext(), false);
    }

    @Override
    protected void onStartLoading() {
        // Ensure a load is performed
        forceLoad();
    }
}
