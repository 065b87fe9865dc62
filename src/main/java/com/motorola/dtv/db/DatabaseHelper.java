/*
 * Opens dtv.db at version 3: on first creation it builds the area code, preset, channel, service
 * and scheduling tables plus two join views, and on upgrade it migrates older files. Creation
 * seeds a placeholder area code 0 and a Default preset with id 0, which defaulted and migrated
 * channel and service rows point to, then loads city and state rows from a CSV asset. Upgrading
 * from version 1 copies the old channel and service tables into their replacements before dropping
 * them, and upgrades from 1 or 2 end by recounting each preset's channels. Opens through any
 * instance are serialized on one static lock.
 */
package com.motorola.dtv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.dtv.db.DTVContract.AreaCode;
import com.motorola.dtv.db.DTVContract.ChannelTable;
import com.motorola.dtv.db.DTVContract.PresetTable;
import com.motorola.dtv.db.DTVContract.PresetView;
import com.motorola.dtv.db.DTVContract.SchedulingTable;
import com.motorola.dtv.db.DTVContract.ServiceTable;
import com.motorola.dtv.db.DTVContract.ServiceView;
import com.motorola.dtv.util.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Helper for DTV database.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Every helper instance opens this same file, which is why opens share a single static lock.
     */
    private static final String DATABASE_NAME = "dtv.db";
    /**
     * SQLiteOpenHelper stores this in the file; an existing file at version 1 or 2 goes through
     * onUpgrade, while a new file goes through onCreate and is stamped 3 directly.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Used to open the area code CSV asset while creating or upgrading.
     */
    private final Context mContext;

    /**
     * Each caller makes its own helper, and SQLiteOpenHelper guards only its own first open, so a
     * thread opening a new dtv.db while another creates it would create the tables again. Opens
     * take this lock in turn: the creation ends before the next open reads the version.
     */
    private static final Object sOpenLock = new Object();

    /**
     * SQL for preset table creation
     */
    private static final String PRESET_CREATE_TABLE =
            "CREATE TABLE " + PresetTable.TABLE_NAME + " (" +
            PresetTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            PresetTable.COLUMN_NAME_PRESET_NAME + " TEXT," +
            PresetTable.COLUMN_NAME_AREA_CODE + " INTEGER," +
            PresetTable.COLUMN_NAME_CHANNELS_COUNT + " INTEGER," +
            PresetTable.COLUMN_NAME_SAVE_DATE + " INTEGER," +
            "FOREIGN KEY (" + PresetTable.COLUMN_NAME_AREA_CODE + ") REFERENCES " +
            AreaCode.TABLE_NAME + "(" + AreaCode.COLUMN_NAME_AREA_CODE + ")" +
            ");";

    /**
     * SQL for channel table creation.
     */
    private static final String CHANNEL_CREATE_TABLE =
            "CREATE TABLE " + ChannelTable.TABLE_NAME + " (" +
            ChannelTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            ChannelTable.COLUMN_NAME_CHANNEL_NUMBER + " INTEGER," +
            ChannelTable.COLUMN_NAME_CHANNEL_NAME + " TEXT," +
            ChannelTable.COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER + " INTEGER," +
            ChannelTable.COLUMN_NAME_PRESET_CODE + " INTEGER DEFAULT 0 REFERENCES " + PresetTable.TABLE_NAME + "(" + PresetTable._ID + ")" +
            ");";

    /**
     * SQL for service table creation.
     */
    private static final String SERVICE_CREATE_TABLE =
            "CREATE TABLE " + ServiceTable.TABLE_NAME + " (" +
                    ServiceTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ServiceTable.COLUMN_NAME_CHANNEL_NUMBER + " INTEGER," +
                    ServiceTable.COLUMN_NAME_SERVICE_ID + " INTEGER," +
                    ServiceTable.COLUMN_NAME_SERVICE_NAME + " TEXT," +
                    ServiceTable.COLUMN_NAME_IS_ONESEG + " INTEGER," +
                    ServiceTable.COLUMN_NAME_SERVICE_NUMBER + " INTEGER," +
                    ServiceTable.COLUMN_NAME_IS_FAVORITE + " INTEGER," +
                    ServiceTable.COLUMN_NAME_PRESET_CODE + " INTEGER DEFAULT 0," +
                    "FOREIGN KEY (" + ServiceTable.COLUMN_NAME_CHANNEL_NUMBER + ", " + ServiceTable.COLUMN_NAME_PRESET_CODE + ") REFERENCES " + ChannelTable.TABLE_NAME + "(" + ChannelTable.COLUMN_NAME_CHANNEL_NUMBER + ", " + ChannelTable.COLUMN_NAME_PRESET_CODE + ")" +
                    ");";

    /**
     * SQL for area code table creation.
     */
    private static final String AREA_CODE_CREATE_TABLE =
            "CREATE TABLE " + AreaCode.TABLE_NAME + " (" +
            AreaCode._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            AreaCode.COLUMN_NAME_AREA_CODE + " INTEGER," +
            AreaCode.COLUMN_NAME_CITY + " TEXT," +
            AreaCode.COLUMN_NAME_STATE + " TEXT" +
            ");";

    /**
     * Inner join on both channel number and preset code, so each service is paired with the
     * channel of the same number in its own preset, and a service with no such channel row is left
     * out. The view's _id is the service's; channel_number and preset_code must be qualified
     * because both tables have them, while the other columns exist in one table only.
     */
    private static final String SERVICE_CREATE_VIEW =
            "CREATE VIEW " + ServiceView.VIEW_NAME + " AS SELECT " + ServiceTable.TABLE_NAME + "." +
                    ServiceTable._ID + " AS " + ServiceView._ID +
                "," + ChannelTable.TABLE_NAME + "." + ChannelTable.COLUMN_NAME_CHANNEL_NUMBER + " AS " + ServiceView.COLUMN_NAME_CHANNEL_NUMBER +
                "," + ChannelTable.COLUMN_NAME_CHANNEL_NAME + " AS " + ServiceView.COLUMN_NAME_CHANNEL_NAME +
                "," + ChannelTable.COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER + " AS " + ServiceView.COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER +
                "," + ServiceTable.COLUMN_NAME_SERVICE_ID + " AS " + ServiceView.COLUMN_NAME_SERVICE_ID +
                "," + ServiceTable.COLUMN_NAME_SERVICE_NAME + " AS " + ServiceView.COLUMN_NAME_SERVICE_NAME +
                "," + ServiceTable.COLUMN_NAME_IS_ONESEG + " AS " + ServiceView.COLUMN_NAME_IS_ONESEG +
                "," + ServiceTable.COLUMN_NAME_SERVICE_NUMBER + " AS " + ServiceView.COLUMN_NAME_SERVICE_NUMBER +
                "," + ServiceTable.COLUMN_NAME_IS_FAVORITE + " AS " + ServiceView.COLUMN_NAME_IS_FAVORITE +
                "," + ChannelTable.TABLE_NAME + "." + ChannelTable.COLUMN_NAME_PRESET_CODE + " AS " + ServiceView.COLUMN_NAME_PRESET_CODE +
                " FROM " + ChannelTable.TABLE_NAME + " JOIN " + ServiceTable.TABLE_NAME +
                " USING (" + ServiceTable.COLUMN_NAME_CHANNEL_NUMBER + ", " + ServiceTable.COLUMN_NAME_PRESET_CODE + ");";

    /**
     * Joins presets to area codes by area_code; city and state need no qualifier since only the
     * area table has them. Two area rows sharing one code would make a preset appear twice.
     */
    private static final String PRESET_CREATE_VIEW =
            "CREATE VIEW " + PresetView.VIEW_NAME + " AS SELECT " + PresetTable.TABLE_NAME + "." +
                    PresetTable._ID + " AS " + PresetView._ID +
                "," + PresetTable.TABLE_NAME + "." + PresetTable.COLUMN_NAME_PRESET_NAME + " AS " + PresetView.COLUMN_NAME_PRESET_NAME +
                "," + PresetTable.TABLE_NAME + "." + PresetTable.COLUMN_NAME_AREA_CODE + " AS " + PresetView.COLUMN_NAME_AREA_CODE +
                "," + PresetTable.TABLE_NAME + "." + PresetTable.COLUMN_NAME_CHANNELS_COUNT + " AS " + PresetView.COLUMN_NAME_CHANNELS_COUNT +
                "," + PresetTable.TABLE_NAME + "." + PresetTable.COLUMN_NAME_SAVE_DATE + " AS " + PresetView.COLUMN_NAME_SAVE_DATE +
                "," + AreaCode.COLUMN_NAME_CITY + " AS " + PresetView.COLUMN_NAME_CITY +
                "," + AreaCode.COLUMN_NAME_STATE + " AS " + PresetView.COLUMN_NAME_STATE +
                " FROM " + PresetTable.TABLE_NAME + " JOIN " + AreaCode.TABLE_NAME +
                " USING (" + PresetTable.COLUMN_NAME_AREA_CODE + ");";

    /**
     * SQL for scheduling table creation
     */
    private static final String SCHEDULING_CREATE_TABLE =
            "CREATE TABLE " + SchedulingTable.TABLE_NAME + " (" +
            SchedulingTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            SchedulingTable.COLUMN_NAME_CHANNEL_NUMBER + " INTEGER," +
            SchedulingTable.COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER + " INTEGER," +
            SchedulingTable.COLUMN_NAME_SERVICE_ID + " INTEGER," +
            SchedulingTable.COLUMN_NAME_SERVICE_NAME + " TEXT," +
            SchedulingTable.COLUMN_NAME_PROGRAM_NAME + " TEXT," +
            SchedulingTable.COLUMN_NAME_START_TIME + " INTEGER," +
            SchedulingTable.COLUMN_NAME_END_TIME + " INTEGER," +
            SchedulingTable.COLUMN_NAME_EVENT_TYPE + " INTEGER" +
            ");";

    /**
     * These three statements run only in the version 1 upgrade, after the old rows have been
     * copied into the new tables.
     */
    private static final String CHANNEL_DROP_TABLE_V1 = "DROP TABLE " + ChannelTable.TABLE_NAME_V1 + ";";
    private static final String SERVICE_DROP_TABLE_V1 = "DROP TABLE " + ServiceTable.TABLE_NAME_V1 + ";";
    private static final String SERVICE_DROP_VIEW = "DROP VIEW " + ServiceView.VIEW_NAME + ";";

    /**
     * Package-private, so only classes in com.motorola.dtv.db can construct it; the null factory
     * selects the default cursor factory.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The lock spans the whole super call, including any onCreate or onUpgrade it triggers, so
        // a second opener waits until the schema is complete.
        synchronized (sOpenLock) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Same lock as for writable opens, since a readable open can also create or upgrade the
        // file.
        synchronized (sOpenLock) {
            return super.getReadableDatabase();
        }
    }

    /**
     * Creates the preset and channel tables, then populates them with initial
     * data.
     *
     * <p>This method assumes that the database table does not already exist, and
     * if it does may throw a SQL exception.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Area codes are created and seeded with code 0 before presets, so the Default preset's
        // area code already has a matching row for the preset view's join.
        db.execSQL(AREA_CODE_CREATE_TABLE);
        insertDefaultAreaCode(db);
        db.execSQL(PRESET_CREATE_TABLE);
        // The count is 0 because a new database has no services yet.
        insertDefaultPreset(db, 0);
        // Channel before service, matching the service table's foreign key on channel number and
        // preset code.
        db.execSQL(CHANNEL_CREATE_TABLE);
        db.execSQL(SERVICE_CREATE_TABLE);
        // Views come after the tables they select from.
        db.execSQL(SERVICE_CREATE_VIEW);
        db.execSQL(PRESET_CREATE_VIEW);
        db.execSQL(SCHEDULING_CREATE_TABLE);
        // A missing or unreadable asset is only logged, leaving just the code 0 row. Parse errors
        // are unchecked and not caught here; since SQLiteOpenHelper runs onCreate inside a
        // transaction, such a throw undoes the whole creation.
        try {
            populateAreaCodeTable(db);
        } catch (FileNotFoundException e) {
            Logger.e("Could not populate area code table");
        } catch (IOException e ) {
            Logger.e("Could not populate area code table");
        }
    }

    /**
     * Migrates a version 1 database to the preset schema and recomputes the
     * channel count of every preset.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no break, so a version 1 file runs the full migration and then falls into the
        // version 2 recount, a version 2 file runs only the recount, and any other old version
        // does nothing.
        switch(oldVersion) {

            // At this point the version 1 service view still joins the old tables, so this count
            // is the number of services before migration; it becomes the Default preset's initial
            // count.
            case 1:
                // get channels number before deleting service view
                long count = DatabaseUtils.queryNumEntries(db, ServiceView.VIEW_NAME);
                // create new schema
                db.execSQL(AREA_CODE_CREATE_TABLE);
                // Same seeding order as onCreate: area code 0 first, then the Default preset that
                // the migrated rows will point to.
                insertDefaultAreaCode(db);
                db.execSQL(PRESET_CREATE_TABLE);
                insertDefaultPreset(db, count);
                db.execSQL(CHANNEL_CREATE_TABLE);
                db.execSQL(SERVICE_CREATE_TABLE);
                // migrate data to new schema
                migrateChannelAndServices(db);
                // drop previous schema
                db.execSQL(CHANNEL_DROP_TABLE_V1);
                db.execSQL(SERVICE_DROP_TABLE_V1);
                // The old view must be dropped before the new one is created under the same name,
                // or the CREATE VIEW fails.
                db.execSQL(SERVICE_DROP_VIEW);
                // create views
                db.execSQL(SERVICE_CREATE_VIEW);
                db.execSQL(PRESET_CREATE_VIEW);
                try {
                    // As in onCreate, a missing or unreadable CSV is only logged, so the migration
                    // still completes.
                    populateAreaCodeTable(db);
                } catch (FileNotFoundException e) {
                    Logger.e("Could not populate area code table");
                } catch (IOException e ) {
                    Logger.e("Could not populate area code table");
                }
            // Reached by a version 2 file and by fall-through from case 1, where it replaces the
            // count stored in the Default preset above.
            case 2:
                //channels count migration
                updatePresetCount(db);
        }
    }

    /**
     * Insert default preset.
     */
    private void insertDefaultPreset(SQLiteDatabase db, long count) {
        // Builds the Default preset row that preset_code 0 in channel and service rows refers to.
        ContentValues values = new ContentValues();
        // An explicit _ID of 0 is stored as given; AUTOINCREMENT then gives later presets ids from
        // 1 upward.
        values.put(PresetTable._ID, 0);
        values.put(PresetTable.COLUMN_NAME_PRESET_NAME, "Default");
        // Area code 0 matches the placeholder row from insertDefaultAreaCode, so the preset view's
        // inner join keeps this preset.
        values.put(PresetTable.COLUMN_NAME_AREA_CODE, 0);
        values.put(PresetTable.COLUMN_NAME_CHANNELS_COUNT, count);
        values.put(PresetTable.COLUMN_NAME_SAVE_DATE, 0);

        db.insert(PresetTable.TABLE_NAME, null, values);
    }

    /**
     * Insert default area code.
     */
    private void insertDefaultAreaCode(SQLiteDatabase db) {
        // Placeholder row with code 0, inserted before the table's CSV rows.
        insertAreaCode(db, "", "" , 0);
    }

    /**
     * Insert an area code.
     */
    private void insertAreaCode(SQLiteDatabase db, String city, String state, int areaCode) {
        ContentValues values = new ContentValues();
        values.put(AreaCode.COLUMN_NAME_AREA_CODE, areaCode);
        values.put(AreaCode.COLUMN_NAME_CITY, city);
        values.put(AreaCode.COLUMN_NAME_STATE, state);

        db.insert(AreaCode.TABLE_NAME, null, values);
    }

    /**
     * Initialize area code table with an initial set of values from an asset file
     */
    private void populateAreaCodeTable(SQLiteDatabase db) throws FileNotFoundException, IOException {
        // Opening fails with an IOException when the asset cannot be read; both callers log it and
        // carry on.
        InputStream inputStream = mContext.getAssets().open("area_code_brazil.csv");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        // The reader decodes with the platform default charset, and closing br in the finally
        // block also closes the reader and asset stream beneath it.
        BufferedReader br = new BufferedReader(inputStreamReader);

        String line;
        String delimiter = ",";

        try {
            // skip first line
            br.readLine();

            // Each remaining line is city, state, area code; for example CityA,ST,12 inserts city
            // CityA, state ST and code 12.
            while ((line = br.readLine()) != null) {
                // StringTokenizer merges adjacent commas, so an empty field shifts the later
                // columns left, and a comma inside a city name splits it.
                StringTokenizer st = new StringTokenizer(line, delimiter);
                String city = st.nextToken();
                String state = st.nextToken();
                // Tokens after the third are ignored. A line with fewer than three tokens throws
                // NoSuchElementException and a non-numeric code throws NumberFormatException;
                // neither is an IOException, so both escape the callers' handlers.
                int areaCode = Integer.parseInt(st.nextToken());
                insertAreaCode(db, city, state, areaCode);
            }
        } finally {
            br.close();
        }
    }

    /**
     * Copies every version 1 channel and service row into the new tables under preset 0, leaving
     * _ID out so fresh ids are assigned. Channels go first, so each copied service finds its
     * channel row by channel number and preset code.
     */
    private void migrateChannelAndServices(SQLiteDatabase db) {
        db.execSQL("INSERT INTO " + ChannelTable.TABLE_NAME + " (" +
                ChannelTable.COLUMN_NAME_CHANNEL_NUMBER + ", " +
                ChannelTable.COLUMN_NAME_CHANNEL_NAME + ", " +
                ChannelTable.COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER + ", " +
                ChannelTable.COLUMN_NAME_PRESET_CODE + ") SELECT " +
                ChannelTable.COLUMN_NAME_CHANNEL_NUMBER + ", " +
                ChannelTable.COLUMN_NAME_CHANNEL_NAME + ", " +
                ChannelTable.COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER + ", " +
                "0 FROM " +
                ChannelTable.TABLE_NAME_V1 + ";");
        db.execSQL("INSERT INTO " + ServiceTable.TABLE_NAME + " (" +
                ServiceTable.COLUMN_NAME_CHANNEL_NUMBER + ", " +
                ServiceTable.COLUMN_NAME_SERVICE_ID + ", " +
                ServiceTable.COLUMN_NAME_SERVICE_NAME + ", " +
                ServiceTable.COLUMN_NAME_IS_ONESEG + ", " +
                ServiceTable.COLUMN_NAME_SERVICE_NUMBER + ", " +
                ServiceTable.COLUMN_NAME_IS_FAVORITE + ", " +
                ServiceTable.COLUMN_NAME_PRESET_CODE + ") SELECT " +
                ServiceTable.COLUMN_NAME_CHANNEL_NUMBER + ", " +
                ServiceTable.COLUMN_NAME_SERVICE_ID + ", " +
                ServiceTable.COLUMN_NAME_SERVICE_NAME + ", " +
                ServiceTable.COLUMN_NAME_IS_ONESEG + ", " +
                ServiceTable.COLUMN_NAME_SERVICE_NUMBER + ", " +
                ServiceTable.COLUMN_NAME_IS_FAVORITE + ", " +
                "0 FROM " +
                ServiceTable.TABLE_NAME_V1 + ";");
    }

    /**
     * Sets each preset's channels_count to its number of services with is_oneseg 0, or, when there
     * are none, to its number with is_oneseg 1. For example, 5 non-oneseg and 3 oneseg services
     * give 5; 0 and 3 give 3; no services give 0.
     */
    private void updatePresetCount(SQLiteDatabase db) {
        String[] cols = {PresetTable._ID};

        Cursor c = db.query(PresetTable.TABLE_NAME, cols, null,
            null, null, null, null);

        // An empty preset table skips the loop, since the do-while would otherwise read a row
        // before checking that one exists.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                int id = c.getInt(c.getColumnIndex(PresetTable._ID));
                // Counts come from service_v2 directly, so services without a matching channel row
                // still count, unlike in service_view.
                long count = DatabaseUtils.queryNumEntries(db, ServiceTable.TABLE_NAME,
                    ServiceTable.COLUMN_NAME_PRESET_CODE+"=? AND " + ServiceTable.COLUMN_NAME_IS_ONESEG + "=?",
                    new String[] { String.valueOf(id), "0" });
                if (count == 0) {
                    count = DatabaseUtils.queryNumEntries(db, ServiceTable.TABLE_NAME,
                        ServiceTable.COLUMN_NAME_PRESET_CODE+"=? AND " + ServiceTable.COLUMN_NAME_IS_ONESEG + "=?",
                        new String[] { String.valueOf(id), "1" });
                }

                ContentValues values = new ContentValues();
                values.put(PresetTable.COLUMN_NAME_CHANNELS_COUNT, count);
                // Updates by primary key while the cursor still walks the presets; only
                // channels_count changes, so the set of rows being walked stays the same.
                db.update(PresetTable.TABLE_NAME, values, PresetTable._ID + " = ?",
                    new String[] { String.valueOf(id) });
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }
    }
}
