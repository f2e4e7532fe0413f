package ai.zalvitor.voicechat.phone

import ai.zalvitor.voicechat.waitFor
import ai.zalvitor.voicechat.watch.WatchDataStorage
import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import java.io.OutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class PhoneSensorCollectorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before
    fun setUp() {
        ShadowStatFs.registerStats(app.filesDir, 100_000, 50_000, 50_000)
        WatchDataStorage.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = PhoneSensorCollector.stop()

    /** Starts collecting with one sensor of each given type and returns those sensors. */
    private fun start(vararg types: Int): List<Sensor> {
        val sensors = types.map { ShadowSensor.newInstance(it).also(sensorManager::addSensor) }
        PhoneSensorCollector.init(app)
        PhoneSensorCollector.start()
        return sensors
    }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setAccuracy(3).build())

    @Test
    fun storesReadingsWithTheCurrentLocationUntilStopped() {
        val (accelerometer) = start(Sensor.TYPE_ACCELEROMETER)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52
            longitude = 13.40
            accuracy = 4f
        })
        waitFor { PhoneSensorCollector.hasEverReceivedValidGps() }
        assertTrue(PhoneSensorCollector.getStatus().second)
        assertTrue(PhoneSensorCollector.getFirstValidGpsTimeMs() > 0)

        send(accelerometer, 0.1f, 0.2f, 9.8f)
        waitFor { WatchDataStorage.getStorageStats().totalRecords == 1 }
        runBlocking { PhoneSensorCollector.sendGpsSensorReading() }

        val (reading, gps) = WatchDataStorage.getUnsyncedData()
        assertEquals("Accelerometer", reading.sensorName)
        assertEquals(listOf(0.1f, 0.2f, 9.8f), reading.values.toList())
        assertEquals(52.52, reading.latitude, 0.0)
        assertEquals("gps", reading.locationSource)
        assertTrue(PhoneSensorCollector.getStatus().first)
        assertEquals(-1, gps.sensorType)
        assertEquals(listOf(52.52f, 13.40f), gps.values.toList())

        PhoneSensorCollector.stop()
        assertFalse(PhoneSensorCollector.getStatus().first)
        assertFalse(PhoneSensorCollector.hasEverReceivedValidGps())
    }

    @Test
    fun eachSensorTypeIsThrottledToOneReadingInFiveSeconds() {
        val (gyroscope, light) = start(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT)

        send(gyroscope, 1f, 2f, 3f)
        send(gyroscope, 4f, 5f, 6f)
        send(light, 120f)
        waitFor { WatchDataStorage.getStorageStats().totalRecords >= 2 }

        val readings = WatchDataStorage.getUnsyncedData()
        assertEquals(setOf("Gyroscope", "Light"), readings.map { it.sensorName }.toSet())
        assertEquals(2, readings.size)
        assertEquals(0.0, readings[0].latitude, 0.0)
        assertEquals("none", readings[0].locationSource)
    }

    @Test
    fun aRestartLeavesNoCancelledGpsLoopSpinning() {
        start()
        Thread.sleep(100)
        // A loop that an earlier test stopped may have logged its cancellation by now.
        ShadowLog.clear()
        // The cancelled loop logs before it tests its flag: holding the log stream's lock keeps it
        // there until the restart has set the flag again.
        val logStream = PrintStream(OutputStream.nullOutputStream())
        ShadowLog.stream = logStream
        synchronized(logStream) {
            PhoneSensorCollector.stop()
            PhoneSensorCollector.start()
        }
        Thread.sleep(300)
        ShadowLog.stream = null

        val loopErrors = ShadowLog.getLogsForTag("PhoneSensorCollector").count { it.msg == "Error in GPS sensor collection loop" }
        assertTrue("$loopErrors loop errors", loopErrors <= 1)
    }
}
