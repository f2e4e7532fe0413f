/*
 * Collects readings from the phone's motion, environment and step sensors and from its location
 * providers, and stores each one as a WatchSensorData record through WatchDataStorage. init must
 * run before start; start registers sensor listeners, requests location updates and launches a
 * coroutine that stores the latest fix as a GPS reading every 30 seconds, and stop undoes all
 * three. Sensor callbacks are throttled to one sample per sensor type every 5 seconds, then handed
 * to an IO-dispatcher scope for storage. Each record is tagged with the latest location from a
 * shared atomic reference, which location callbacks and a cached-fix seed keep current, and
 * getStatus reads the freshness timestamps they set.
 */
package ai.zalvitor.voicechat.phone

import ai.zalvitor.voicechat.watch.WatchDataStorage
import ai.zalvitor.voicechat.watch.WatchSensorData

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Phone Sensor Collector - Collects sensor data from phones
 * 
 * Sensors collected when available:
 * - Accelerometer, Gyroscope, Magnetometer
 * - GPS/Location
 * - Barometer, Temperature, Humidity
 * - Light, Proximity
 * - Step Counter, Step Detector
 * - Gravity, Linear Acceleration, Rotation Vector
 */
object PhoneSensorCollector {
    
    private const val TAG = "PhoneSensorCollector"

    private const val DEVICE_TYPE = "edgeone" // Device type constant for phone
    
    /**
     * Holds the application context from init, so it is never an activity. Like the two managers
     * below it is lateinit, so touching it before init throws.
     */
    private lateinit var context: Context
    private lateinit var sensorManager: SensorManager
    private lateinit var locationManager: LocationManager
    
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children. stop cancels only the GPS job, so storage launches already queued still run, then
     * return early because isCollecting is false.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    /**
     * Gates start and stop. It is read again inside the coroutines, so work queued before stop
     * ends without storing anything.
     */
    private var isCollecting = false
    
    /**
     * Initialize with Android context
     */
    fun init(context: Context) {
        // Refuses to run while collecting, so the managers are never swapped out from under live
        // listeners. Calling init again while stopped replaces them.
        if (isCollecting) {
            Log.w(TAG, "PhoneSensorCollector already initialized")
            return
        }
        
        this.context = context.applicationContext
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        
        Log.d(TAG, "PhoneSensorCollector initialized")
    }
    
    /**
     * Start collecting all available sensor data
     */
    fun start() {
        if (isCollecting) {
            Log.w(TAG, "PhoneSensorCollector already collecting")
            return
        }
        
        // Only sensorManager is checked, because init assigns context, sensorManager and
        // locationManager together.
        if (!::sensorManager.isInitialized) {
            Log.e(TAG, "PhoneSensorCollector not initialized. Call init() first.")
            return
        }
        
        // Must be set before the GPS loop is launched, because that loop's while condition reads
        // isCollecting and would exit at once if it were still false.
        isCollecting = true
        
        // Register all available sensors
        registerAllSensors()
        
        // Start location updates (periodic location requests)
        startLocationUpdates()
        
        // Periodically store the current location as a GPS sensor reading
        startGpsSensorCollection()
        
        Log.d(TAG, "Started phone sensor collection")
    }
    
    /**
     * Stop collecting sensor data
     */
    fun stop() {
        if (!isCollecting) {
            return
        }
        
        isCollecting = false
        sensorManager.unregisterListener(sensorListener)
        // removeUpdates with the listener drops every request made with it, including the extra
        // GPS request made next to the chosen provider.
        locationManager.removeUpdates(locationListener)
        gpsSensorJob?.cancel()
        gpsSensorJob = null
        // Reset GPS state
        hasEverReceivedValidGps.set(false)
        firstValidGpsTimeMs = 0L
        Log.d(TAG, "Stopped phone sensor collection")
    }
    
    private var lastGpsSensorTime: Long = 0L
    
    private var gpsSensorJob: Job? = null
    
    // Time of the first valid GPS fix
    private var firstValidGpsTimeMs: Long = 0L

    /**
     * Updated only for samples that pass the 5 s throttle, and getStatus compares it with
     * SENSOR_STALE_MS.
     */
    private val lastSensorEventTime = AtomicLong(0)
    /**
     * Set only by the location listener, never by the cache seed. It starts at 0, so a cached fix
     * alone never makes getStatus report GPS as connected.
     */
    private val lastValidGpsTime = AtomicLong(0)

