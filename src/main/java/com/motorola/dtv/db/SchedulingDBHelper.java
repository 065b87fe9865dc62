/*
 * Stores scheduled watch and record events in the scheduling table and keeps an in-memory copy of
 * all rows, sorted by start time. The copy is loaded lazily on the first read after it is cleared,
 * and every write clears it, so reads reflect the last write. All database methods are
 * synchronized on the shared instance. Registered listeners hear only about single deletions made
 * through deleteEvent. isTimeSlotAvailable and getProgramScheduled search the cached list rather
 * than querying the database.
 */
package com.motorola.dtv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.scheduling.SchedulingConstants;

import java.util.ArrayList;
import java.util.List;

public class SchedulingDBHelper {
    /**
     * The three outcomes of isTimeSlotAvailable: the slot is free, it overlaps an existing event,
     * or it starts too close to another event's start.
     */
    public enum TimeslotStatus {
        TIMESLOT_AVAILABLE, TIMESLOT_NOT_AVAILABLE, TIMESLOT_ALARM_RESTRICTION
    }
    private static final SchedulingDBHelper INSTANCE = new SchedulingDBHelper();
    /**
     * Cache of all scheduled rows in start_time order; null means it must be reloaded before use.
     */
    private List<SchedulingEntry> mList = null;
    private List<SchedulingDBListener> mListeners = new ArrayList<>();

    public interface SchedulingDBListener {
        void onEventRemoved();
    }

    private SchedulingDBHelper() {}

    public static SchedulingDBHelper getInstance() {
        return INSTANCE;
    }

