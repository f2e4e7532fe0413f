/*
 * Exercises WatchDataStorage under Robolectric. Each test sets the free disk space reported for
 * filesDir through ShadowStatFs, stores readings with saveSensorData, and checks the result
 * through getUnsyncedData, getStorageStats or a direct count on the watch_sensor_data table. setUp
 * calls init before every test so the storage works against this application.
 */
package ai.zalvitor.voicechat.watch

import android.database.DatabaseUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class WatchDataStorageTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = WatchDataStorage.init(app)

    @Test
    fun readingsAreRefusedUnderTenMegabytesFree() {
        // 2559 blocks of 4096 bytes are just under 10 MB; 2560 are exactly 10 MB.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 2559, 2559)
        // A refused reading comes back as -1 rather than a row id.
        assertEquals(-1L, WatchDataStorage.saveSensorData(reading(1)))

        ShadowStatFs.registerStats(app.filesDir, 100_000, 2560, 2560)
        // At exactly 10 MB the reading is kept, and as the first row it gets id 1.
        assertEquals(1L, WatchDataStorage.saveSensorData(reading(1)))
    }

    @Test
    fun unsyncedDataComesOldestFirstUpToTheLimit() {
        // 50,000 free blocks is far above the 10 MB floor, so no save here is refused.
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        // The readings are saved out of order, so the result proves sorting by receivedAt and not
        // by insertion.
        listOf(300L, 100L, 200L).forEach { WatchDataStorage.saveSensorData(reading(it)) }

        val oldest = WatchDataStorage.getUnsyncedData(limit = 2)

        assertEquals(listOf(100L, 200L), oldest.map { it.receivedAt })
        assertEquals(listOf(0.5f, 1.5f, 9.8f), oldest[0].values.toList())
    }

    @Test
    fun cleanupKeepsTheNewestHundredSyncedReadings() {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        // Readings received at 1 to 130 are all marked synced, and the one received at 0 stays
        // unsynced.
        val ids = (1L..130L).map { WatchDataStorage.saveSensorData(reading(it)) }
        WatchDataStorage.saveSensorData(reading(0))
        WatchDataStorage.markAsSynced(ids)

        WatchDataStorage.cleanupSyncedData()

        val stats = WatchDataStorage.getStorageStats()
        assertEquals(100, stats.syncedRecords)
        assertEquals(1, stats.unsyncedRecords)
        val db = WatchDatabaseHelper(app).readableDatabase
        // Keeping the newest 100 synced means received_at 31 to 130 survive, so none at 30 or
        // below may remain.
        assertEquals(0L, DatabaseUtils.queryNumEntries(db, "watch_sensor_data", "synced_to_cloud = 1 AND received_at <= 30"))
    }

    @Test
    fun cleanupAlsoCopesWithMoreSyncedReadingsThanOneStatementCanBind() {
        // Robolectric's SQLite binds at most 32766 variables a statement.
        WatchDatabaseHelper(app).writableDatabase.execSQL(
            "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 33000) " +
                "INSERT INTO watch_sensor_data (watch_device_id, timestamp, sensor_type, sensor_name, received_at, synced_to_cloud) " +
                "SELECT 'phone-1', i, 1, 'Accelerometer', i, 1 FROM n"
        )

        WatchDataStorage.cleanupSyncedData()

        assertEquals(100, WatchDataStorage.getStorageStats().syncedRecords)
    }
}
