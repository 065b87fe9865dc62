/*
 * Callbacks for carousel download progress, starting or stopping a Ginga app, and for when no app
 * is available.
 */
package com.motorola.dtv.player;

import com.motorola.dtv.isdbt.si.data.GingaApplication;

public interface GingaStatusListener {
    void notifyDSMCCDownloading();
    void notifyDownloadPercentageChanged(int downloadPercentage);
    void startGingaApp(GingaApplication app);
    void stopGingaApp(GingaApplication app);
    void noGingaAvailable();
}
