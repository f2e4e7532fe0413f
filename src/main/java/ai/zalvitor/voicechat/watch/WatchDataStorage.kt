/*
 * Stores watch sensor readings, SOS events and device rows in a SQLite database reached through
 * WatchDatabaseHelper, and tracks which sensor rows have been uploaded. The object is a singleton
 * whose only state is the helper and application context set by init, so init must run before
 * anything else. Until then, each public method returns -1, an empty list or zeroed stats, or does
 * nothing. Sensor rows move through a sync cycle: saveSensorData inserts them unsynced,
 * getUnsyncedData reads the oldest, markAsSynced or updateSyncAttempts records the outcome, and
 * cleanupSyncedData trims synced rows. Database errors are caught and logged rather than thrown.
 */
package ai.zalvitor.voicechat.watch

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.StatFs
import android.util.Log

/**
 * Watch Data Storage Layer
 * 
 * Provides an interface for storing and retrieving watch sensor data.
 * Handles storage limits and cleanup.
 */
object WatchDataStorage {
    
    private const val TAG = "WatchDataStorage"
    /**
     * Checked only by saveSensorData; SOS events and device updates are written whatever the free
     * space.
     */
    private const val MIN_FREE_SPACE_MB = 10L // Minimum free space required
    /**
     * For example, with 130 synced rows the cleanup deletes the 30 oldest and leaves 100.
     */
    private const val MAX_SYNCED_RECORDS_TO_KEEP = 100 // Number of synced records kept after cleanup
    /**
     * For example, 2000 ids split into chunks of 900, 900 and 200, giving three delete statements.
     */
    private const val MAX_IDS_PER_DELETE = 900 // Ids bound in one delete, below older SQLite's limit of 999
    
    /**
     * Null until init runs; every public method tests it first, which is what keeps the later !!
     * from throwing.
     */
    private var dbHelper: WatchDatabaseHelper? = null
    /**
     * Read by getFreeSpaceBytes for filesDir and by getStorageStats for the database path.
     */
    private var context: Context? = null
    
    /**
     * Initialize the storage layer
     */
    fun init(context: Context) {
        // Holding the application context rather than the caller's keeps a short-lived component
        // such as an Activity from being retained by this singleton.
        this.context = context.applicationContext
        this.dbHelper = WatchDatabaseHelper(context.applicationContext)
        Log.d(TAG, "WatchDataStorage initialized")
    }
    
    /**
     * Save watch sensor data
     */
    fun saveSensorData(data: WatchSensorData): Long {
        // Returns the same -1 that a failed insert gives, so callers can only tell the causes
        // apart from the log.
        if (dbHelper == null) {
            Log.e(TAG, "WatchDataStorage not initialized")
            return -1
        }
        
        // Check storage space
        val freeSpaceMB = getFreeSpaceMB()
        // A StatFs failure reports 0 bytes, so it also lands here and rejects the row; for
        // example, 9 MB free returns -1 before the database is opened.
        if (freeSpaceMB < MIN_FREE_SPACE_MB) {
            Log.e(TAG, "Insufficient storage space: ${freeSpaceMB}MB available (minimum ${MIN_FREE_SPACE_MB}MB required)")
            return -1
        }
        
        try {
            // dbHelper was checked above and nothing in this object sets it back to null.
            val db = dbHelper!!.writableDatabase
            
            val values = ContentValues().apply {
                put("watch_device_id", data.watchDeviceId)
                put("timestamp", data.timestamp)
                put("sensor_type", data.sensorType)
                put("sensor_name", data.sensorName)
                // Only the first three readings are kept; a missing index stores null, so a
                // one-value sensor gets value_0 and two null columns, and readings past index 2
                // are dropped.
                put("value_0", data.values.getOrNull(0))
                put("value_1", data.values.getOrNull(1))
                put("value_2", data.values.getOrNull(2))
                put("accuracy", data.accuracy)
                put("latitude", data.latitude)
                put("longitude", data.longitude)
                put("location_accuracy", data.locationAccuracy)
                put("location_source", data.locationSource)
                put("received_at", data.receivedAt)
                // The boolean is stored as an integer so the queries below can match
                // synced_to_cloud = 0 or 1.
                put("synced_to_cloud", if (data.syncedToCloud) 1 else 0)
                put("sync_attempts", data.syncAttempts)
                put("last_sync_error", data.lastSyncError)
            }
            
            // insert reports failure by returning -1 instead of throwing.
            val id = db.insert("watch_sensor_data", null, values)
            
            if (id != -1L) {
                Log.d(TAG, "Saved sensor data with ID: $id")
            } else {
                Log.e(TAG, "Failed to insert sensor data")
            }
            
            return id
            
        } catch (e: Exception) {
            Log.e(TAG, "Error saving sensor data", e)
            return -1
        }
    }
    
