/*
 * Keeps EIT sections for every service and serves EPG lists and current-event data for the
 * selected service. Incoming sections go through getEITSection into an EITSectionControl chosen by
 * service ID, table ID and EIT type ordinal, created on first use. Listeners registered through
 * setEPGListener are told to refresh when a sub-table completes for a selected service, when the
 * service changes, when a listener is added and when the first TOT arrives; they then pull data
 * through getEPGList. Current-event queries such as getAgeRating, getAudioComponents and
 * getCopyControlInfo read the first entry of the EIT_PF_TABLE_ID sub-tables.
 */
package com.motorola.dtv.player;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.isdbt.si.descriptor.AudioComponentDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class EPGController {

    private static final String TAG = EPGController.class.getSimpleName();

    private static final int EIT_PF_TABLE_ID = 0x4E;

    private Service mCurrentService;

    /**
     * Guarded by mEPGListenersLock in every method that reads or changes it.
     */
    private List<EPGNotifierListener> mEPGListeners = new ArrayList<EPGNotifierListener>();

    private final Object mEPGListenersLock = new Object();

    /**
     * Three levels: service ID, then table ID, then EITData.Type ordinal, leading to the section
     * control for that sub-table. Entries are added by getEITSection and never removed in this
     * class.
     */
    private SparseArray<SparseArray<SparseArray<EITSectionControl>>> mEITData = new SparseArray<SparseArray<SparseArray<EITSectionControl>>>();

    /**
     * Only the first TOT passed to adjustTotOffset is stored.
     */
    private TOTData mTotData;

    EPGController() {

    }

    void addEITData(EITData data) {
        Logger.d(TAG, "New EITData "
                + "Service: " + data.getServiceID()
                + " TableID: " + data.getTableID()
                + " Type: " + data.getType()
                + " Section: " + data.getSectionNumber() + "/" + data.getLastSectionNumber());

        data.print(TAG);

        // The stored TOT is applied before the section is added, so a section control created
        // after the TOT arrived still gets it and its current time.
        EITSectionControl section = getEITSection(data);

        if (mTotData != null) {
            section.setDaylightSavingOffset(mTotData);
        }

        // Listeners hear only when this section completed its sub-table. With no selected service
        // nothing is sent; setCurrentService sends the notice later.
        boolean hasUpdates = section.addEITData(data);
        if (hasUpdates && mCurrentService != null) {
            checkForUpdates();
        }
    }

    /**
     * Creates any missing level of mEITData on the way down, so the result is never null.
     */
    private EITSectionControl getEITSection(EITData data) {
        if (mEITData.get(data.getServiceID()) == null) {
            mEITData.put(data.getServiceID(), new SparseArray<SparseArray<EITSectionControl>>());
        }
        if (mEITData.get(data.getServiceID()).get(data.getTableID()) == null) {
            mEITData.get(data.getServiceID()).put(data.getTableID(),
                    new SparseArray<EITSectionControl>());
        }
        if (mEITData.get(data.getServiceID()).get(data.getTableID()).get(data.getType().ordinal()) == null) {
            mEITData.get(data.getServiceID()).get(data.getTableID()).put(data.getType().ordinal(),
                    new EITSectionControl());
        }
        return mEITData.get(data.getServiceID()).get(data.getTableID()).get(data.getType().ordinal());
    }

    /**
     * Clears listeners only; stored EIT data and the current service remain.
     */
    public void destroy() {
        synchronized (mEPGListenersLock) {
            mEPGListeners.clear();
        }
    }

    /**
     * Every registered listener is notified, not only the new one, and the notice goes out even
     * without a current service.
     */
    void setEPGListener(EPGNotifierListener listener) {
        synchronized (mEPGListenersLock) {
            if (!mEPGListeners.contains(listener)) {
                mEPGListeners.add(listener);
            }
        }
        checkForUpdates();
    }

    void removeEPGListener(EPGNotifierListener listener) {
        synchronized (mEPGListenersLock) {
            mEPGListeners.remove(listener);
        }
    }

    /**
     * Starts by picking the longest complete list among the HIGH, MEDIUM and LOW sub-tables of the
     * current service's EIT_PF_TABLE_ID table. A later type replaces the choice only when its list
     * is strictly longer, so a tie keeps HIGH. Incomplete sub-tables of the current service are
     * ignored.
     */
    ArrayList<EPGData> getEPGList() {
        List<EPGData> epgDataList = null;
        if (mCurrentService != null) {
            SparseArray<SparseArray<EITSectionControl>> tables = mEITData.get(mCurrentService
                    .getServiceID());
            if (tables != null) {
                SparseArray<EITSectionControl> sections = tables.get(EIT_PF_TABLE_ID);
                if (sections != null) {
                    EITSectionControl sectionControl = sections.get(EITData.Type.HIGH.ordinal());

                    if (sectionControl != null && sectionControl.isCompleted()) {
                        epgDataList = sectionControl.getEPGList();
                    }

                    sectionControl = sections.get(EITData.Type.MEDIUM.ordinal());

                    if (sectionControl != null && sectionControl.isCompleted()
                            && (epgDataList == null
                            || epgDataList.size() < sectionControl.getEPGList().size())) {
                        epgDataList = sectionControl.getEPGList();
                    }

                    sectionControl = sections.get(EITData.Type.LOW.ordinal());

                    if (sectionControl != null && sectionControl.isCompleted()
                            && (epgDataList == null
                            || epgDataList.size() < sectionControl.getEPGList().size())) {
                        epgDataList = sectionControl.getEPGList();
                    }
                }
            }
        }

        // mCurrentService is non-null here because epgDataList is only set inside the check above.
        // Every sub-table of every other service is then tried, and one with more entries replaces
        // the list if its leading entries equal the current list. Example: a current list [A, B]
        // and another service's list [A, B, C] give [A, B, C]; a list [A, X, C] is not taken.
        if (epgDataList != null) {
            for (int i = 0; i < mEITData.size(); i++) {
                int serviceId = mEITData.keyAt(i);
                if (mCurrentService.getServiceID() != serviceId) {
                    SparseArray<SparseArray<EITSectionControl>> tables = mEITData.get(serviceId);
                    for (int j = 0; j < tables.size(); j++) {
                        int tableId = tables.keyAt(j);
                        SparseArray<EITSectionControl> sections = tables.get(tableId);
                        for (int k = 0; k < sections.size(); k++) {
                            int sectionKey = sections.keyAt(k);
                            EITSectionControl sectionControl = sections.get(sectionKey);
                            ArrayList<EPGData> mCandidateEPGDataList = sectionControl
                                    .getEPGList();

                            if (mCandidateEPGDataList.size() > epgDataList.size()) {
                                if (isEPGSubset(epgDataList, mCandidateEPGDataList)) {
                                    epgDataList = mCandidateEPGDataList;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returns an empty list rather than null when nothing was chosen.
        return epgDataList != null ? (ArrayList<EPGData>)epgDataList : new ArrayList<EPGData>();
    }

    /**
     * Compares entry by entry over the first list's length using EPGData.equals. The caller only
     * passes a longer candidate, so candidateList.get(i) stays in range.
     */
    private boolean isEPGSubset(List<EPGData> epgDataList, List<EPGData> candidateList) {
        for (int i = 0; i < epgDataList.size(); i++) {
            EPGData data1 = epgDataList.get(i);
            EPGData data2 = candidateList.get(i);
            if (data1 == null || data2 == null) {
                return false;
            }
            if (!data1.equals(data2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null when getCurrentEvent finds no event; getAudioComponents and getCopyControlInfo follow
     * the same rule.
     */
    ParentalRatingDescriptor.AgeRating getAgeRating(int serviceID) {
        EPGData data = getCurrentEvent(serviceID);
        if (data != null) {
            return data.getAgeRating();
        } else {
            return null;
        }
    }

    List<AudioComponentDescriptor> getAudioComponents(int serviceID) {
        EPGData data = getCurrentEvent(serviceID);
        if (data != null) {
            return data.getAudioComponentList();
        } else {
            return null;
        }
    }

    /**
     * A null service is accepted, and getEPGList then returns an empty list.
     */
    public void setCurrentService(Service service) {
        mCurrentService = service;
        checkForUpdates();
    }

    /**
     * Callbacks run inside the loop over mEPGListeners while the lock is held. Other threads that
     * register or remove listeners wait until every callback returns, and a callback that adds or
     * removes a listener on this thread would change the list during the loop.
     */
    private void checkForUpdates() {
        synchronized (mEPGListenersLock) {
            for (EPGNotifierListener listener : mEPGListeners) {
                listener.onEPGEventUpdate();
            }
        }
    }

    /**
     * Checks the EIT_PF_TABLE_ID sub-tables in the order LOW, MEDIUM, HIGH, the reverse of
     * getEPGList, and returns the first entry of the first non-empty list. Completeness is not
     * checked here. Returns null when the service or table is missing, or when every list is
     * missing or empty.
     */
    private EPGData getCurrentEvent(int serviceID) {
        SparseArray<SparseArray<EITSectionControl>> tables = mEITData.get(serviceID);

        if (tables != null) {
            SparseArray<EITSectionControl> table = tables.get(EIT_PF_TABLE_ID);

            if (table != null) {
                EITSectionControl section = table.get(EITData.Type.LOW.ordinal());

                List<EPGData> epgList = null;

                if (section != null) {
                    epgList = section.getEPGList();
                }

                if (epgList != null && !epgList.isEmpty()) {
                    return epgList.get(0);
                } else {
                    section = table.get(EITData.Type.MEDIUM.ordinal());

                    epgList = null;
                    if (section != null) {
                        epgList = section.getEPGList();
                    }
                    if (epgList != null && !epgList.isEmpty()) {
                        return epgList.get(0);
                    } else {
                        section = table.get(EITData.Type.HIGH.ordinal());

                        epgList = null;
                        if (section != null) {
                            epgList = section.getEPGList();
                        }
                        if (epgList != null && !epgList.isEmpty()) {
                            return epgList.get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    CopyControlInfo getCopyControlInfo(int serviceID) {
        EPGData event = getCurrentEvent(serviceID);

        if (event != null) {
            return event.getCopyControlInfo();
        }
        return null;
    }

    /**
     * Only the first TOT is accepted, and later calls return at once. It is pushed to every
     * existing section control, each of which rebuilds its list if it had no TOT yet, and
     * listeners are then notified.
     */
    void adjustTotOffset(TOTData totData) {
        if (mTotData != null) {
            return;
        }

        mTotData = totData;

        for (int i = 0; i < mEITData.size(); i++) {
            int serviceId = mEITData.keyAt(i);
            SparseArray<SparseArray<EITSectionControl>> tables = mEITData.get(serviceId);

            for (int j = 0; j < tables.size(); j++) {
                int tableId = tables.keyAt(j);
                SparseArray<EITSectionControl> sections = tables.get(tableId);

                for (int k = 0; k < sections.size(); k++) {
                    int sectionId = sections.keyAt(k);
                    EITSectionControl section = sections.get(sectionId);
                    section.setDaylightSavingOffset(mTotData);
                }
            }
        }

        checkForUpdates();
    }

    /**
     * Keys 0, 1 and 2 are labelled LOW, MEDIUM and HIGH; any other key prints nothing.
     */
    private void logEPG() {
        for (int i = 0; i < mEITData.size(); i++) {
            int serviceId = mEITData.keyAt(i);
            Logger.p(TAG, 0, "Service", serviceId);
            SparseArray<SparseArray<EITSectionControl>> tables = mEITData.get(serviceId);
            for (int j = 0; j < tables.size(); j++) {
                int tableId = tables.keyAt(j);
                Logger.phex(TAG, 1, "Table", tableId);
                SparseArray<EITSectionControl> precision = tables.get(tableId);
                for (int k = 0; k < precision.size(); k++) {
                    int precisionId = precision.keyAt(k);
                    EITSectionControl section = precision.get(precisionId);
                    switch (precisionId) {
                        case 0:
                            Logger.p(TAG, 2, "Type", "LOW");
                            for (EPGData event : section.getEPGList()) {
                                Logger.p(TAG, 3, "EPG", event.getEventName());
                                Logger.p(TAG, 4, "EPG", event.getStartTime());
                            }
                            break;
                        case 1:
                            Logger.p(TAG, 2, "Type", "MEDIUM");
                            for (EPGData event : section.getEPGList()) {
                                Logger.p(TAG, 3, "EPG", event.getEventName());
                                Logger.p(TAG, 4, "EPG", event.getStartTime());
                            }
                            break;
                        case 2:
                            Logger.p(TAG, 2, "Type", "HIGH");
                            for (EPGData event : section.getEPGList()) {
                                Logger.p(TAG, 3, "EPG", event.getEventName());
                                Logger.p(TAG, 4, "EPG", event.getStartTime());
                            }
                            break;
                    }
                }
            }
        }
    }
}
