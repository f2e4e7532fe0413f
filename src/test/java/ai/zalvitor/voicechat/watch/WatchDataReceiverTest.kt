package ai.zalvitor.voicechat.watch

import ai.zalvitor.voicechat.waitFor
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.content.ComponentName
import android.database.DatabaseUtils
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class WatchDataReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val watchAddress = "00:11:22:33:AA:BB"

    @Before
    fun setUp() {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        WatchDataManager.init(app)
    }

    @After
    fun tearDown() = WatchDataManager.shutdown()

    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001)?.extras?.getString(Notification.EXTRA_TEXT)

    /** Starts the service through WatchDataManager, as Android would create and bind it. */
    private fun startReceiver(): WatchDataReceiver {
        val service = Robolectric.buildService(WatchDataReceiver::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WatchDataReceiver::class.java), service.onBind(null))
        WatchDataManager.startReceiver()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        return service
    }

    @Test
    fun storesWhatAConnectedWatchSendsUntilItDisconnects() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val service = startReceiver()
        val serverSocketField = WatchDataReceiver::class.java.getDeclaredField("serverSocket").apply { isAccessible = true }
        waitFor { serverSocketField.get(service) != null }

        val serverSocket = serverSocketField.get(service) as BluetoothServerSocket
        val socket = shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice(watchAddress))
        // The device is stored only after the socket is held, so this waits for both.
        waitFor { WatchDataManager.getAllDevices().isNotEmpty() }
        assertTrue(WatchDataManager.getStatus().isConnected)
        assertEquals(watchAddress, WatchDataManager.getStatus().connectedDeviceId)
        assertEquals("connected", WatchDataManager.getAllDevices().single().connectionStatus)

        val feeder = shadowOf(socket).inputStreamFeeder
        feeder.write(
            """
            {"type":"sensor_data","sensor":"heart_rate","sensor_type":21,"values":[72],"timestamp":1000,"location":{"latitude":52.5,"longitude":13.4,"accuracy":5,"source":"gps"}}
            {"type":"batch","records":[{"sensor":"skin_temp","values":[33.5]},{"sensor_name":"Pressure","values":[1013.2],"latitude":1.5,"longitude":2.5}]}
            {"type":"sensor_data","values":[1,
            {"sensor_data":[{"sensor":"accelerometer","values":[0.1,0.2,9.8],"accuracy":3}]}
            {"sos_event":{"timestamp":5000,"button_state":"pressed","latitude":52.5}}

            """.trimIndent().toByteArray()
        )
        feeder.flush()
        waitFor { WatchDataStorage.getStorageStats().totalRecords == 4 }

        val readings = WatchDataStorage.getUnsyncedData()
        assertEquals(listOf("Heart Rate", "Skin Temp", "Pressure", "Accelerometer"), readings.map { it.sensorName })
        assertTrue(readings.all { it.watchDeviceId == watchAddress })
        with(readings[0]) {
            assertEquals(21, sensorType)
            assertEquals(1000L, timestamp)
            assertEquals(52.5, latitude, 0.0)
            assertEquals("gps", locationSource)
        }
        assertEquals(2.5, readings[2].longitude, 0.0)
        assertEquals(listOf(0.1f, 0.2f, 9.8f), readings[3].values.toList())
        val db = WatchDatabaseHelper(app).readableDatabase
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "watch_sos_events", "watch_device_id = ? AND timestamp = 5000", arrayOf(watchAddress)))

        feeder.close()
        waitFor { WatchDataManager.getAllDevices().single().connectionStatus == "disconnected" }
        assertFalse(WatchDataManager.getStatus().isConnected)
        waitFor { notificationText() == "Waiting for watch connection..." }
        assertEquals("Waiting for watch connection...", notificationText())
        assertEquals("Socket closed", assertThrows(IOException::class.java) { serverSocket.accept(1) }.message)
        WatchDataManager.stopReceiver()
        assertFalse(WatchDataManager.getStatus().isServiceRunning)
    }

    @Test
    fun bluetoothOffOrNotPermittedIsShownAndNothingIsStored() {
        startReceiver()
        assertEquals("Bluetooth disabled", notificationText())

        shadowOf(adapter).setEnabled(true)
        startReceiver()
        assertEquals("Bluetooth permissions required", notificationText())
        assertTrue(WatchDataManager.getAllDevices().isEmpty())
    }
}