    /**
     * Save SOS event
     */
    fun saveSosEvent(event: WatchSosEvent): Long {
        if (dbHelper == null) {
            Log.e(TAG, "WatchDataStorage not initialized")
            return -1
        }
        
        try {
            // Unlike saveSensorData, no free-space check runs first, so an SOS event is still
            // attempted when sensor data would be refused.
            val db = dbHelper!!.writableDatabase
            
            val values = ContentValues().apply {
                put("watch_device_id", event.watchDeviceId)
                put("timestamp", event.timestamp)
                put("button_state", event.buttonState)
                put("latitude", event.latitude)
                put("longitude", event.longitude)
                put("received_at", event.receivedAt)
                put("synced_to_cloud", if (event.syncedToCloud) 1 else 0)
                put("sync_attempts", event.syncAttempts)
            }
            
            val id = db.insert("watch_sos_events", null, values)
            
            if (id != -1L) {
                Log.d(TAG, "Saved SOS event with ID: $id")
            } else {
                Log.e(TAG, "Failed to insert SOS event")
            }
            
            return id
            
        } catch (e: Exception) {
            Log.e(TAG, "Error saving SOS event", e)
            return -1
        }
    }
    
    /**
     * Get unsynced sensor data
     */
    fun getUnsyncedData(limit: Int = 100): List<WatchSensorData> {
        if (dbHelper == null) {
            Log.e(TAG, "WatchDataStorage not initialized")
            return emptyList()
        }
        
        try {
            val db = dbHelper!!.readableDatabase
            
            // Returns at most limit rows, oldest received_at first, so repeated calls drain the
            // backlog in arrival order.
            val cursor = db.query(
                "watch_sensor_data",
                null,
                "synced_to_cloud = 0",
                null,
                null,
                null,
                "received_at ASC",
                limit.toString()
            )
            
            val results = mutableListOf<WatchSensorData>()
            
            while (cursor.moveToNext()) {
                // listOfNotNull drops null columns, so a row with a null value_1 but a set value_2
                // yields a two-element array and value_2 moves to index 1.
                val values = listOfNotNull(
                    cursor.getFloatOrNull("value_0"),
                    cursor.getFloatOrNull("value_1"),
                    cursor.getFloatOrNull("value_2")
                )
                
                // getColumnIndexOrThrow throws on a missing column; the catch below then returns
                // an empty list, discarding rows already read.
                val data = WatchSensorData(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    watchDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("watch_device_id")),
                    timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    sensorType = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_type")),
                    sensorName = cursor.getString(cursor.getColumnIndexOrThrow("sensor_name")),
                    values = values.toFloatArray(),
                    accuracy = cursor.getInt(cursor.getColumnIndexOrThrow("accuracy")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    locationAccuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("location_accuracy")),
                    locationSource = cursor.getString(cursor.getColumnIndexOrThrow("location_source")),
                    receivedAt = cursor.getLong(cursor.getColumnIndexOrThrow("received_at")),
                    syncedToCloud = false,
                    syncAttempts = cursor.getInt(cursor.getColumnIndexOrThrow("sync_attempts")),
                    lastSyncError = cursor.getStringOrNull("last_sync_error")
                )
                
                results.add(data)
            }
            
            // Reached only when the loop finishes without an exception.
            cursor.close()
            Log.d(TAG, "Retrieved ${results.size} unsynced records")
            return results
            
        } catch (e: Exception) {
            Log.e(TAG, "Error retrieving unsynced data", e)
            return emptyList()
        }
    }
    
    /**
     * Mark data as synced
     */
    fun markAsSynced(ids: List<Long>) {
        if (dbHelper == null || ids.isEmpty()) return
        
        try {
            val db = dbHelper!!.writableDatabase
            
            // One placeholder per id; for example, three ids give "?,?,?".
            val placeholders = ids.joinToString(",") { "?" }
            val args = ids.toTypedArray<Any>()
            
            // execSQL returns no row count, so ids that match no row pass without notice.
            db.execSQL(
                "UPDATE watch_sensor_data SET synced_to_cloud = 1 WHERE id IN ($placeholders)",
                args
            )
            
            Log.d(TAG, "Marked ${ids.size} records as synced")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error marking records as synced", e)
        }
    }
    
    /**
     * Update sync attempt count and error
     */
    fun updateSyncAttempts(ids: List<Long>, error: String?) {
        if (dbHelper == null || ids.isEmpty()) return
        
        try {
            val db = dbHelper!!.writableDatabase
            
            val placeholders = ids.joinToString(",") { "?" }
            val args = mutableListOf<Any>()
            // With a null error, only sync_attempts is incremented and last_sync_error keeps its
            // previous value. Its placeholder stands before the ids', so it is bound first.
            if (error != null) {
                args.add(error)
            }
            args.addAll(ids)
            
            // With error "timeout" and ids [4, 7], the statement ends in ", last_sync_error = ?
            // WHERE id IN (?,?)" with args ["timeout", 4, 7]. The increment runs in SQL, so each
            // row keeps its own count.
            db.execSQL(
                "UPDATE watch_sensor_data SET sync_attempts = sync_attempts + 1" +
                (if (error != null) ", last_sync_error = ?" else "") +
                " WHERE id IN ($placeholders)",
                args.toTypedArray()
            )
            
            Log.d(TAG, "Updated sync attempts for ${ids.size} records")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error updating sync attempts", e)
        }
    }
    
    /**
     * Clean up old synced data to manage storage
     */
    fun cleanupSyncedData() {
        if (dbHelper == null) return
        
        try {
            val db = dbHelper!!.writableDatabase
            
            // Keep only the most recent synced records
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM watch_sensor_data WHERE synced_to_cloud = 1",
                null
            )
            
            // COUNT(*) yields one row; the 0 fallback only covers an empty cursor.
            val countSynced = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            
            // At 100 or fewer synced rows nothing is deleted.
            if (countSynced > MAX_SYNCED_RECORDS_TO_KEEP) {
                // Delete oldest synced records beyond our keep limit
                val cutoffCursor = db.rawQuery(
                    """
                    SELECT id FROM watch_sensor_data
                    WHERE synced_to_cloud = 1
                    ORDER BY received_at ASC
                    LIMIT ${countSynced - MAX_SYNCED_RECORDS_TO_KEEP}
                    """.trimIndent(),
                    null
                )
                
                val idsToDelete = mutableListOf<Long>()
                while (cutoffCursor.moveToNext()) {
                    idsToDelete.add(cutoffCursor.getLong(0))
                }
                cutoffCursor.close()
                
                if (idsToDelete.isNotEmpty()) {
                    var deleted = 0
                    // Older SQLite binds at most 999 variables a statement, so the ids go in chunks.
                    for (chunk in idsToDelete.chunked(MAX_IDS_PER_DELETE)) {
                        val placeholders = chunk.joinToString(",") { "?" }
                        // db.delete takes String arguments, so each id is bound as text.
                        val args = chunk.map { it.toString() }.toTypedArray()
                        
                        // delete returns the number of rows removed, summed over chunks for the
                        // log line.
                        deleted += db.delete(
                            "watch_sensor_data",
                            "id IN ($placeholders)",
                            args
                        )
                    }
                    
                    Log.d(TAG, "Cleaned up $deleted old synced records")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up synced data", e)
        }
    }
    
    /**
     * Get storage statistics
     */
    fun getStorageStats(): StorageStats {
        // All six fields are zero when init has not run.
        if (dbHelper == null) return StorageStats(0, 0, 0, 0, 0, 0)
        
        try {
            val db = dbHelper!!.readableDatabase
            
            // Total records
            val totalCursor = db.rawQuery("SELECT COUNT(*) FROM watch_sensor_data", null)
            val totalRecords = if (totalCursor.moveToFirst()) totalCursor.getInt(0) else 0
            totalCursor.close()
            
            // Unsynced records
            val unsyncedCursor = db.rawQuery(
                "SELECT COUNT(*) FROM watch_sensor_data WHERE synced_to_cloud = 0",
                null
            )
            val unsyncedRecords = if (unsyncedCursor.moveToFirst()) unsyncedCursor.getInt(0) else 0
            unsyncedCursor.close()
            
            // Synced records
            val syncedRecords = totalRecords - unsyncedRecords
            
            // Database size
            val dbFile = context?.getDatabasePath("watch_data.db")
            val dbSize = if (dbFile != null && dbFile.exists()) dbFile.length() else 0L
            
            // Free space
            val freeSpaceBytes = getFreeSpaceBytes()
            // Integer division truncates, so 10,485,759 bytes reports 9 MB.
            val freeSpaceMB = freeSpaceBytes / (1024 * 1024)
            
            return StorageStats(
                totalRecords = totalRecords,
                unsyncedRecords = unsyncedRecords,
                syncedRecords = syncedRecords,
                databaseSizeBytes = dbSize,
                freeSpaceBytes = freeSpaceBytes,
                freeSpaceMB = freeSpaceMB
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Error getting storage stats", e)
            return StorageStats(0, 0, 0, 0, 0, 0)
        }
    }
    
    /**
     * Delete all data
     */
    fun resetAllData() {
        if (dbHelper == null) return
        
        try {
            val db = dbHelper!!.writableDatabase
            
            // Tables are emptied, not dropped; if one delete throws, the later ones are skipped
            // and the error is logged.
            db.delete("watch_sensor_data", null, null)
            db.delete("watch_sos_events", null, null)
            db.delete("watch_devices", null, null)
            
            Log.d(TAG, "All watch data reset")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting data", e)
        }
    }
    
    /**
     * Update device information
     */
    fun updateDevice(device: WatchDevice) {
        if (dbHelper == null) return
        
        try {
            val db = dbHelper!!.writableDatabase
            
            val values = ContentValues().apply {
                put("watch_device_id", device.deviceId)
                put("device_name", device.deviceName)
                put("last_seen", device.lastSeen)
                put("connection_status", device.connectionStatus)
            }
            
            // An existing row is replaced only when this insert breaks a uniqueness constraint in
            // the table's schema; otherwise a new row is added.
            db.insertWithOnConflict("watch_devices", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            
            Log.d(TAG, "Updated device: ${device.deviceId}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error updating device", e)
        }
    }
    
    /**
     * Get all watch devices
     */
    fun getAllDevices(): List<WatchDevice> {
        if (dbHelper == null) return emptyList()
        
        try {
            val db = dbHelper!!.readableDatabase
            
            // Returns every device, most recently seen first, with no limit.
            val cursor = db.query(
                "watch_devices",
                null,
                null,
                null,
                null,
                null,
                "last_seen DESC"
            )
            
            val results = mutableListOf<WatchDevice>()
            
            while (cursor.moveToNext()) {
                val device = WatchDevice(
                    deviceId = cursor.getString(cursor.getColumnIndexOrThrow("watch_device_id")),
                    deviceName = cursor.getStringOrNull("device_name"),
                    lastSeen = cursor.getLong(cursor.getColumnIndexOrThrow("last_seen")),
                    connectionStatus = cursor.getString(cursor.getColumnIndexOrThrow("connection_status"))
                )
                results.add(device)
            }
            
            cursor.close()
            return results
            
        } catch (e: Exception) {
            Log.e(TAG, "Error retrieving devices", e)
            return emptyList()
        }
    }
    
    // Helper functions
    
    private fun getFreeSpaceBytes(): Long {
        try {
            // context!! throws when init has not run; the catch turns that into 0 bytes, which
            // makes saveSensorData refuse to write.
            val path = context!!.filesDir
            val stat = StatFs(path.path)
            // Measures the filesystem holding filesDir, as space available to the app.
            return stat.availableBytes
        } catch (e: Exception) {
            Log.e(TAG, "Error getting free space", e)
            return 0
        }
    }
    
    /**
     * Truncating division, the same as in getStorageStats.
     */
    private fun getFreeSpaceMB(): Long {
        return getFreeSpaceBytes() / (1024 * 1024)
    }
    
    /**
     * getColumnIndex returns -1 for an unknown column, so both a missing column and an SQL NULL
     * map to null instead of throwing.
     */
    private fun Cursor.getFloatOrNull(columnName: String): Float? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getFloat(index) else null
    }
    
    /**
     * Same rule as getFloatOrNull: a missing column or SQL NULL gives null.
     */
    private fun Cursor.getStringOrNull(columnName: String): String? {
        val index = getColumnIndex(columnName)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }
}
