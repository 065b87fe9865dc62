package com.motorola.dtv.isdbt.si;

import java.util.ArrayList;
import java.util.List;

/**
 * SUBTABLE STRUCTURE TABLE
 */
public class SubTable {
    /**
     * Remembers which section numbers of one sub-table (table ID and extension) have arrived under the current version.
     */
    private final int mTableId;
    private List<Integer> mSection;
    private int mVersionNumber;

    private int mLastSectionNumber;

    public SubTable(int tableId, int versionNumber, int lastSectionNumber) {
        mTableId = tableId;
        mSection = new ArrayList<Integer>();
        mVersionNumber = versionNumber;
        mLastSectionNumber = lastSectionNumber;
    }

    /**
     * Records the section; the received sections are reset when the version changes.
     *
     * @param number
     * @return true if the section was already received
     */
    public boolean hasSection(int number, int versionNumber, int lastSectionNumber) {
        // A new version invalidates the earlier sections, so they are forgotten and every section
        // counts as new again.
        if (versionNumber != mVersionNumber) {
            mVersionNumber = versionNumber;
            mSection.clear();
            mLastSectionNumber = lastSectionNumber;
        }

        // A repeat of the same section under the same version is reported as already received.
        if (mSection.contains(number))
            return true;

        mSection.add(number);
        return false;
    }

    /**
     * @param number
     */
    private void addSection(int number) {
        if (mTableId >= 0x50 && mTableId <= 0x6F) {
            for (int i = number; i < number + 8; i++) {
                mSection.add(i);
            }
        } else {
            mSection.add(number);
        }
    }

}
