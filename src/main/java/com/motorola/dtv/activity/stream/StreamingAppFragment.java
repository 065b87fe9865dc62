/*
 * Picks the adapter when the view is created: a landscape adapter, or in portrait a
 * StreamingAppAdapter with an optional host delegate, both fed the same provider list. The adapter
 * calls back here to download or launch an app. Download opens the store intent; launch resolves
 * the package's launch intent and publishes a check-in with the app's code and display name only
 * after the activity started. A missing activity is logged, not thrown.
 */
package com.motorola.dtv.activity.stream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.stream.adapter.LandscapeStreamingAppAdapter;
import com.motorola.dtv.activity.stream.adapter.StreamingAppAdapter;
import com.motorola.dtv.activity.stream.adapter.StreamingAppAdapterBase;
import com.motorola.dtv.stream.StreamingApp;
import com.motorola.dtv.stream.StreamingAppProvider;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.PackageUtils;

import java.util.List;

/**
 * The streaming-apps tab: lists the known streaming apps, opens the store for the missing ones and
 * launches the installed ones.
 */
public class StreamingAppFragment extends Fragment
        implements StreamingAppAdapterBase.StreamAppActionsListener {
    private static final String TAG = StreamingAppFragment.class.getSimpleName();
    /**
     * Argument key; kept in the fragment arguments, so the choice survives re-creation of the
     * fragment.
     */
    private static final String ARG_DISPLAY_IN_HOST = "display_in_host";

    /**
     * Built once per fragment instance, when the field is initialised, and given to every adapter
     * made in onCreateView.
     */
    private final List<StreamingApp> mStreamingApps = new StreamingAppProvider().getStreamingApps();

    /**
     * @param displayInHost whether the portrait list hands the selected app to the host activity
     *                      (a {@link StreamingAppAdapter.DisplayStreamAppDelegate}) for its preview
     */
    public static StreamingAppFragment newInstance(boolean displayInHost) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_DISPLAY_IN_HOST, displayInHost);
        StreamingAppFragment fragment = new StreamingAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streaming_apps, container, false);
        Context context = inflater.getContext();
        RecyclerView list = view.findViewById(R.id.streaming_app_list);
        list.setLayoutManager(new LinearLayoutManager(context));

        StreamingAppAdapterBase adapter;
        // Orientation is read only while the view is created, so the adapter type matches the
        // orientation at that moment.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adapter = new LandscapeStreamingAppAdapter(context, this);
        } else {
            // Stays null when the flag is off or the host does not implement the interface; for
            // example newInstance(true) in a host without it still gives the adapter null.
            StreamingAppAdapter.DisplayStreamAppDelegate delegate = null;
            Bundle args = getArguments();
            if ((args != null) && args.getBoolean(ARG_DISPLAY_IN_HOST)
                    && (getActivity() instanceof StreamingAppAdapter.DisplayStreamAppDelegate)) {
                delegate = (StreamingAppAdapter.DisplayStreamAppDelegate) getActivity();
            }
            adapter = new StreamingAppAdapter(context, this, delegate);
        }
        adapter.setData(mStreamingApps);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDownloadStreamApp(String packageName, int packageCode, int packageDisplayName) {
        // The code and display name are not used for a download, and a failed store start is only
        // logged.
        startApp(PackageUtils.getPlaystoreIntent(packageName));
    }

    @Override
    public void onLaunchStreamApp(String packageName, int packageCode, int packageDisplayName) {
        Context context = getContext();
        // Null when the fragment is not attached; nothing is launched then.
        if (context == null) {
            return;
        }
        Intent intent = PackageUtils.getLaunchIntent(context.getPackageManager(), packageName);
        // A null intent skips both the start and the check-in, and a failed start skips the
        // check-in.
        if ((intent != null) && startApp(intent)) {
            new StreamingAppCheckinHelper().publish(context, packageCode, packageDisplayName);
        }
    }

    /**
     * Returns whether startActivity went through; only ActivityNotFoundException is caught, so any
     * other exception propagates to the caller.
     */
    private boolean startApp(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no activity for " + intent);
            return false;
        }
    }
}