    private const val SENSOR_STALE_MS = 60000L // 60 seconds
    private const val GPS_STALE_MS = 90000L // 90 seconds

    /**
     * Maps a sensor type to the time of its last accepted sample. It is never cleared, so a quick
     * restart can drop the first event of a type.
     */
    private val lastSampleTime = mutableMapOf<Int, Long>()
    /**
     * For example, an accelerometer delivering every 200 ms is accepted at t=0, its events at 200
     * to 4800 ms are dropped, and the next is accepted at 5000 ms.
     */
    private const val SENSOR_SAMPLE_INTERVAL_MS = 5000L // 5 seconds throttle per type

    /**
     * Passed as the minimum time and minimum distance to both requestLocationUpdates calls below.
     */
    private const val LOCATION_UPDATE_INTERVAL_MS = 10_000L
    private const val MIN_LOCATION_UPDATE_DISTANCE_M = 10f

    
    /**
     * getDefaultSensor returns null for types the phone lacks, and those are skipped silently.
     * Every sensor shares one listener, so the single unregisterListener call in stop removes them
     * all.
     */
    private fun registerAllSensors() {
        val defaultSensors = listOf(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_PRESSURE,
            Sensor.TYPE_LIGHT,
            Sensor.TYPE_PROXIMITY,
            Sensor.TYPE_AMBIENT_TEMPERATURE,
            Sensor.TYPE_RELATIVE_HUMIDITY,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_STEP_COUNTER,
            Sensor.TYPE_STEP_DETECTOR
        )
        
        defaultSensors.forEach { sensorType ->
            sensorManager.getDefaultSensor(sensorType)?.let { sensor ->
                val registered = sensorManager.registerListener(
                    sensorListener,
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
                if (registered) {
                    Log.d(TAG, "Registered sensor: ${sensor.name}")
                } else {
                    Log.w(TAG, "Failed to register sensor: ${sensor.name}")
                }
            }
        }
        
        Log.d(TAG, "Registered all available phone sensors")
    }
    
    /**
     * Seed the current location from cached fixes, then request updates from the best
     * usable provider, plus GPS alongside it when fine location is granted.
     */
    private fun startLocationUpdates() {
        // Any unexpected exception is logged and swallowed, so start still goes on to launch the
        // GPS loop.
        try {
            val hasFineLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val hasCoarseLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasFineLocation && !hasCoarseLocation) {
                Log.w(TAG, "Location permissions not granted, skipping location updates")
                return
            }

            // GPS and Network providers that are currently enabled
            val enabledProviders = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER
            ).filter { locationManager.isProviderEnabled(it) }

            // Seed the current location from the first provider with a valid cached fix
            for (provider in enabledProviders) {
                // Without fine permission the GPS cache is not read. Providers are tried in order,
                // GPS then network, and the first non-zero fix wins; break is reached only after a
                // fix is stored. For example, if GPS is enabled but has no cached fix, the loop
                // continues and a network fix is used.
                if (!hasFineLocation && provider == LocationManager.GPS_PROVIDER) continue
                try {
                    Log.d(TAG, "Requesting last known location from provider: $provider")
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location == null || location.latitude == 0.0 || location.longitude == 0.0) continue
                    currentLocation.set(location)
                    // compareAndSet sets the first-fix time only once, even if the location
                    // listener sees a fix at the same moment.
                    if (hasEverReceivedValidGps.compareAndSet(false, true)) {
                        firstValidGpsTimeMs = System.currentTimeMillis()
                        Log.i(TAG, "Initial location from cache: lat=${location.latitude}, " +
                            "lon=${location.longitude}, provider=$provider")
                    }
                } catch (e: SecurityException) {
                    Log.w(TAG, "getLastKnownLocation($provider) denied", e)
                    continue
                }
                break
            }

            // Enabled providers this app may use (GPS only with fine permission)
            val usableProviders = locationManager.getProviders(true)
                .filter { hasFineLocation || it != LocationManager.GPS_PROVIDER }

            val criteria = Criteria().apply {
                accuracy = if (hasFineLocation) Criteria.ACCURACY_FINE else Criteria.ACCURACY_COARSE
                isAltitudeRequired = false
                isBearingRequired = false
                isCostAllowed = true
                powerRequirement = if (hasFineLocation) Criteria.POWER_MEDIUM else Criteria.POWER_LOW
            }
            // The provider the system picks is used only if it also appears in usableProviders.
            val bestProvider = locationManager.getBestProvider(criteria, true)

