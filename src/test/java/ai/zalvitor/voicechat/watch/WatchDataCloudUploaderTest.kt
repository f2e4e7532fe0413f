package ai.zalvitor.voicechat.watch

import ai.zalvitor.voicechat.TenantManager
import ai.zalvitor.voicechat.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class WatchDataCloudUploaderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("voicechat.upload.url", server.url("/api/watch/sensor-data").toString())
        TenantManager.currentTenantId = "tenant-a"
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        WatchDataStorage.init(app)
    }

    @After
    fun tearDown() {
        WatchDataManager.shutdown()
        server.shutdown()
    }

    private fun unsyncedAfterAnAttempt(): List<WatchSensorData> {
        waitFor { WatchDataStorage.getUnsyncedData().all { it.syncAttempts > 0 } }
        return WatchDataStorage.getUnsyncedData()
    }

    @Test
    fun periodicUploadSendsReadingsAndMarksThemSynced() {
        repeat(2) { server.enqueue(MockResponse().setResponseCode(201)) }
        WatchDataStorage.saveSensorData(reading(1, deviceId = "00:11:22:33:AA:BB"))
        WatchDataStorage.saveSensorData(reading(2).copy(latitude = 0.0, locationSource = "none"))

        WatchDataManager.init(app)
        waitFor { WatchDataStorage.getStorageStats().syncedRecords == 2 }
        assertEquals(0, WatchDataStorage.getStorageStats().unsyncedRecords)

        val first = server.takeRequest()
        assertEquals("tenant-a", first.getHeader("X-Tenant-ID"))
        assertTrue(first.getHeader("Authorization")!!.startsWith("Bearer "))
        val body = JSONObject(first.body.readUtf8())
        assertEquals("00:11:22:33:AA:BB", body.getString("watch_device_id"))
        assertEquals(1_700_000_000L, body.getLong("timestamp"))
        assertEquals("edgewatch", body.getString("device_type"))
        assertEquals(9.8, body.getJSONArray("values").getDouble(2), 0.001)
        assertEquals("gps", body.getString("location_source"))
        val second = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("edgeone", second.getString("device_type"))
        assertFalse(second.has("latitude") || second.has("location_source"))
    }

    @Test
    fun clientErrorIsNotRetriedAndCountsAnAttempt() {
        server.enqueue(MockResponse().setResponseCode(400))
        WatchDataStorage.saveSensorData(reading(1))

        WatchDataCloudUploader.forceUpload()

        val reading = unsyncedAfterAnAttempt().single()
        assertEquals(1, reading.syncAttempts)
        assertEquals("Upload failed after retries", reading.lastSyncError)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun serverErrorIsRetried() {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setResponseCode(201))
        WatchDataStorage.saveSensorData(reading(1))

        WatchDataCloudUploader.forceUpload()

        waitFor { WatchDataStorage.getStorageStats().syncedRecords == 1 }
        assertEquals(1, WatchDataStorage.getStorageStats().syncedRecords)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun withoutTenantEveryReadingFails() {
        TenantManager.currentTenantId = null
        WatchDataStorage.saveSensorData(reading(1))
        WatchDataStorage.saveSensorData(reading(2))

        WatchDataCloudUploader.forceUpload()

        assertEquals(listOf(1, 1), unsyncedAfterAnAttempt().map { it.syncAttempts })
        assertEquals(0, server.requestCount)
    }
}
