/*
 * Names every table, view and column of the DTV SQLite database as string constants, one nested
 * class per table or view, so the SQL built in DatabaseHelper spells each name once. Extending
 * BaseColumns gives each class its _ID column name, which serves as the autoincrement primary key
 * of the tables and as the row key of the views. The channel and service classes also keep their
 * version 1 table names, which the upgrade copies from and then drops.
 */
package com.motorola.dtv.db;

import android.provider.BaseColumns;

/**
 * DTV database schema.
 *
 */
public final class DTVContract {
    // Prevent instantiation.
    private DTVContract() {
    }

    /**
     * Saved presets; the helper inserts a Default row with _ID 0, which channel and service rows
     * reference through their preset_code column.
     */
    public static abstract class PresetTable implements BaseColumns {
        public static final String TABLE_NAME = "preset";
        public static final String COLUMN_NAME_PRESET_NAME = "preset_name";
        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_NAME_CHANNELS_COUNT = "channels_count";
        public static final String COLUMN_NAME_SAVE_DATE = "save_date";

    }

    /**
     * Channels per preset; service rows reference a channel by the pair of channel number and
     * preset_code, not by _ID.
     */
    public static abstract class ChannelTable implements BaseColumns {
        /**
         * Version 1 table name, copied from and then dropped by the version 1 upgrade.
         */
        public static final String TABLE_NAME_V1 = "channel";

        /**
         * The new name lets this table exist beside the version 1 table while rows are copied
         * across.
         */
        public static final String TABLE_NAME = "channel_v2";
        public static final String COLUMN_NAME_CHANNEL_NUMBER = "channel_number";
        public static final String COLUMN_NAME_CHANNEL_NAME = "channel_name";
        public static final String COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER = "virtual_number";
        public static final String COLUMN_NAME_PRESET_CODE = "preset_code";
    }

    /**
     * Services per channel and preset; is_oneseg and is_favorite are stored as integer flags.
     */
    public static abstract class ServiceTable implements BaseColumns {
        public static final String TABLE_NAME_V1 = "service";

        public static final String TABLE_NAME = "service_v2";
        public static final String COLUMN_NAME_CHANNEL_NUMBER = "channel_number";
        public static final String COLUMN_NAME_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_SERVICE_NAME = "service_name";
        public static final String COLUMN_NAME_IS_ONESEG = "is_oneseg";
        public static final String COLUMN_NAME_SERVICE_NUMBER = "service_number";
        public static final String COLUMN_NAME_IS_FAVORITE = "is_favorite";
        public static final String COLUMN_NAME_PRESET_CODE = "preset_code";
    }

    /**
     * Columns of the join of channel and service rows; _ID here carries the service row's id.
     */
    public static abstract class ServiceView implements BaseColumns {
        public static final String VIEW_NAME = "service_view";
        public static final String COLUMN_NAME_CHANNEL_NUMBER = "channel_number";
        public static final String COLUMN_NAME_CHANNEL_NAME = "channel_name";
        public static final String COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER = "virtual_number";
        public static final String COLUMN_NAME_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_SERVICE_NAME = "service_name";
        public static final String COLUMN_NAME_IS_ONESEG = "is_oneseg";
        public static final String COLUMN_NAME_SERVICE_NUMBER = "service_number";
        public static final String COLUMN_NAME_IS_FAVORITE = "is_favorite";
        public static final String COLUMN_NAME_PRESET_CODE = "preset_code";
    }

    /**
     * Presets joined with their area code row, adding city and state; a preset whose area code has
     * no matching row is absent from this view.
     */
    public static abstract class PresetView implements BaseColumns {
        public static final String VIEW_NAME = "preset_view";
        public static final String COLUMN_NAME_PRESET_NAME = "preset_name";
        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_NAME_CHANNELS_COUNT = "channels_count";
        public static final String COLUMN_NAME_SAVE_DATE = "save_date";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_STATE = "state";
    }

    /**
     * Scheduled program events; unlike channel and service rows, these carry no preset_code.
     */
    public static abstract class SchedulingTable implements BaseColumns {
        public static final String TABLE_NAME = "scheduling";
        public static final String COLUMN_NAME_CHANNEL_NUMBER = "channel_number";
        public static final String COLUMN_NAME_VIRTUAL_CHANNEL_NUMBER = "virtual_number";
        public static final String COLUMN_NAME_SERVICE_ID = "service_id";
        public static final String COLUMN_NAME_SERVICE_NAME = "service_name";
        public static final String COLUMN_NAME_PROGRAM_NAME = "program_name";
        public static final String COLUMN_NAME_START_TIME = "start_time";
        public static final String COLUMN_NAME_END_TIME = "end_time";
        public static final String COLUMN_NAME_EVENT_TYPE = "event_type";
    }

    /**
     * Area code to city and state lookup, filled from a CSV asset after a placeholder row with
     * code 0.
     */
    public static abstract class AreaCode implements BaseColumns {
        public static final String TABLE_NAME = "area_code_table";
        public static final String COLUMN_NAME_AREA_CODE = "area_code";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_STATE = "state";
    }
}
