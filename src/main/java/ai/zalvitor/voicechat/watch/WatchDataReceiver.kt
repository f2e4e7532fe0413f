/*
 * Runs a foreground service that accepts a Bluetooth RFCOMM connection from a watch, reads
 * newline-delimited JSON from it, and saves the decoded SOS events and sensor readings through
 * WatchDataStorage. onStartCommand starts one long-lived accept coroutine that loops: it opens a
 * server socket, blocks in accept, records the device as connected, launches a receive coroutine
 * and waits for it to finish, then marks the device disconnected and listens again. The socket,
 * device address and name fields are shared by those two coroutines and the public getters, and
 * the address is stamped onto every stored record. stopBluetoothServer, called from onDestroy,
 * clears the running flag and closes both sockets to break the blocking calls.
 */
package ai.zalvitor.voicechat.watch

import ai.zalvitor.voicechat.MainActivity
import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Bound clients get the live instance through LocalBinder, while a start command keeps the
 * listening loop alive until the service is destroyed.
 */
class WatchDataReceiver : Service() {
    
    companion object {
        private const val TAG = "WatchDataReceiver"
        private const val SERVICE_NAME = "PTTWatchDataReceiver"
        private const val CHANNEL_ID = "watch_data_receiver_channel"
        private const val CHANNEL_NAME = "Watch Data Receiver"
        private const val NOTIFICATION_ID = 1001
        /**
         * Service UUID published with SERVICE_NAME in the service record; a client reaches this
         * server only by connecting to this UUID.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Pause after a null server socket or any exception before the loop tries again, so a
         * lasting failure retries every 5 seconds instead of spinning.
         */
        private const val RECONNECT_DELAY_MS = 5000L
    }
    
    private val binder = LocalBinder()
    /**
     * The IO dispatcher is used because accept and readLine block a thread. SupervisorJob keeps a
     * failing receive coroutine from cancelling the accept loop, and scope.cancel in onDestroy
     * ends both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var serverSocket: BluetoothServerSocket? = null
    private var clientSocket: BluetoothSocket? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set only after every precondition in startBluetoothServer passes. While it is false, each
     * onStartCommand posts the foreground notification and retries the start, so a start made
     * before Bluetooth was on or permissions were granted can succeed later.
     */
    private var isRunning = false
    /**
     * Written by the accept coroutine when a client connects and cleared after it disconnects; the
     * parsers use it as watchDeviceId and fall back to "unknown" when it is null.
     */
    private var connectedDeviceAddress: String? = null
    private var connectedDeviceName: String? = null
    private var acceptJob: Job? = null
    private var receiveJob: Job? = null
    
    inner class LocalBinder : Binder() {
        fun getService(): WatchDataReceiver = this@WatchDataReceiver
    }
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate")
        // The channel is created here because startForeground in onStartCommand posts to
        // CHANNEL_ID, and onCreate always runs before the first onStartCommand.
        createNotificationChannel()
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service onStartCommand")
        
        if (!isRunning) {
            startForeground(NOTIFICATION_ID, createNotification("Starting..."))
            startBluetoothServer()
        }
        
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which does no harm since it is never read.
        return START_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    
    override fun onDestroy() {
        Log.d(TAG, "Service onDestroy")
        stopBluetoothServer()
        scope.cancel()
        super.onDestroy()
    }
    
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Receiving watch sensor data via Bluetooth"
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * Tapping the notification opens MainActivity, and every status update rebuilds the same
     * request-code-0 PendingIntent, which FLAG_UPDATE_CURRENT reuses.
     */
    private fun createNotification(status: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Watch Data Receiver")
            .setContentText(status)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
    
    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification's text in place, so the
     * status line always shows the latest state.
     */
    private fun updateNotification(status: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID, createNotification(status))
    }
    
