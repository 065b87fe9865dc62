/*
 * Decides the recording restriction for the current service from copy control data sent by three
 * signalling tables, and tells listeners when that restriction changes. The PMT, SDT and EIT
 * setters and setCurrentService each store their input and then call checkRestriction.
 * checkRestriction merges the three sources for the current service, maps the result through
 * getCopyRestriction and passes it to updateState. updateState keeps mCurrentState and notifies
 * registered listeners only on a change. When a restrictive state arrives and no listener is
 * registered, it stops recording through ChannelController instead. isRecordingEnabled and
 * isHDRecordingEnabled read that stored state.
 */
package com.motorola.dtv.player;

import android.util.SparseArray;

import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CopyControlController {

    public enum CopyControlState {
        NO_RESTRICTION,
        ONLY_IN_SD,
        COPY_FORBIDDEN
    }

    private static final String TAG = CopyControlController.class.getSimpleName();

    /**
     * Each listener appears at most once, because registerCopyControlListener checks contains
     * before adding; notifications follow registration order.
     */
    private List<CopyControlListener> mCopyControlListeners = new ArrayList<CopyControlListener>();
    /**
     * Per-source copy control data keyed by service ID. A later call for the same service replaces
     * the earlier entry, and nothing in this class removes entries, so data for other services is
     * still there when one of them becomes current.
     */
    private SparseArray<CopyControlInfo> mPMTCopyInfo = new SparseArray<CopyControlInfo>();
    private SparseArray<CopyControlInfo> mSDTCopyInfo = new SparseArray<CopyControlInfo>();
    private SparseArray<CopyControlInfo> mEITCopyInfo = new SparseArray<CopyControlInfo>();
    private Service mCurrentService;

    /**
     * Starts as NO_RESTRICTION, so a listener registered before any data arrives is told
     * NO_RESTRICTION, and a first computed NO_RESTRICTION sends no notification.
     */
    private CopyControlState mCurrentState = CopyControlState.NO_RESTRICTION;

    /**
     * The log call reads the info's fields, so a null argument throws NullPointerException before
     * anything is stored; the same holds for the SDT and EIT setters.
     */
    public void setPMTCopyControlInfo(int serviceID, CopyControlInfo pmtCopyInfo) {
        Logger.d(TAG, "PMT [" + serviceID + "] " + pmtCopyInfo.getCopyControlType() + " "
                + pmtCopyInfo.getDigitalRecordingControlData() + " "
                + pmtCopyInfo.getAPSControlData() + " " + pmtCopyInfo.getEncryptionMode() + " "
                + pmtCopyInfo.getImageConstrainToken());
        mPMTCopyInfo.put(serviceID, pmtCopyInfo);
        checkRestriction();
    }

    public void setSDTCopyControlInfo(int serviceID, CopyControlInfo sdtCopyInfo) {
        Logger.d(TAG, "SDT [" + serviceID + "] " + sdtCopyInfo.getCopyControlType() + " "
                + sdtCopyInfo.getDigitalRecordingControlData() + " "
                + sdtCopyInfo.getAPSControlData() + " " + sdtCopyInfo.getEncryptionMode() + " "
                + sdtCopyInfo.getImageConstrainToken());
        mSDTCopyInfo.put(serviceID, sdtCopyInfo);
        checkRestriction();
    }

    public void setEITCopyControlInfo(int serviceID, CopyControlInfo eitCopyInfo) {
        Logger.d(TAG, "EIT [" + serviceID + "] " + eitCopyInfo.getCopyControlType() + " "
                + eitCopyInfo.getDigitalRecordingControlData() + " "
                + eitCopyInfo.getAPSControlData() + " " + eitCopyInfo.getEncryptionMode() + " "
                + eitCopyInfo.getImageConstrainToken());
        mEITCopyInfo.put(serviceID, eitCopyInfo);
        checkRestriction();
    }

    /**
     * A null service resets the state to NO_RESTRICTION; stored table data is kept and used again
     * when a service with the same ID is selected.
     */
    public void setCurrentService(Service service) {
        mCurrentService = service;
        checkRestriction();
    }

    /**
     * Builds each field by priority: PMT values first, then SDT, then EIT, with each source only
     * filling fields still at -1, which marks an unset value. A restriction is computed only when
     * both copy control type and digital recording control are known; otherwise, or with no
     * current service, the state falls back to NO_RESTRICTION. Example: PMT gives type 1 and
     * recording control -1, and SDT gives recording control 2, so the merged result is type 1 with
     * control 2, which maps to ONLY_IN_SD.
     */
    private void checkRestriction() {
        if (mCurrentService != null) {
            int copyControlType = -1;
            int digitalRecordingControl = -1;
            int APSControl = -1;
            CopyControlInfo copyControlInfo = mPMTCopyInfo.get(mCurrentService.getServiceID());
            if (copyControlInfo != null) {
                copyControlType = copyControlInfo.getCopyControlType() != -1 ? copyControlInfo
                        .getCopyControlType() : -1;
                digitalRecordingControl = copyControlInfo.getDigitalRecordingControlData() != -1 ? copyControlInfo
                        .getDigitalRecordingControlData() : -1;
                APSControl = copyControlInfo.getAPSControlData() != -1 ? copyControlInfo
                        .getAPSControlData() : -1;
            }
            copyControlInfo = mSDTCopyInfo.get(mCurrentService.getServiceID());
            if (copyControlInfo != null) {
                if (copyControlType == -1 && copyControlInfo.getCopyControlType() != -1) {
                    copyControlType = copyControlInfo.getCopyControlType();
                }
                if (digitalRecordingControl == -1
                        && copyControlInfo.getDigitalRecordingControlData() != -1) {
                    digitalRecordingControl = copyControlInfo.getDigitalRecordingControlData();
                }
                if (APSControl == -1 && copyControlInfo.getAPSControlData() != -1) {
                    APSControl = copyControlInfo.getAPSControlData();
                }
            }
            copyControlInfo = mEITCopyInfo.get(mCurrentService.getServiceID());
            if (copyControlInfo != null) {
                if (copyControlType == -1 && copyControlInfo.getCopyControlType() != -1) {
                    copyControlType = copyControlInfo.getCopyControlType();
                }
                if (digitalRecordingControl == -1
                        && copyControlInfo.getDigitalRecordingControlData() != -1) {
                    digitalRecordingControl = copyControlInfo.getDigitalRecordingControlData();
                }
                if (APSControl == -1 && copyControlInfo.getAPSControlData() != -1) {
                    APSControl = copyControlInfo.getAPSControlData();
                }
            }
            Logger.d(TAG, "copyControlType: " + copyControlType + " digitalRecordingControl: "
                    + digitalRecordingControl + " APSControl: " + APSControl);
            if (copyControlType != -1 && digitalRecordingControl != -1) {
                updateState(getCopyRestriction(copyControlType, digitalRecordingControl, APSControl));
            } else {
                updateState(CopyControlState.NO_RESTRICTION);
            }
        } else {
            updateState(CopyControlState.NO_RESTRICTION);
        }
    }

    /**
     * The result depends only on the current service type and the digital recording control value.
     * A service of type 0xC0 always gets NO_RESTRICTION, and any recording control value other
     * than 2 or 3 also yields NO_RESTRICTION.
     */
    private CopyControlState getCopyRestriction(int copyControlType,
            int digitalRecordingControlData, int APSControlData) {
        if (mCurrentService.getServiceType() == 0xC0) {
            return CopyControlState.NO_RESTRICTION;
        }
        /* Digital recording control values 2 and 3 limit recording to SD */
        switch (digitalRecordingControlData) {
            case 1:
            case 0:
                return CopyControlState.NO_RESTRICTION;

            case 3:
            case 2:
                return CopyControlState.ONLY_IN_SD;
        }
        return CopyControlState.NO_RESTRICTION;
    }

    /**
     * Does nothing when the new state equals the stored one, so listeners are notified once per
     * change and recording is stopped only on a transition into ONLY_IN_SD or COPY_FORBIDDEN.
     */
    private void updateState(CopyControlState currentState) {
        if (mCurrentState != currentState) {
            mCurrentState = currentState;
            for (CopyControlListener listener : mCopyControlListeners) {
                listener.notifyCopyControlState(mCurrentState);
            }

            /*
             * With no listener registered, a restrictive state stops recording directly.
             */
            if (currentState == CopyControlState.ONLY_IN_SD
                    || currentState == CopyControlState.COPY_FORBIDDEN) {
                if (mCopyControlListeners.size() == 0) {
                    ChannelController.getInstance().stopRecording();
                }
            }
        }
    }

    /**
     * A new listener is told the current state at once rather than waiting for the next change;
     * registering the same listener again does nothing, not even a second notification.
     */
    public void registerCopyControlListener(CopyControlListener listener) {
        if (!mCopyControlListeners.contains(listener)) {
            mCopyControlListeners.add(listener);
            listener.notifyCopyControlState(mCurrentState);
        }
    }

    public void unregisterCopyControlListener(CopyControlListener listener) {
        if (mCopyControlListeners.contains(listener)) {
            mCopyControlListeners.remove(listener);
        }
    }

    /**
     * False for both ONLY_IN_SD and COPY_FORBIDDEN; with the three enum values this gives the same
     * answer as isHDRecordingEnabled.
     */
    public boolean isRecordingEnabled() {
        return (mCurrentState != CopyControlState.COPY_FORBIDDEN && mCurrentState != CopyControlState.ONLY_IN_SD);
    }

    /**
     * Checks if the current stream can be recorded as HD Video
     *
     * @return true if the video can be recorded as HD; false otherwise.
     */
    public boolean isHDRecordingEnabled() {
        return mCurrentState == CopyControlState.NO_RESTRICTION;
    }
}
