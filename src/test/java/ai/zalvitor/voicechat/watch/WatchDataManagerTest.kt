package ai.zalvitor.voicechat.watch

import ai.zalvitor.voicechat.TenantManager
import ai.zalvitor.voicechat.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class WatchDataManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = WatchDataManager.shutdown()

    @Test
    fun statusStatsDevicesAndResetBeforeAndAfterARestart() {
        // No tenant: the uploader leaves every reading unsynced.
        TenantManager.currentTenantId = null
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        assertEquals("Not initialized", WatchDataManager.getStatus().lastError)

        WatchDataManager.init(app)
        repeat(2) { WatchDataStorage.saveSensorData(reading(it.toLong())) }
        WatchDataStorage.updateDevice(WatchDevice("watch-1", "Watch", 1L, "disconnected"))

        val status = WatchDataManager.getStatus()
        assertNull(status.lastError)
        assertFalse(status.isServiceRunning)
        assertEquals(2, status.pendingRecords)
        assertEquals(50_000L * 4096, WatchDataManager.getStorageStats().freeSpaceBytes)
        assertEquals(listOf("watch-1"), WatchDataManager.getAllDevices().map { it.deviceId })

        WatchDataManager.shutdown()
        assertEquals("Not initialized", WatchDataManager.getStatus().lastError)
        WatchDataManager.init(app)
        WatchDataManager.resetAllData()
        waitFor { WatchDataManager.getStorageStats().totalRecords == 0 }
        assertEquals(0, WatchDataManager.getStorageStats().totalRecords)
        assertEquals(emptyList<WatchDevice>(), WatchDataManager.getAllDevices())
    }
}

/** A phone-side reading as the collectors store it. */
fun reading(receivedAt: Long, deviceId: String = "phone-1") = WatchSensorData(
    watchDeviceId = deviceId,
    timestamp = 1_700_000_000_000L + receivedAt,
    sensorType = 1,
    sensorName = "Accelerometer",
    values = floatArrayOf(0.5f, 1.5f, 9.8f),
    accuracy = 3,
    latitude = 52.52,
    longitude = 13.40,
    locationAccuracy = 4f,
    locationSource = "gps",
    receivedAt = receivedAt
)
