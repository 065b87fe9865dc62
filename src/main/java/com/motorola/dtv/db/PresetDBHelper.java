/*
 * Reads and writes TV channel presets in a local SQLite database and returns them as PresetEntry
 * objects. Every method opens its own database through a new DatabaseHelper and closes it before
 * returning. All methods are synchronized on the single shared instance, so calls never overlap.
 * Reads go through preset_view, which supplies the city and state columns that writes to the
 * preset table do not set. The row with id 0 is handled apart from the others: updatePresetData
 * only ever writes to it, removePreset never deletes it, and removing the selected preset points
 * the stored preference back to it.
 */
package com.motorola.dtv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.dtv.util.DTVPreference;

import java.util.ArrayList;
import java.util.List;

public class PresetDBHelper {
    private static final PresetDBHelper INSTANCE = new PresetDBHelper();

    public static PresetDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Builds one entry per row of preset_view, oldest save_date first, and returns an empty list,
     * not null, when the view has no rows.
     */
    public synchronized List<PresetEntry> getPresetList(Context context) {
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();
        String[] projection = {
                "_id",
                "preset_name",
                "area_code",
                "channels_count",
                "save_date",
                "city",
                "state"
        };

        List<PresetEntry> presetList = new ArrayList<>();
        String orderBy = "save_date ASC";
        Cursor cursor = database.query("preset_view", projection, null,
                null, null, null, orderBy);

        // The count check must come before moveToFirst and the do/while, because the loop body
        // reads the current row before the first moveToNext and would fail on an empty cursor.
        if(cursor != null && cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("_id");
            int presetNameIndex = cursor.getColumnIndex(
                    "preset_name");
            int areaCodeIndex = cursor.getColumnIndex(
                    "area_code");
            int channelCountIndex = cursor.getColumnIndex(
                    "channels_count");
            int saveDateIndex = cursor.getColumnIndex(
                    "save_date");
            int cityIndex = cursor.getColumnIndex(
                    "city");
            int stateIndex = cursor.getColumnIndex(
                    "state");
            cursor.moveToFirst();

            do {
                PresetEntry presetEntry = new PresetEntry()
                    .setId(cursor.getInt(idIndex))
                    .setPresetName(cursor.getString(presetNameIndex))
                    .setAreaCode(cursor.getInt(areaCodeIndex))
                    .setCityName(cursor.getString(cityIndex))
                    .setStateName(cursor.getString(stateIndex))
                    .setChannelsCount(cursor.getInt(channelCountIndex))
                    .setSaveDate(cursor.getLong(saveDateIndex));
                presetList.add(presetEntry);
            } while(cursor.moveToNext());
        }

        if(cursor != null) {
            cursor.close();
        }
        database.close();

        return presetList;
    }

    /**
     * Inserts a preset row stamped with the current time in milliseconds, then hands
     * ServiceDBHelper the id 0 together with the new row id. When the insert fails, SQLite returns
     * -1 and that value is passed on.
     */
    public synchronized void createNewPreset(Context context, String name, int areaCode,
                                             int channelsCount) {
        SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("preset_name", name);
        values.put("area_code", areaCode);
        values.put("channels_count", channelsCount);
        values.put("save_date", System.currentTimeMillis());

        long newPresetId = database.insert("preset", null, values);
        database.close();

        ServiceDBHelper.getInstance().newPreset(context, 0L,
                newPresetId);
    }

    public synchronized void removePreset(Context context, int presetId) {
        // The preference is reset first, so removing the selected preset leaves id 0 as the
        // selection.
        if(DTVPreference.getPresetId(context) == presetId) {
            DTVPreference.setPresetId(context, 0);
        }
        // Services are deleted for every id given, including 0, even though the preset row itself
        // is kept for 0.
        ServiceDBHelper.getInstance().deleteServices(context, presetId);

        if(presetId != 0) { // Current preset cannot be deleted
            StringBuilder deleteQuery = new StringBuilder();
            deleteQuery.append("DELETE FROM ").append("preset")
                    .append(" WHERE ").append("_id").append(" = ")
                    .append(presetId).append(";");

            SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
            database.execSQL(deleteQuery.toString());
            database.close();
        }
    }