    /**
     * Check if we have necessary Bluetooth permissions
     */
    private fun checkBluetoothPermissions(): Boolean {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN must both be granted; if either is missing, the
        // server does not start and the notification says permissions are required.
        val hasBluetoothConnect = ContextCompat.checkSelfPermission(
            this, 
            Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
        
        val hasBluetoothScan = ContextCompat.checkSelfPermission(
            this, 
            Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
        
        return hasBluetoothConnect && hasBluetoothScan
    }
    
    @SuppressLint("MissingPermission")
    private fun startBluetoothServer() {
        if (isRunning) {
            Log.d(TAG, "Bluetooth server already running")
            return
        }
        
        // Checks run in order: adapter present, adapter enabled, permissions granted. Each failure
        // returns with isRunning still false and only updates the notification.
        val adapter = bluetoothAdapter
        if (adapter == null) {
            Log.e(TAG, "Bluetooth adapter not available")
            updateNotification("Bluetooth not available")
            return
        }
        
        if (!adapter.isEnabled) {
            Log.e(TAG, "Bluetooth is not enabled")
            updateNotification("Bluetooth disabled")
            return
        }
        
        if (!checkBluetoothPermissions()) {
            Log.e(TAG, "Bluetooth permissions not granted")
            updateNotification("Bluetooth permissions required")
            return
        }
        
        // Set before launching, so a second call during startup returns early at the guard above.
        isRunning = true
        
        acceptJob = scope.launch {
            // stopBluetoothServer clears isRunning and cancels this job; either one ends the loop
            // once the current blocking call returns or throws.
            while (isActive && isRunning) {
                try {
                    Log.d(TAG, "Starting Bluetooth server socket...")
                    
                    // The last pass's server socket is closed before a new one replaces it
                    serverSocket?.close()
                    // Use an authenticated, encrypted server socket (paired devices only)
                    serverSocket = bluetoothAdapter?.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
                    
                    // On a null socket the loop waits RECONNECT_DELAY_MS and retries instead of
                    // giving up.
                    if (serverSocket == null) {
                        Log.e(TAG, "Failed to create server socket")
                        updateNotification("Failed to start server")
                        delay(RECONNECT_DELAY_MS)
                        continue
                    }
                    
                    updateNotification("Waiting for watch connection...")
                    Log.d(TAG, "Waiting for watch connection...")
                    
                    // Wait for a connection (blocking call)
                    clientSocket = serverSocket?.accept()
                    
                    // After a client connects, the device is stored as "connected" and the receive
                    // coroutine runs to completion. The socket is then closed and the same address
                    // is stored as "disconnected" before the loop opens a new server socket.
                    if (clientSocket != null) {
                        connectedDeviceAddress = clientSocket?.remoteDevice?.address
                        connectedDeviceName = clientSocket?.remoteDevice?.name
                        Log.d(TAG, "Watch connected: ${connectedDeviceName} (${connectedDeviceAddress})")
                        updateNotification("Connected: ${connectedDeviceName ?: "Watch"}")
                        
                        // Register device in storage
                        connectedDeviceAddress?.let { address ->
                            WatchDataStorage.updateDevice(
                                WatchDevice(
                                    deviceId = address,
                                    deviceName = connectedDeviceName,
                                    lastSeen = System.currentTimeMillis(),
                                    connectionStatus = "connected"
                                )
                            )
                        }
                        
                        // Start receiving data
                        receiveJob?.cancel()
                        // Launched as a separate child of scope and joined right away, so the
                        // accept loop stays suspended for the whole session and serves at most one
                        // watch at a time.
                        receiveJob = scope.launch {
                            receiveData()
                        }
                        
                        // Wait for connection to end
                        receiveJob?.join()
                        // Address and name are copied before the fields are cleared so the
                        // disconnected record can still be written with them.
                        val disconnectedAddress = connectedDeviceAddress
                        val disconnectedName = connectedDeviceName
                        
                        clientSocket?.close()
                        clientSocket = null
                        connectedDeviceAddress = null
                        connectedDeviceName = null
                        
                        Log.d(TAG, "Watch disconnected")
                        updateNotification("Disconnected, reconnecting...")
                        
                        // Update device status
                        disconnectedAddress?.let { address ->
                            WatchDataStorage.updateDevice(
                                WatchDevice(
                                    deviceId = address,
                                    deviceName = disconnectedName,
                                    lastSeen = System.currentTimeMillis(),
                                    connectionStatus = "disconnected"
                                )
                            )
                        }
                    }
                    
                } catch (e: Exception) {
                    // Any exception from socket creation, accept or storage lands here, including
                    // the one a blocked accept throws when stopBluetoothServer closes the sockets.
                    // Both sockets are closed and nulled so the next pass starts fresh.
                    Log.e(TAG, "Error in Bluetooth server", e)
                    updateNotification("Error: ${e.message}")
                    
                    // Clean up
                    try {
                        clientSocket?.close()
                    } catch (ignored: Exception) {}
                    clientSocket = null
                    
                    try {
                        serverSocket?.close()
                    } catch (ignored: Exception) {}
                    serverSocket = null
                    
                    // Wait before retry
                    delay(RECONNECT_DELAY_MS)
                }
            }
        }
    }
    
    /**
     * Reads the current client socket line by line until end of stream, a read error or
     * cancellation, treating each non-blank line as one JSON message. It returns normally in every
     * case, so the accept loop's join always completes.
     */
    private suspend fun receiveData() {
        // If the socket has already been cleared, for example by stopBluetoothServer, there is
        // nothing to read.
        val socket = clientSocket ?: return
        
        try {
            val inputStream = socket.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            
            Log.d(TAG, "Starting to receive data from watch")
            
            while (coroutineContext.isActive && socket.isConnected) {
                // readLine returns null when the watch closes the stream, which ends the session.
                val line = reader.readLine() ?: break
                
                if (line.isNotBlank()) {
                    Log.d(TAG, "Received data: $line")
                    
                    // A malformed line is logged and skipped, and the connection stays open for
                    // the next line.
                    try {
                        // Parse JSON data
                        parseAndStoreData(line)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing data: $line", e)
                    }
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error receiving data", e)
        } finally {
            Log.d(TAG, "Stopped receiving data")
        }
    }
    
    /**
     * Dispatches one JSON message by the first shape it matches, checked in this order: an
     * sos_event object, type "batch" with records, type "sensor_data" as a single record, then a
     * sensor_data array. For example, {"type":"batch","records":[a,b]} calls
     * parseAndStoreSensorData twice. An object with sos_event is saved as SOS even if it also has
     * a type key.
     */
    @Throws(JSONException::class)
    private fun parseAndStoreData(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            
            // Check if this is SOS event
            if (json.has("sos_event")) {
                val sosObj = json.getJSONObject("sos_event")
                // Missing SOS fields get defaults: the current time, "pressed", and 0.0 for both
                // coordinates.
                val sosEvent = WatchSosEvent(
                    watchDeviceId = connectedDeviceAddress ?: "unknown",
                    timestamp = sosObj.optLong("timestamp", System.currentTimeMillis()),
                    buttonState = sosObj.optString("button_state", "pressed"),
                    latitude = sosObj.optDouble("latitude", 0.0),
                    longitude = sosObj.optDouble("longitude", 0.0)
                )
                
                WatchDataStorage.saveSosEvent(sosEvent)
                Log.d(TAG, "Saved SOS event")
                return
            }
            
            // Check if this is batch data (array of records)
            if (json.has("type") && json.optString("type") == "batch" && json.has("records")) {
                val records = json.getJSONArray("records")
                
                // If one record throws, the rethrow stops the rest of the batch, while records
                // already saved stay saved.
                for (i in 0 until records.length()) {
                    val recordObj = records.getJSONObject(i)
                    parseAndStoreSensorData(recordObj)
                }
                
                Log.d(TAG, "Processed batch: ${records.length()} records")
                return
            }
            
            // Single sensor data
            if (json.has("type") && json.optString("type") == "sensor_data") {
                parseAndStoreSensorData(json)
                return
            }
            
            // Array of sensor data
            if (json.has("sensor_data")) {
                val sensorDataArray = json.getJSONArray("sensor_data")
                
                for (i in 0 until sensorDataArray.length()) {
                    val sensorObj = sensorDataArray.getJSONObject(i)
                    parseAndStoreSensorData(sensorObj)
                }
                return
            }
            
            // A message matching no shape is logged with its top-level keys and dropped without
            // throwing.
            Log.w(TAG, "Unknown JSON format: ${json.keys().asSequence().toList()}")
            
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing JSON data", e)
            // Rethrown so that receiveData logs the failing line, and the whole line is skipped.
            throw e
        }
    }
    
    /**
     * Builds one WatchSensorData from a record and saves it. Missing fields get defaults: no
     * values gives an empty array, a missing timestamp uses the current time, and a missing
     * sensor_type or accuracy becomes 0.
     */
    @Throws(JSONException::class)
    private fun parseAndStoreSensorData(sensorObj: JSONObject) {
        try {
            // Parse values array
            val valuesList = mutableListOf<Float>()
            // Every element of values must be numeric, because getDouble throws otherwise and that
            // aborts this record.
            if (sensorObj.has("values")) {
                val valuesArray = sensorObj.getJSONArray("values")
                for (j in 0 until valuesArray.length()) {
                    valuesList.add(valuesArray.getDouble(j).toFloat())
                }
            }
            
            // Parse location
            var latitude = 0.0
            var longitude = 0.0
            var accuracy = 0f
            var source = "none"
            
            // A nested location object takes precedence; only when it is absent are the flat
            // latitude, longitude, location_accuracy and location_source keys read. The nested
            // accuracy key is separate from the record-level accuracy int read further down.
            if (sensorObj.has("location")) {
                val locationObj = sensorObj.getJSONObject("location")
                latitude = locationObj.optDouble("latitude", 0.0)
                longitude = locationObj.optDouble("longitude", 0.0)
                accuracy = locationObj.optDouble("accuracy", 0.0).toFloat()
                source = locationObj.optString("source", "none")
            } else {
                latitude = sensorObj.optDouble("latitude", 0.0)
                longitude = sensorObj.optDouble("longitude", 0.0)
                accuracy = sensorObj.optDouble("location_accuracy", 0.0).toFloat()
                source = sensorObj.optString("location_source", "none")
            }
            
            // Parse sensor name (convert sensor ID to readable name)
            var sensorName = "unknown"
            // sensor takes precedence over sensor_name. Known ids map to fixed labels; any other
            // id is split on underscores and each word's first letter is uppercased, so
            // "skin_temp" becomes "Skin Temp" and "ppg" becomes "Ppg".
            if (sensorObj.has("sensor")) {
                val sensorId = sensorObj.optString("sensor", "unknown")
                // Convert sensor ID to readable name
                sensorName = when (sensorId) {
                    "magnetometer" -> "Magnetometer"
                    "accelerometer" -> "Accelerometer"
                    "gyroscope" -> "Gyroscope"
                    "spo2" -> "SPO2"
                    "pressure" -> "Pressure"
                    "heart_rate" -> "Heart Rate"
                    "step_counter" -> "Step Counter"
                    else -> sensorId.split("_").joinToString(" ") { it.capitalize() }
                }
            } else if (sensorObj.has("sensor_name")) {
                sensorName = sensorObj.optString("sensor_name", "unknown")
            }
            
            // Parse sensor type
            var sensorType = 0
            if (sensorObj.has("sensor_type")) {
                sensorType = sensorObj.optInt("sensor_type", 0)
            }
            
            // watchDeviceId comes from the connection, not from the message, so each record
            // carries the address of the socket it arrived on, or "unknown".
            val sensorData = WatchSensorData(
                watchDeviceId = connectedDeviceAddress ?: "unknown",
                timestamp = sensorObj.optLong("timestamp", System.currentTimeMillis()),
                sensorType = sensorType,
                sensorName = sensorName,
                values = valuesList.toFloatArray(),
                accuracy = sensorObj.optInt("accuracy", 0),
                latitude = latitude,
                longitude = longitude,
                locationAccuracy = accuracy,
                locationSource = source
            )
            
            val id = WatchDataStorage.saveSensorData(sensorData)
            // saveSensorData signals failure with -1. A failed save is only logged and does not
            // throw, so later records still proceed.
            if (id != -1L) {
                Log.d(TAG, "Saved sensor data: ${sensorData.sensorName} (ID: $id)")
            } else {
                Log.e(TAG, "Failed to save sensor data: ${sensorData.sensorName}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing sensor data object", e)
            throw e
        }
    }
    
    /**
     * Order matters here. Clearing isRunning first stops the loop from reopening a socket, and
     * closing the sockets unblocks accept and readLine, which coroutine cancellation alone cannot
     * interrupt.
     */
    private fun stopBluetoothServer() {
        isRunning = false
        acceptJob?.cancel()
        receiveJob?.cancel()
        
        try {
            clientSocket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing client socket", e)
        }
        clientSocket = null
        
        try {
            serverSocket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing server socket", e)
        }
        serverSocket = null
        
        Log.d(TAG, "Bluetooth server stopped")
    }
    
    /**
     * True only while a client socket exists and reports itself connected; it reads the field
     * written by the accept coroutine.
     */
    fun isConnected(): Boolean {
        return clientSocket?.isConnected == true
    }
    
    /**
     * Returns null when no watch is connected or after a session has ended.
     */
    fun getConnectedDeviceId(): String? {
        return connectedDeviceAddress
    }
}