    public void addListener(SchedulingDBListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SchedulingDBListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns a copy so callers cannot change the cache. Because of the copy, clearList emptying
     * the cache later does not empty lists already handed out.
     */
    public synchronized List<SchedulingEntry> getSchedulingList(Context context) {
        if (mList == null) {
            refreshList(context);
        }
        return new ArrayList<>(mList);
    }

    /**
     * Reads every row of the scheduling table in ascending start time and replaces the cache. It
     * is called only from synchronized methods, so the cache is never swapped in the middle of
     * another read.
     */
    private void refreshList(Context context) {
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();
        String[] projection = { "_id",
                "channel_number",
                "virtual_number",
                "service_id",
                "service_name",
                "program_name",
                "start_time",
                "end_time",
                "event_type"};

        List<SchedulingEntry> schedulingList = new ArrayList<>();
        String orderBy = "start_time ASC";
        Cursor cursor = database.query("scheduling", projection, null,
                null, null, null, orderBy);

        if(cursor != null && cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("_id");
            int channelNumberIndex = cursor.getColumnIndex(
                    "channel_number");
            int virtualNumberIndex = cursor.getColumnIndex(
                    "virtual_number");
            int serviceIdIndex = cursor.getColumnIndex(
                    "service_id");
            int serviceNameIndex = cursor.getColumnIndex(
                    "service_name");
            int programNameIndex = cursor.getColumnIndex(
                    "program_name");
            int startTimeIndex = cursor.getColumnIndex(
                    "start_time");
            int endTimeIndex = cursor.getColumnIndex(
                    "end_time");
            int eventTypeIndex = cursor.getColumnIndex(
                    "event_type");
            cursor.moveToFirst();

            do {
                SchedulingEntry schedulingEntry = new SchedulingEntry()
                    .setId(cursor.getInt(idIndex))
                    .setChannelNumber(cursor.getInt(channelNumberIndex))
                    .setVirtualChannelNumber(cursor.getInt(virtualNumberIndex))
                    .setServiceId(cursor.getInt(serviceIdIndex))
                    .setChannelName(cursor.getString(serviceNameIndex))
                    .setProgramName(cursor.getString(programNameIndex))
                    .setStartTime(cursor.getLong(startTimeIndex))
                    .setEndTime(cursor.getLong(endTimeIndex))
                    .setEventType(cursor.getInt(eventTypeIndex));
                schedulingList.add(schedulingEntry);
            } while(cursor.moveToNext());
        }

        if(cursor != null) {
            cursor.close();
        }

        mList = schedulingList;
        database.close();
    }

    public synchronized boolean addEvent(Context context, int channelNumber, int virtualNumber,
            int serviceId, String channelName, String programName, long startTime, long endTime,
            int eventType) {
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();

        // Saves null Strings as empty Strings
        channelName = channelName != null ? channelName : "";
        programName = programName != null ? programName : "";

        values.put("channel_number", channelNumber);
        values.put("virtual_number", virtualNumber);
        values.put("service_id", serviceId);
        values.put("service_name", channelName);
        values.put("program_name", programName);
        values.put("start_time", startTime);
        values.put("end_time", endTime);
        values.put("event_type", eventType);

        // insert returns -1 on failure, and the return value below turns that into false. The
        // cache is cleared and the check-in calls are sent either way.
        long insertId = database.insert("scheduling", null, values);
        database.close();

        clearList();

        DTVCheckinHelper.sendScheduling();
        if (eventType == SchedulingEntry.EVENT_TYPE_WATCH) {
            DTVCheckinHelper.sendSchedulingPlay();
        }
        return insertId != -1;
    }

    /**
     * The cache is cleared before listeners are called, so a listener that reads the list gets a
     * fresh load. Listeners are notified even when no row had that id.
     */
    public synchronized void deleteEvent(Context context, int id) {
        StringBuilder deleteQuery = new StringBuilder();
        deleteQuery.append("DELETE FROM ").append("scheduling")
                .append(" WHERE ").append("_id").append("=").append(id)
                .append(";");

        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        database.execSQL(deleteQuery.toString());
        clearList();
        database.close();
        for (SchedulingDBListener listener : mListeners) {
            listener.onEventRemoved();
        }
    }

    /**
     * Removes events whose end time has already passed, so an event still running keeps its row.
     * Listeners are not notified here.
     */
    public synchronized void deleteExpiredEvents(Context context) {
        StringBuilder deleteQuery = new StringBuilder();
        deleteQuery.append("DELETE FROM ").append("scheduling")
                .append(" WHERE ").append("end_time")
                .append("<").append(System.currentTimeMillis()).append(";");

        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        database.execSQL(deleteQuery.toString());
        clearList();
        database.close();
    }


    /**
     * Emptying the old list does not affect callers, because getSchedulingList only ever gave out
     * copies.
     */
    private void clearList() {
        if (mList != null) {
            mList.clear();
            mList = null;
        }
    }

    /**
     * Walks events in start order and reports the first conflict found. Against an existing
     * 10:00–11:00 event, a 10:30–11:30 request fails the first test (end 11:00 falls inside it),
     * and a 09:30–10:30 request fails the second (start 10:00 falls inside it). An exact
     * 10:00–11:00 request fails the third, because the existing event covers it. An 11:00–12:00
     * request passes all three and is judged only by the gap between starts. The overlap tests
     * come first, so an overlap is reported ahead of an alarm restriction.
     */
    public synchronized TimeslotStatus isTimeSlotAvailable(Context context, long startTime,
            long endTime) {
        if (mList == null) {
            refreshList(context);
        }
        for (SchedulingEntry entry : mList) {
            if ((entry.getEndTime() > startTime) && (entry.getEndTime() < endTime)) {
                return TimeslotStatus.TIMESLOT_NOT_AVAILABLE;
            }
            if ((entry.getStartTime() > startTime) && (entry.getStartTime() < endTime)) {
                return TimeslotStatus.TIMESLOT_NOT_AVAILABLE;
            }
            if ((entry.getStartTime() <= startTime) && (entry.getEndTime() >= endTime)) {
                return TimeslotStatus.TIMESLOT_NOT_AVAILABLE;
            }
            if(Math.abs(entry.getStartTime() - startTime) <
                    SchedulingConstants.SCHEDULING_MINIMUM_DIFF_BETWEEN_STARTS) {
                return TimeslotStatus.TIMESLOT_ALARM_RESTRICTION;
            }

            // The list is sorted by start time, so every later event also starts after endTime and
            // farther from startTime. None of them can fail any test above, so the loop can stop.
            if(entry.getStartTime() > endTime && Math.abs(entry.getStartTime() - startTime) >
                    SchedulingConstants.SCHEDULING_MINIMUM_DIFF_BETWEEN_STARTS) {
                break;
            }
        }

        return TimeslotStatus.TIMESLOT_AVAILABLE;
    }

    /**
     * Finds the event matching start, end and service id exactly and returns the cached object
     * itself, not a copy, or null when none matches.
     */
    public synchronized SchedulingEntry getProgramScheduled(Context context, long startTime,
            long endTime, int serviceId) {
        if (mList == null) {
            refreshList(context);
        }
        for (SchedulingEntry entry : mList) {
            if ((entry.getStartTime() == startTime) && (entry.getEndTime() == endTime)
                    && (entry.getServiceId() == serviceId)) {
                return entry;
            }
        }
        return null;
    }
}
