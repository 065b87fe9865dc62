/*
 * Builds the service list of the tuned channel from the latest SDT, PAT and PMTs, rebuilding it
 * each time any of them arrives, and pushes the result to ChannelController. The SDT supplies the
 * services, the PAT marks which of them have their own PMT, and each PMT attaches streams and a
 * one-seg flag to its matching service. Nothing is built until an SDT is present, and only
 * services with stream info are listed.
 */
package com.motorola.dtv.player;

import android.util.SparseArray;

import com.motorola.dtv.isdbt.si.data.PATData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ServiceController {
    private static final String TAG = ServiceController.class.getSimpleName();

    private Service mCurrentService;
    private SparseArray<Service> mServices = new SparseArray<Service>();
    /**
     * Keyed by program number; a newer PMT for the same program replaces the older one.
     */
    private SparseArray<PMTData> mPMTData = new SparseArray<PMTData>();
    private SDTData mSDTData = null;
    private PATData mPATData = null;

    void receiveData(SDTData sdtData) {
        mSDTData = sdtData;
        processInformation();
    }

    void receiveData(PATData patData) {
        mPATData = patData;
        processInformation();
    }

    void receiveData(PMTData pmtData) {
        mPMTData.put(pmtData.getProgramNumber(), pmtData);
        processInformation();
    }

    private void processInformation() {
        // Services are only built once the SDT has been received
        if (mSDTData == null) {
            return;
        }

        // Rebuilt from scratch on each call; the services stored here are the SDT's own objects.
        mServices.clear();

        for (Service service : mSDTData.getServices()) {
            mServices.put(service.getServiceID(), service);
        }

        if (mPATData != null) {
            // Resetting every flag first means only IDs listed in the latest PAT end up marked.
            for (int i = 0; i < mServices.size(); i++) {
                mServices.valueAt(i).setHasPMT(false);
            }

            for (Integer id : mPATData.getServiceIDs()) {
                if (mServices.get(id) != null) {
                    mServices.get(id).setHasPMT(true);
                }
            }
        }

        //Add PMT information to corresponding program.
        PMTData pmtDataOneSeg = null;
        PMTData pmtDataPrimary = null;
        boolean hasOneSeg = false;

        for (int i = 0; i < mPMTData.size(); i++) {
            PMTData pmtData = mPMTData.valueAt(i);
            boolean isOneSegPMT = pmtData.isOneSegPMT();
            int programNumber = pmtData.getProgramNumber();
            Service service = mServices.get(programNumber);
            if (isOneSegPMT) {
                // When several PMTs are one-seg, the last one in ascending program-number order is
                // kept.
                pmtDataOneSeg = pmtData;
            }

            // Program numbers whose low five bits are zero count as primary: 0x0400 & 0x1F is 0,
            // while 0x0419 gives 0x19; the last such PMT wins.
            if ((programNumber & 0x1F) == 0) {
                String serviceName = (service != null) ? service.getServiceName() : "";
                Logger.d(TAG, "PrimaryService:" + serviceName + " id:" + programNumber);
                pmtDataPrimary = pmtData;
            }

            if (service != null) {
                service.addStreams(pmtData.getStreams());
                service.setIsOneSeg(isOneSegPMT);
                hasOneSeg |= isOneSegPMT;
            }
        }

        // Services without stream info of their own take the streams of the primary service's PMT.
        if (pmtDataPrimary != null) {
            for (int i = 0; i < mServices.size(); i++) {
                Service service = mServices.valueAt(i);
                if (!service.hasPMT() && !service.hasStreamInfo()) {
                    service.addStreams(pmtDataPrimary.getStreams());
                    service.setIsOneSeg(pmtDataPrimary.isOneSegPMT());
                    hasOneSeg |= pmtDataPrimary.isOneSegPMT();
                }
            }
        }

        // Add a one-seg service from its PMT when no listed service is one-seg.
        if (!hasOneSeg && pmtDataOneSeg != null) {
            int programNumber = pmtDataOneSeg.getProgramNumber();
            Logger.d(TAG, "Adding oneSeg service from PMT: " + programNumber);
            Service service = new Service(programNumber);
            // Type 192 is the same one-seg marker the scan uses.
            service.setServiceType(192);
            service.setIsOneSeg(true);
            service.addStreams(pmtDataOneSeg.getStreams());
            mServices.append(programNumber, service);
        }

        notifyServiceListChanged();
    }

    public void setCurrentService(Service service) {
        mCurrentService = service;
    }

    private void notifyServiceListChanged() {
        ChannelController.getInstance().notifyServiceListChanged(getServices());
    }

    /**
     * Only the current service is cleared; the stored tables and services stay.
     */
    void destroy() {
        mCurrentService = null;
    }

    /**
     * Listed in ascending service ID order, which is SparseArray order; services without streams
     * are left out.
     */
    protected List<Service> getServices() {
        List<Service> serviceList = new ArrayList<Service>();

        for (int i = 0; i < mServices.size(); i++) {
            Service service = mServices.valueAt(i);
            if (service != null && service.hasStreamInfo()) {
                serviceList.add(service);
            }
        }

        return serviceList;
    }

    Service getCurrentService() {
        return mCurrentService;
    }

    public Service getService(int id) {
        return mServices.get(id);
    }
}
