package com.motorola.dtv.player;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.motorola.dtv.isdbt.dsmcc.Carousel;
import com.motorola.dtv.isdbt.si.AIT;
import com.motorola.dtv.isdbt.si.data.GingaApplication;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.DTVPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GingaController implements SharedPreferences.OnSharedPreferenceChangeListener, GingaUpdateListener {

    public static final boolean FULL_SEG_APP_ENABLED = false;

    private static class GingaAppInfo {
        protected String path = null;
        protected boolean completed = false;
        protected int downloadPercentage = 0;
    }

    private final Context mContext;

    private List<Carousel> mCarousels = new ArrayList<Carousel>(); //Array of dsmccInfo
    private Map<Integer, GingaAppInfo> mAppInfos = new HashMap<Integer, GingaAppInfo>();

    private ArrayList<GingaUpdateListener> mListeners = new ArrayList<GingaUpdateListener>();
    private ArrayList<GingaStatusListener> mStatusListeners = new ArrayList<GingaStatusListener>();
    private List<GingaApplication> mGingaApps;
    private Service currentService; // needed to know which ginga app to start
    private boolean mIsGingaEnabled = false;

    public GingaController(Context context) {
        mContext = context;
        mIsGingaEnabled = DTVPreference.getInteractiveService(mContext);
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void updateDownloadPercentage(int pid, int downloadPercentage) {
        GingaAppInfo downloadingAppInfo = getAppInfoFromPid(pid);
        downloadingAppInfo.downloadPercentage = downloadPercentage;

        notifyPercentageToListeners(pid, downloadPercentage);
    }

    @Override
    public void notifyDownloadCompleted(int pid, String path) {
        GingaAppInfo downloadCompletedAppInfo = getAppInfoFromPid(pid);
        downloadCompletedAppInfo.downloadPercentage = 100;
        downloadCompletedAppInfo.completed = true;
        downloadCompletedAppInfo.path = path;

        notifyDownloadCompletedToListeners(pid, path);
    }

    /**
     * Register a GingaUpdateListener
     * @param listener a GingaUpdateListener object
     */
    public void registerForGingaUpdates(GingaUpdateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Unregister a GingaUpdateListener
     * @param listener a GingaUpdateListener
     */
    public void unregisterForGingaUpdates(GingaUpdateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Check the current service and see if has information about ginga apps to start
     */
    public void checkForGinga() {
        checkUpdates();
    }

    /**
     * Notify the percentage to the listeners so they can update their info
     * @param pid PID of the carousel
     * @param percentage the percentage of download.
     */
    private void notifyPercentageToListeners(int pid, int percentage) {
        for (GingaUpdateListener listener : mListeners) {
            listener.updateDownloadPercentage(pid, percentage);
        }

        for (GingaStatusListener listener : mStatusListeners) {
            listener.notifyDownloadPercentageChanged(percentage);
        }
    }

    /**
     * Notify the download is completed to the listeners so they can update their info
     * @param pid PID of the carousel
     * @param path Path of the downloaded application
     */
    private void notifyDownloadCompletedToListeners(int pid, String path) {
        for (GingaUpdateListener listener : mListeners) {
            listener.notifyDownloadCompleted(pid, path);
        }

        checkUpdates();
    }

    private GingaAppInfo getAppInfoFromPid(int pid) {
        GingaAppInfo appInfo = mAppInfos.get(pid);
        if (appInfo == null) {
            appInfo = new GingaAppInfo();
            mAppInfos.put(pid, appInfo);
        }
        return appInfo;
    }

    /**
     * When player is ended, it needs to unregister all
     * Listeners
     */
    public void destroy() {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(this);
        unregisterAllListeners();
        mCarousels.clear();
        mAppInfos.clear();
    }

    /**
     * Call from PMT to provide the information about the carousel to start downloading
     */
    public void addCarousel(Carousel carousel) {
        mCarousels.add(carousel);
    }

    /**
     * Method called by listeners to register for status changes
     */
    public void registerGingaListener(GingaStatusListener listener) {
        if (listener != null && !mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
            checkUpdates();
        }
    }

    /**
     * Method called by listeners to unregister for status changes
     */
    public void unregisterGingaListener(GingaStatusListener listener) {
        if (listener != null) {
            mStatusListeners.remove(listener);
        }
    }

    public void unregisterAllListeners() {
        mListeners.clear();
        mStatusListeners.clear();
    }

    private void notifyDSMCCDownloading() {
        for (GingaStatusListener listener : mStatusListeners) {
            listener.notifyDSMCCDownloading();
        }
    }

    /**
     * Notification from Channel Controller with a new list of gingaApps
     * @param applications
     */
    public void notifyNewAppList(List<GingaApplication> applications) {
        mGingaApps = applications;
        checkUpdates();
    }

    private void checkUpdates() {
        // 192 is the data service type
        if (mIsGingaEnabled
                && currentService != null
                && currentService.getServiceType() == 192
                && mGingaApps != null
                && mCarousels != null) {
            for (GingaApplication app : mGingaApps) {
                if (app.getApplicationType() == GingaApplication.Type.NCL &&
                        app.getServiceID() == currentService.getServiceID()) {
                    if ((app.getControlCode() == AIT.ControlCode.DESTROY)
                            || (app.getControlCode() == AIT.ControlCode.KILL)) {
                        notifyStopApp(app);
                    } else if ((app.getControlCode() == AIT.ControlCode.AUTOSTART)
                            || (app.getControlCode() == AIT.ControlCode.PRESENT)) {
                        // DSMCC info where we can download the ginga app:
                        for (Carousel carousel : mCarousels) {
                            //Here we start ginga app:
                            if (carousel.getComponentTag() == app.getDSMCCComponentTag()) {
                                GingaAppInfo appInfo = getAppInfoFromPid(carousel.getPid());
                                // Set the path project before having downloaded it, so it can
                                // be started when its downloaded
                                app.setDownloadedPath(appInfo.path);
                                if (appInfo.completed) { //download carousel completed
                                    notifyStartApp(app);
                                } else {
                                    // Still not completed: notify the download is in progress
                                    notifyDSMCCDownloading();
                                    // Update listeners with the percentage so far:
                                    for (GingaStatusListener listener : mStatusListeners) {
                                        listener.notifyDownloadPercentageChanged(
                                                appInfo.downloadPercentage);
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
        for (GingaStatusListener listener : mStatusListeners) {
            listener.noGingaAvailable();
        }
    }

    private void notifyStartApp(GingaApplication app) {
        for (GingaStatusListener listener : mStatusListeners) {
            listener.startGingaApp(app);
        }

    }

    private void notifyStopApp(GingaApplication app) {
        for (GingaStatusListener listener : mStatusListeners) {
            listener.stopGingaApp(app);
        }
    }

    public void setCurrentService(Service service) {
        this.currentService = service;
        checkUpdates();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("interactive_service")) {
            mIsGingaEnabled = DTVPreference.getInteractiveService(mContext);
            checkUpdates();
        }
    }
}