            // Preference order is best provider, then network, then passive, then any usable
            // provider. For example, with coarse permission only and "gps" as the best provider,
            // "gps" is not usable, so network is chosen.
            var provider: String? = when {
                bestProvider != null && bestProvider in usableProviders -> bestProvider
                LocationManager.NETWORK_PROVIDER in usableProviders -> LocationManager.NETWORK_PROVIDER
                LocationManager.PASSIVE_PROVIDER in usableProviders -> LocationManager.PASSIVE_PROVIDER
                usableProviders.isNotEmpty() -> usableProviders.first()
                else -> null
            }

            // This fallback runs only when no usable provider was found, even though GPS or
            // network reported enabled.
            if (provider == null && enabledProviders.isNotEmpty()) {
                val fallback = when {
                    hasFineLocation && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                        LocationManager.GPS_PROVIDER
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                        LocationManager.NETWORK_PROVIDER
                    else -> null
                }
                if (fallback != null) {
                    Log.d(TAG, "Using fallback provider: $fallback (getBestProvider returned null)")
                }
                provider = fallback
            }

            if (provider != null) {
                try {
                    // Callbacks arrive on the main looper. currentLocation is atomic, so readers
                    // on IO threads see the newest fix.
                    locationManager.requestLocationUpdates(
                        provider,
                        LOCATION_UPDATE_INTERVAL_MS,
                        MIN_LOCATION_UPDATE_DISTANCE_M,
                        locationListener,
                        Looper.getMainLooper()
                    )
                    Log.i(TAG, "Requesting location updates from provider: $provider (system will show 'last accessed')")
                } catch (e: SecurityException) {
                    Log.e(TAG, "requestLocationUpdates($provider) denied", e)
                }

                // Also listen on GPS so a satellite fix is picked up once available
                if (hasFineLocation && provider != LocationManager.GPS_PROVIDER
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ) {
                    try {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            LOCATION_UPDATE_INTERVAL_MS,
                            MIN_LOCATION_UPDATE_DISTANCE_M,
                            locationListener,
                            Looper.getMainLooper()
                        )
                        Log.d(TAG, "Also requesting GPS provider for when satellite fix is available")
                    } catch (e: SecurityException) {
                        Log.w(TAG, "Could not add GPS provider updates", e)
                    }
                }
                // Returning here skips the "no provider" warning, which is logged only when
                // nothing was requested.
                return
            }

            Log.w(TAG, "No location provider available (fine=$hasFineLocation, " +
                "coarse=$hasCoarseLocation, enabled=$enabledProviders)")

        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates", e)
        }
    }

    // How often the current location is stored as a GPS sensor reading
    private const val GPS_SENSOR_INTERVAL_MS = 30_000L  // 30 seconds
    
    private fun startGpsSensorCollection() {
        // Cancels any earlier loop first, so a restart never runs two loops.
        gpsSensorJob?.cancel()
        gpsSensorJob = scope.launch {
            // isActive ends a cancelled loop even when a restart has set isCollecting again.
            while (isActive && isCollecting) {
                try {
                    // The delay comes first, so the first GPS reading is stored about 30 s after
                    // start. Cancelling during the delay ends the loop at the next isActive check.
                    delay(GPS_SENSOR_INTERVAL_MS)
                    if (isCollecting) {
                        sendGpsSensorReading()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error in GPS sensor collection loop", e)
                }
            }
        }
        Log.d(TAG, "Started periodic GPS sensor readings")
    }

    // Track if we've ever received a valid (non-zero) GPS coordinate
    private val hasEverReceivedValidGps = AtomicBoolean(false)

    /**
     * Stores the latest fix as a reading with sensorType -1 and values of latitude and longitude
     * as floats. Accuracy is truncated to an int, for example 12.7 m becomes 12, and 0 or less
     * becomes 0.
     */
    internal suspend fun sendGpsSensorReading() {
        if (!isCollecting) {
            return
        }
        
        val location = currentLocation.get()
        // Skip storing if we have no location or either coordinate is zero
        if (location == null || location.latitude == 0.0 || location.longitude == 0.0) {
            Log.v(TAG, "No GPS location available for sensor reading (hasEverReceivedValidGps=${hasEverReceivedValidGps.get()})")
            return
        }

        val sensorData = WatchSensorData(
            watchDeviceId = getDeviceId(),
            timestamp = System.currentTimeMillis(),
            sensorType = -1, // Special marker for GPS
            sensorName = "gps",
            values = floatArrayOf(location.latitude.toFloat(), location.longitude.toFloat()),
            accuracy = if (location.accuracy > 0) location.accuracy.toInt() else 0,
            latitude = location.latitude,
            longitude = location.longitude,
            locationAccuracy = location.accuracy,
            locationSource = when {
                // Any provider name that contains neither "gps" nor "network" is labelled "fused"
                // here, whereas processSensorEvent labels the same case "passive".
                location.provider?.contains("gps", ignoreCase = true) == true -> "gps"
                location.provider?.contains("network", ignoreCase = true) == true -> "network"
                else -> "fused"
            }
        )
        
        // Use WatchDataStorage to store (it handles both watch and phone)
        val sensorId = WatchDataStorage.saveSensorData(sensorData)
        // A result of -1 is treated as "not stored". No retry is made; the next reading comes 30 s
        // later.
        if (sensorId != -1L) {
            Log.d(TAG, "Stored GPS sensor reading: lat=${location.latitude}, lon=${location.longitude} (ID: $sensorId)")
        } else {
            Log.w(TAG, "Failed to store GPS sensor reading (storage full or error)")
        }
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val now = System.currentTimeMillis()
            val lastTime = lastSampleTime[event.sensor.type] ?: 0L
            // The first event of each type always passes, because its stored time defaults to 0.
            if (now - lastTime < SENSOR_SAMPLE_INTERVAL_MS) return
            lastSampleTime[event.sensor.type] = now

            lastSensorEventTime.set(now)
            // Storage runs on the IO scope so the sensor callback returns quickly; a failure is
            // logged and does not reach the listener. The event object is reused by the system,
            // so its values and accuracy are copied before the launch.
            val values = event.values.copyOf()
            val accuracy = event.accuracy
            scope.launch {
                try {
                    // The event is passed along only for its sensor type; the copied values and
                    // accuracy are what get stored.
                    processSensorEvent(event, values, accuracy)
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing sensor event", e)
                }
            }
        }
        
        // Accuracy changes are not tracked here; each stored sample carries the accuracy copied
        // from its own event.
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }
    
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Track if we've ever received valid GPS coordinates
            val hasValidCoords = location.latitude != 0.0 && location.longitude != 0.0
            
            // Every fix is stored, even one with zero coordinates. Readers then see (0,0), which
            // sendGpsSensorReading skips but processSensorEvent records.
            currentLocation.set(location)
            if (hasValidCoords) {
                lastValidGpsTime.set(System.currentTimeMillis())
            }
            
            if (hasValidCoords && hasEverReceivedValidGps.compareAndSet(false, true)) {
                firstValidGpsTimeMs = System.currentTimeMillis()
                Log.i(TAG, "First valid GPS received: lat=${location.latitude}, lon=${location.longitude}, " +
                    "provider=${location.provider}, accuracy=${location.accuracy}m")
            }
        }
        
        override fun onProviderEnabled(provider: String) {
            Log.d(TAG, "Location provider enabled: $provider")
        }
        
        override fun onProviderDisabled(provider: String) {
            Log.d(TAG, "Location provider disabled: $provider")
        }
    }
    
    /**
     * The single location shared by the listener, the cache seed, the GPS loop, sensor storage and
     * getStatus.
     */
    private val currentLocation = AtomicReference<Location?>(null)
    
    internal suspend fun processSensorEvent(event: SensorEvent, values: FloatArray, accuracy: Int) {
        // Checked again because this coroutine may start after stop has run.
        if (!isCollecting) {
            return
        }
        
        val sensorName = getSensorName(event.sensor.type)
        val timestamp = System.currentTimeMillis()
        
        // Get current location if available
        val location = currentLocation.get()
        // With no fix yet, a record gets coordinates of 0.0, accuracy 0 and source "none".
        val locationLatitude = location?.latitude ?: 0.0
        val locationLongitude = location?.longitude ?: 0.0
        val locationAccuracy = location?.accuracy ?: 0.0f
        
        // Determine location provider type
        val locationProviderType = when {
            location == null -> "none"
            location.provider?.contains("gps", ignoreCase = true) == true -> "gps"
            location.provider?.contains("network", ignoreCase = true) == true -> "network"
            else -> "passive"
        }
        
        // Create sensor data object
        val sensorData = WatchSensorData(
            watchDeviceId = getDeviceId(),
            timestamp = timestamp,
            sensorType = event.sensor.type,
            sensorName = sensorName,
            values = values,
            accuracy = accuracy,
            latitude = locationLatitude,
            longitude = locationLongitude,
            locationAccuracy = locationAccuracy,
            locationSource = locationProviderType
        )
        
        // Use WatchDataStorage to store (it handles both watch and phone)
        val sensorId = WatchDataStorage.saveSensorData(sensorData)
        if (sensorId != -1L) {
            Log.v(TAG, "Stored sensor data: $sensorName (ID: $sensorId)")
        } else {
            Log.w(TAG, "Failed to store sensor data: $sensorName (storage full or error)")
        }
    }
    
    private fun getSensorName(sensorType: Int): String {
        // Covers all 13 registered types. Any other type is named with its number, for example
        // "Unknown Sensor (99)".
        return when (sensorType) {
            Sensor.TYPE_ACCELEROMETER -> "Accelerometer"
            Sensor.TYPE_GYROSCOPE -> "Gyroscope"
            Sensor.TYPE_MAGNETIC_FIELD -> "Magnetometer"
            Sensor.TYPE_PRESSURE -> "Pressure"
            Sensor.TYPE_LIGHT -> "Light"
            Sensor.TYPE_PROXIMITY -> "Proximity"
            Sensor.TYPE_STEP_COUNTER -> "Step Counter"
            Sensor.TYPE_STEP_DETECTOR -> "Step Detector"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "Humidity"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "Temperature"
            Sensor.TYPE_GRAVITY -> "Gravity"
            Sensor.TYPE_LINEAR_ACCELERATION -> "Linear Acceleration"
            Sensor.TYPE_ROTATION_VECTOR -> "Rotation Vector"
            else -> "Unknown Sensor ($sensorType)"
        }
    }
    
    private fun getDeviceId(): String {
        // Looked up again for every stored record. If the lookup throws, the fallback includes the
        // current time, so that ID changes from call to call.
        val baseDeviceId = try {
            // Try to get Android ID - this persists across app reinstalls
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "phone_${Build.MODEL}_${Build.SERIAL}"
        } catch (e: Exception) {
            Log.e(TAG, "Error getting device ID", e)
            "phone_unknown_${System.currentTimeMillis()}"
        }
        
        // Check if this is an emulator and prefix device ID with 'X' if so
        return if (isEmulator()) {
            "X$baseDeviceId"
        } else {
            // On an emulator the ID gains an "X" prefix; for example, "abc" becomes "Xabc".
            baseDeviceId
        }
    }
    
    /**
     * Detect if the app is running on an emulator
     */
    private fun isEmulator(): Boolean {
        // Because && binds tighter than ||, the BRAND check counts only when DEVICE also starts
        // with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emu64xa")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.contains("sdk_gphone")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.MANUFACTURER.contains("Google") && Build.MODEL.contains("sdk"))
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.PRODUCT == "google_sdk"
    }
    
    /**
     * Get provider connection status: (networkConnected, gpsConnected).
     * Returns false after SENSOR_STALE_MS (60s) with no new sensor reading.
     * Returns false after GPS_STALE_MS (90s) with no valid GPS coordinates.
     */
    fun getStatus(): Pair<Boolean, Boolean> {
        val now = System.currentTimeMillis()
        // Sensor freshness also requires isCollecting, but the GPS check below does not. For
        // example, a sample accepted 61 s ago gives false, and one accepted 59 s ago gives true.
        val networkConnected = isCollecting && (now - lastSensorEventTime.get()) < SENSOR_STALE_MS
        val location = currentLocation.get()
        // Needs a non-zero fix and a listener update within the last 90 s. A fix seeded only from
        // the cache leaves lastValidGpsTime at 0, so this stays false.
        val gpsConnected = location != null
                && location.latitude != 0.0 && location.longitude != 0.0
                && (now - lastValidGpsTime.get()) < GPS_STALE_MS
        return Pair(networkConnected, gpsConnected)
    }

    /**
     * Reflects only the isCollecting flag; after init alone it is false.
     */
    fun isRunning(): Boolean = isCollecting
    
    /**
     * Check if the sensor collector has ever received a valid GPS coordinate.
     */
    fun hasEverReceivedValidGps(): Boolean = hasEverReceivedValidGps.get()
    
    /**
     * Get the timestamp when we first received a valid GPS coordinate.
     * Returns 0 if no valid GPS has been received yet.
     */
    fun getFirstValidGpsTimeMs(): Long = firstValidGpsTimeMs
}
