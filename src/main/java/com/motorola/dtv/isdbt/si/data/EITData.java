package com.motorola.dtv.isdbt.si.data;

import com.motorola.dtv.isdbt.si.subparser.EITEvent;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * EITData
 *
 * <p>
 * Container for EIT events.
 */
public class EITData {

    public enum Type {
        LOW, MEDIUM, HIGH
    }
    private final Type mType;
    private final int mServiceID;
    private final int mTableID;
    private final int mVersionNumber;
    private final int mLastSectionNumber;
    private final int mSectionNumber;

    private List<EITEvent> mEvents;

    /**
     * The pid argument is used only to choose the type and is not stored.
     */
    public EITData(int serviceID, int pid, int tableID, int sectionNumber,
          int lastSectionNumber, int versionNumber) {

        mTableID = tableID;
        mServiceID = serviceID;
        mEvents = new ArrayList<EITEvent>();
        // The PID the table was carried on selects the EIT type.
        if (pid == 18) {
            mType = Type.LOW;
        } else if (pid == 38) {
            mType = Type.MEDIUM;
        } else {
            // Any PID other than 18 or 38, including an unexpected one, is treated as HIGH.
            mType = Type.HIGH;
        }

        mSectionNumber = sectionNumber;
        mLastSectionNumber = lastSectionNumber;
        mVersionNumber = versionNumber;
    }

    /**
     * Add an event to the EIT parsing result.
     *
     * @param event parsed event.
     */
    public void addEvent(EITEvent event) {
        // Events are kept in arrival order and duplicates are not filtered.
        mEvents.add(event);
    }

    public Type getType() {
        return mType;
    }

    /**
     * Get the service ID associated with the EIT events.
     *
     * @return service ID.
     */
    public int getServiceID() {
        return mServiceID;
    }

    /**
     * Get the list of parsed EIT events
     *
     * @return List of EIT events.
     */
    public List<EITEvent> getEventList() {
        // Returns the live list, so changes made by callers affect this object and later print
        // output.
        return mEvents;
    }

    public int getVersionNumber() {
        return mVersionNumber;
    }

    public int getLastSectionNumber() {
        return mLastSectionNumber;
    }

    public int getSectionNumber() {
        return mSectionNumber;
    }

    public int getTableID() {
        return mTableID;
    }

    /**
     * Log the EIT data.
     */
    public void print() {
        print("EITData");
    }

    /**
     * Logs the header fields, then one line per event name in list order. An empty list logs only
     * the header lines.
     */
    public void print(String prepend) {
        Logger.p(prepend, 0, "EITData: ");
        Logger.p(prepend, 1, "Type: " + mType);
        Logger.p(prepend, 1, "TableID: " + mTableID);
        Logger.p(prepend, 1, "Service: " + mServiceID);
        Logger.p(prepend, 1, "Version Number: " + mVersionNumber);
        Logger.p(prepend, 1, "Last section Number: " + mLastSectionNumber);
        Logger.p(prepend, 1, "Section Number: " + mSectionNumber);
        Logger.p(prepend, 1, "Event List: ");
        Iterator<EITEvent> iterator = mEvents.iterator();
        while (iterator.hasNext()) {
            Logger.p(prepend, 1, "Event : " + iterator.next().getEventName());
        }
    }
}
