/*
 * Holds two lists filled by separate insert calls, PMT PIDs and program numbers; they line up by
 * index only if callers insert one of each per program, in the same order.
 */
package com.motorola.dtv.isdbt.si.data;

import java.util.ArrayList;
import java.util.List;

/*
 * PATData
 *
 * <p>
 * Container for PAT data.
 */
public class PATData {

    private final List<Integer> mPMTPids;
    private final List<Integer> mServiceIDs;

    public PATData() {
        mPMTPids = new ArrayList<Integer>();
        mServiceIDs = new ArrayList<Integer>();
    }

    public List<Integer> getPMTPids() {
        return mPMTPids;
    }

    public void insertPMTPID(int pid) {
        mPMTPids.add(pid);
    }

    public List<Integer> getServiceIDs() {
        return mServiceIDs;
    }

    public void insertProgramNumber(int pno) {
        mServiceIDs.add(pno);
    }
}
