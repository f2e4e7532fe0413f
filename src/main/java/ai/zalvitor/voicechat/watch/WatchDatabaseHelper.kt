/*
 * Defines the local SQLite schema for sensor readings, SOS button events and device records
 * received from a watch, and opens it through the Android SQLiteOpenHelper lifecycle. The
 * companion object holds the table and column names, which callers can share when building
 * queries. onCreate uses those names to build three tables plus their indexes the first time the
 * database file is opened. onUpgrade only logs.
 */
package ai.zalvitor.voicechat.watch

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLite Database Helper for Watch Sensor Data
 *
 * Creates and manages the database schema for storing sensor data,
 * SOS events and known devices received from the watch.
 */
class WatchDatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Several constants name a column in more than one table: the id, device id, timestamp,
     * latitude, longitude, received_at and sync columns appear in both the sensor and SOS tables,
     * so changing one constant renames that column in each table that uses it.
     */
    companion object {
        private const val TAG = "WatchDatabaseHelper"
        private const val DATABASE_NAME = "watch_data.db"
        /**
         * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
         * framework call onUpgrade on an existing database instead of onCreate.
         */
        private const val DATABASE_VERSION = 1

        // Sensor data table
        const val TABLE_SENSOR_DATA = "watch_sensor_data"
        /**
         * An AUTOINCREMENT key in the sensor and SOS tables only; the devices table has no id
         * column and is keyed by watch_device_id instead.
         */
        const val COL_ID = "id"
        const val COL_WATCH_DEVICE_ID = "watch_device_id"
        const val COL_TIMESTAMP = "timestamp"
        const val COL_SENSOR_TYPE = "sensor_type"
        const val COL_SENSOR_NAME = "sensor_name"
        /**
         * These three value columns are nullable REAL, so a reading with fewer than three
         * components can leave the later columns empty.
         */
        const val COL_VALUE_0 = "value_0"
        const val COL_VALUE_1 = "value_1"
        const val COL_VALUE_2 = "value_2"
        const val COL_ACCURACY = "accuracy"
        /**
         * When an insert omits the location, latitude and longitude default to 0 and the source
         * defaults to 'none'.
         */
        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_LOCATION_ACCURACY = "location_accuracy"
        const val COL_LOCATION_SOURCE = "location_source"
        const val COL_RECEIVED_AT = "received_at"
        /**
         * Holds a boolean as INTEGER with default 0, and is indexed in both event tables so rows
         * by sync state can be looked up.
         */
        const val COL_SYNCED_TO_CLOUD = "synced_to_cloud"
        const val COL_SYNC_ATTEMPTS = "sync_attempts"
        const val COL_LAST_SYNC_ERROR = "last_sync_error"

        // SOS events table
        const val TABLE_SOS_EVENTS = "watch_sos_events"
        /**
         * Used only by the SOS table, where it is TEXT NOT NULL, so every insert there must supply
         * a state string.
         */
        const val COL_SOS_BUTTON_STATE = "button_state"

        // Devices table
        const val TABLE_DEVICES = "watch_devices"
        const val COL_DEVICE_NAME = "device_name"
        const val COL_LAST_SEEN = "last_seen"
        /**
         * Defaults to 'disconnected' in the devices table when an insert leaves it out.
         */
        const val COL_CONNECTION_STATUS = "connection_status"
    }

    /**
     * Runs only when the database file does not yet exist; the framework runs it inside a
     * transaction, so a failing statement leaves no partial schema behind.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Log.d(TAG, "Creating watch data database tables")

        // Sensor data table
        val createSensorData = """
            CREATE TABLE $TABLE_SENSOR_DATA (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_WATCH_DEVICE_ID TEXT NOT NULL,
                $COL_TIMESTAMP INTEGER NOT NULL,
                $COL_SENSOR_TYPE INTEGER NOT NULL,
                $COL_SENSOR_NAME TEXT NOT NULL,
                $COL_VALUE_0 REAL,
                $COL_VALUE_1 REAL,
                $COL_VALUE_2 REAL,
                $COL_ACCURACY INTEGER,
                $COL_LATITUDE REAL DEFAULT 0,
                $COL_LONGITUDE REAL DEFAULT 0,
                $COL_LOCATION_ACCURACY REAL DEFAULT 0,
                $COL_LOCATION_SOURCE TEXT DEFAULT 'none',
                $COL_RECEIVED_AT INTEGER NOT NULL,
                $COL_SYNCED_TO_CLOUD INTEGER DEFAULT 0,
                $COL_SYNC_ATTEMPTS INTEGER DEFAULT 0,
                $COL_LAST_SYNC_ERROR TEXT
            )
        """.trimIndent()

        // SOS events table
        val createSosEvents = """
            CREATE TABLE $TABLE_SOS_EVENTS (
                $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_WATCH_DEVICE_ID TEXT NOT NULL,
                $COL_TIMESTAMP INTEGER NOT NULL,
                $COL_SOS_BUTTON_STATE TEXT NOT NULL,
                $COL_LATITUDE REAL DEFAULT 0,
                $COL_LONGITUDE REAL DEFAULT 0,
                $COL_RECEIVED_AT INTEGER NOT NULL,
                $COL_SYNCED_TO_CLOUD INTEGER DEFAULT 0,
                $COL_SYNC_ATTEMPTS INTEGER DEFAULT 0
            )
        """.trimIndent()

        // Devices table
        val createDevices = """
            CREATE TABLE $TABLE_DEVICES (
                $COL_WATCH_DEVICE_ID TEXT PRIMARY KEY,
                $COL_DEVICE_NAME TEXT,
                $COL_LAST_SEEN INTEGER,
                $COL_CONNECTION_STATUS TEXT DEFAULT 'disconnected'
            )
        """.trimIndent()

        // Indexes
        val createIndexes = listOf(
            "CREATE INDEX idx_timestamp ON $TABLE_SENSOR_DATA($COL_TIMESTAMP)",
            "CREATE INDEX idx_synced ON $TABLE_SENSOR_DATA($COL_SYNCED_TO_CLOUD)",
            "CREATE INDEX idx_device ON $TABLE_SENSOR_DATA($COL_WATCH_DEVICE_ID)",
            "CREATE INDEX idx_sos_synced ON $TABLE_SOS_EVENTS($COL_SYNCED_TO_CLOUD)",
            "CREATE INDEX idx_sos_device ON $TABLE_SOS_EVENTS($COL_WATCH_DEVICE_ID)"
        )

        // The tables are created before the index statements because each CREATE INDEX names a
        // table and would fail if it ran first.
        db.execSQL(createSensorData)
        db.execSQL(createSosEvents)
        db.execSQL(createDevices)
        // Index names share one namespace across the whole database, so every idx_ name here must
        // stay distinct.
        createIndexes.forEach { db.execSQL(it) }

        Log.d(TAG, "Database tables created successfully")
    }

    /**
     * No schema change happens here, so after a version raise the existing tables keep their
     * current columns.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.w(TAG, "Upgrading database from version $oldVersion to $newVersion")
    }
}