    /**
     * Always updates the row with id 0, whichever preset is selected, so the other rows keep their
     * area code and channel count.
     */
    public synchronized void updatePresetData(Context context, int areaCode, int channelsCount) {
        SQLiteDatabase writableDatabase = new DatabaseHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("area_code", areaCode);
        values.put("channels_count", channelsCount);

        final String where = "_id = ?";
        final String[] whereArgs = { "0" };
        writableDatabase.update("preset", values, where, whereArgs);

        writableDatabase.close();
    }

    /**
     * Looks up the preset whose id is stored in preferences, so a stored id of 3 becomes the
     * selection argument "3". When no row matches, it returns a blank PresetEntry with id 0, null
     * names and a null save date, never null.
     */
    public synchronized PresetEntry getCurrentPreset(Context context) {
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();

        int currentPresetId = DTVPreference.getPresetId(context);

        String[] projection = {
            "_id",
            "preset_name",
            "area_code",
            "channels_count",
            "save_date",
            "city",
            "state"
        };

        final String selection = "_id=?";
        final String[] selectionArgs = { currentPresetId + "" };

        Cursor cursor = database.query("preset_view",
                projection, selection, selectionArgs, null, null, null);

        PresetEntry presetEntry = new PresetEntry();

        if(cursor != null && cursor.getCount() > 0) {
            int idIndex = cursor.getColumnIndex("_id");
            int presetNameIndex = cursor.getColumnIndex(
                    "preset_name");
            int areaCodeIndex = cursor.getColumnIndex(
                    "area_code");
            int channelCountIndex = cursor.getColumnIndex(
                    "channels_count");
            int saveDateIndex = cursor.getColumnIndex(
                    "save_date");
            int cityIndex = cursor.getColumnIndex(
                    "city");
            int stateIndex = cursor.getColumnIndex(
                    "state");

            cursor.moveToFirst();

            presetEntry
                    .setId(cursor.getInt(idIndex))
                    .setPresetName(cursor.getString(presetNameIndex))
                    .setAreaCode(cursor.getInt(areaCodeIndex))
                    .setCityName(cursor.getString(cityIndex))
                    .setStateName(cursor.getString(stateIndex))
                    .setChannelsCount(cursor.getInt(channelCountIndex))
                    .setSaveDate(cursor.getLong(saveDateIndex));
        }

        if(cursor != null) {
            cursor.close();
        }
        database.close();

        return presetEntry;
    }

    /**
     * Returns true when area_code_table holds at least one row with the given code. Only the row
     * count is used, and the city column just keeps the cursor small. A null Integer is turned
     * into the text "null" by the string concatenation.
     */
    public synchronized boolean isValidAreaCode(Context context, Integer areaCode) {
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();

        String[] projection = {
                "city"
        };

        final String selection = "area_code=?";
        final String[] selectionArgs = { areaCode + "" };

        Cursor cursor = database.query("area_code_table",
                projection, selection, selectionArgs, null, null, null);

        final boolean isValid = cursor != null && cursor.getCount() > 0;

        if(cursor != null) {
            cursor.close();
        }
        database.close();

        return isValid;
    }

    /**
     * Counts preset rows whose name matches exactly, so true means a preset with that name already
     * exists. The long count is cast to int before the zero test.
     */
    public synchronized boolean hasName(Context context, String presetName) {
        SQLiteDatabase database = new DatabaseHelper(context).getReadableDatabase();

        String selection = "preset_name=?";
        String[] selectionArgs = { presetName };

        int rows = (int) DatabaseUtils.queryNumEntries(database, "preset",
                selection, selectionArgs);

        database.close();

        return rows != 0;
    }
}
