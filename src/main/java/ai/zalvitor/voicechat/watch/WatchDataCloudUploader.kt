/*
 * Reads batches of unsynced watch sensor records from WatchDataStorage, posts them one by one as
 * JSON to a sensor-data endpoint, and writes each outcome back to storage. A periodic coroutine, a
 * direct call or forceUpload all go through uploadUnsyncedData, which an AtomicBoolean lets only
 * one batch run at a time. Each batch passes through uploadRecords, then uploadSingleRecord with
 * backoff retries, and buildSingleRecordBody builds each payload. Records that succeed are marked
 * synced and cleaned up. Records that fail get their sync attempts updated, so they come back in
 * later batches.
 */
package ai.zalvitor.voicechat.watch

import ai.zalvitor.voicechat.AuthenticationManager
import ai.zalvitor.voicechat.TenantManager
import android.util.Log
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads locally stored watch sensor data to the cloud.
 * Implements 30-second periodic uploads, batched reads, retry logic, and re-sync
 */
object WatchDataCloudUploader {

    private const val TAG = "WatchDataCloudUploader"
    /**
     * Default target only: each attempt reads the "voicechat.upload.url" system property first and
     * uses this value when that property is unset.
     */
    private const val UPLOAD_ENDPOINT = "https://api.sensorsync.example/api/watch/sensor-data"

    // Upload configuration
    private const val UPLOAD_INTERVAL_MS = 30000L // 30 seconds
    private const val MAX_BATCH_SIZE = 100
    private const val MAX_RETRY_ATTEMPTS = 5
    private const val INITIAL_RETRY_DELAY_MS = 1000L // 1 second
    private const val MAX_RETRY_DELAY_MS = 60000L // 60 seconds

    /**
     * Each record can retry up to 5 times, and each attempt can spend up to 30 s connecting, 30 s
     * writing and 60 s reading, so one bad record can hold up its batch for minutes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope or its other uploads. The
     * IO dispatcher suits the blocking execute() calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var uploadJob: Job? = null
    /**
     * Set by compareAndSet in uploadUnsyncedData and cleared in its finally block, so only one
     * batch coroutine runs at a time.
     */
    private val isUploading = AtomicBoolean(false)

    /**
     * Start periodic upload loop (every 30 seconds)
     */
    fun startPeriodicUpload() {
        if (uploadJob?.isActive == true) {
            Log.d(TAG, "Periodic upload already running")
            return
        }

        // uploadUnsyncedData only launches its work and returns, so the 30 s delay starts at once
        // rather than after the batch ends. If a batch is still running when the next cycle
        // starts, the guard skips that cycle.
        uploadJob = scope.launch {
            while (true) {
                try {
                    uploadUnsyncedData()
                    delay(UPLOAD_INTERVAL_MS)
                } catch (e: Exception) {
                    Log.e(TAG, "Error in periodic upload loop", e)
                    delay(UPLOAD_INTERVAL_MS)
                }
            }
        }

        Log.d(TAG, "Started periodic upload")
    }

    /**
     * Stop periodic upload loop
     */
    fun stopPeriodicUpload() {
        // Cancelling stops only the loop. A batch already launched runs in its own child of scope
        // and goes on to completion.
        uploadJob?.cancel()
        uploadJob = null
        Log.d(TAG, "Stopped periodic upload")
    }

    /**
     * Upload unsynced data immediately
     */
    fun uploadUnsyncedData() {
        // Set here, before the launch, so a second caller on another thread sees it at once.
        if (!isUploading.compareAndSet(false, true)) {
            Log.d(TAG, "Upload already in progress, skipping")
            return
        }

        scope.launch {
            try {
                // At most 100 records per call. Any backlog beyond that waits for later calls.
                val unsyncedData = WatchDataStorage.getUnsyncedData(MAX_BATCH_SIZE)

                if (unsyncedData.isEmpty()) {
                    Log.d(TAG, "No unsynced data to upload")
                    // Returning here still runs the finally block, so the guard is cleared.
                    return@launch
                }

                Log.d(TAG, "Found ${unsyncedData.size} unsynced records, uploading...")

                // Records with a null id land in neither list, so storage is not updated for them.
                val (successIds, failedIds) = uploadRecords(unsyncedData)

                // Mark successful uploads as synced
                if (successIds.isNotEmpty()) {
                    WatchDataStorage.markAsSynced(successIds)
                    Log.d(TAG, "Successfully uploaded ${successIds.size} records")

                    // Clean up synced data
                    WatchDataStorage.cleanupSyncedData()
                }

                // Update failed uploads
                if (failedIds.isNotEmpty()) {
                    // These records remain unsynced and come back in a later batch.
                    WatchDataStorage.updateSyncAttempts(failedIds, "Upload failed after retries")
                    Log.w(TAG, "Failed to upload ${failedIds.size} records after retries")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error uploading unsynced data", e)
            } finally {
                // Runs on success, early return and exceptions alike. Without it, every later call
                // would be skipped.
                isUploading.set(false)
            }
        }
    }

    /**
     * Upload records one at a time to the single-record API.
     * Returns a pair: (successfulLocalIds, failedLocalIds).
     */
    private suspend fun uploadRecords(records: List<WatchSensorData>): Pair<List<Long>, List<Long>> {
        if (records.isEmpty()) return Pair(emptyList(), emptyList())

        // A missing or blank tenant fails the whole batch before any request is sent.
        val tenantId = TenantManager.currentTenantId
        if (tenantId.isNullOrBlank()) {
            Log.w(TAG, "Cannot upload: Tenant ID not set")
            // Every record with an id counts as failed, so its sync attempts are updated even
            // though nothing was sent.
            return Pair(emptyList(), records.mapNotNull { it.id })
        }

        val successIds = mutableListOf<Long>()
        val failedIds = mutableListOf<Long>()

        // Sequential: each record finishes its own retries before the next one starts.
        for (record in records) {
            val localId = record.id
            if (localId == null) {
                Log.w(TAG, "Skipping record with null ID")
                continue
            }

            val success = uploadSingleRecord(record, tenantId)
            if (success) {
                successIds.add(localId)
            } else {
                failedIds.add(localId)
            }
        }

        return Pair(successIds, failedIds)
    }

    /**
     * Upload a single record with exponential backoff retry.
     * Returns true on success (2xx), false after all retries exhausted.
     * Does NOT retry 4xx client errors (except 429).
     */
    private suspend fun uploadSingleRecord(record: WatchSensorData, tenantId: String): Boolean {
        var retryDelay = INITIAL_RETRY_DELAY_MS

        // Five attempts with waits between them. Base waits are 1000, 2000, 4000 and 8000 ms, each
        // plus up to 30 % jitter. The 60 s cap is never reached with these constants.
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                val jsonBody = buildSingleRecordBody(record)

                val requestBody = jsonBody.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                // The auth header is fetched again on every attempt, not once per batch.
                val request = Request.Builder()
                    .url(System.getProperty("voicechat.upload.url") ?: UPLOAD_ENDPOINT)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", AuthenticationManager.getUserAuthHeader())
                    .addHeader("X-Tenant-ID", tenantId)
                    .addHeader("X-Client-Type", "android")
                    .post(requestBody)
                    .build()

                Log.d(TAG, "Uploading record: ${record.sensorName} (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS)")
                // use closes the response on every path, including the early returns inside it.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(TAG, "Upload successful: ${response.code} for sensor ${record.sensorName}")
                        // Because repeat is inline, this returns from uploadSingleRecord itself
                        // and ends the retries.
                        return true
                    } else {
                        val errorBody = response.body?.string() ?: "No error body"
                        Log.w(TAG, "Upload failed: ${response.code} ${response.message} - $errorBody")

                        // Don't retry client errors (4xx) except rate limiting
                        if (response.code in 400..499 && response.code != 429) {
                            // Any 4xx except 429 fails at once. 429 and 5xx responses fall through
                            // to the backoff below.
                            Log.w(TAG, "Client error, not retrying")
                            return false
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                Log.w(TAG, "Upload timeout (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS)", e)
            } catch (e: UnknownHostException) {
                Log.w(TAG, "Network error: Unknown host (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS)", e)
            } catch (e: ConnectException) {
                Log.w(TAG, "Network error: Connection failed (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS)", e)
            } catch (e: Exception) {
                // Any other exception, such as one from building the request, is logged and
                // retried like a network error.
                Log.e(TAG, "Unexpected error during upload (attempt ${attempt + 1}/$MAX_RETRY_ATTEMPTS)", e)
            }

            // Exponential backoff with jitter
            if (attempt < MAX_RETRY_ATTEMPTS - 1) {
                // Jitter lies in [0, 0.3 × retryDelay). For example, with retryDelay 2000 it is
                // below 600, so the wait is between 2000 and 2599 ms.
                val jitter = (Random.nextDouble(0.0, 0.3) * retryDelay).toLong()
                val actualDelay = retryDelay + jitter
                Log.d(TAG, "Retrying in ${actualDelay}ms...")
                delay(actualDelay)
                retryDelay = minOf(retryDelay * 2, MAX_RETRY_DELAY_MS)
            }
        }

        // Reached only after every attempt ended in a retryable failure.
        return false
    }

    /**
     * Build single-record JSON body for the sensor-data endpoint.
     * Converts the timestamp (ms) to epoch seconds.
     */
    private fun buildSingleRecordBody(record: WatchSensorData): JSONObject {
        // Each value is written as a JSON double, whatever its stored numeric type.
        val valuesArray = JSONArray().apply {
            record.values.forEach { put(it.toDouble()) }
        }

        // Determine device_type from watchDeviceId format:
        // IDs in MAC address format (contain ':' and at least 17 chars) are EdgeWatch, others EdgeOne
        val deviceType = if (record.watchDeviceId.contains(":") && record.watchDeviceId.length >= 17) {
            "edgewatch"
        } else {
            "edgeone"
        }

        // Server expects epoch seconds
        val timestampSeconds = record.timestamp / 1000

        // device_type is "edgewatch" only when watchDeviceId contains ':' and has at least 17
        // characters. For example, "AA:BB:CC:DD:EE:FF" has exactly 17. Any other id gets
        // "edgeone".
        return JSONObject().apply {
            put("watch_device_id", record.watchDeviceId)
            // Integer division drops the milliseconds, so 1700000123456 ms becomes 1700000123.
            put("timestamp", timestampSeconds)
            put("sensor_type", record.sensorType)
            put("sensor_name", record.sensorName)
            put("values", valuesArray)
            put("accuracy", record.accuracy)
            put("device_type", deviceType)

            // Optional GPS fields
            if (record.latitude != 0.0) {
                // A coordinate of exactly 0.0 is treated as absent and left out, and each
                // coordinate is checked on its own.
                put("latitude", record.latitude)
            }
            if (record.longitude != 0.0) {
                put("longitude", record.longitude)
            }
            if (record.locationAccuracy > 0f) {
                put("location_accuracy", record.locationAccuracy)
            }
            // Omitted when empty or equal to "none".
            if (record.locationSource.isNotEmpty() && record.locationSource != "none") {
                put("location_source", record.locationSource)
            }
        }
    }

    /**
     * Force an immediate upload attempt
     */
    fun forceUpload() {
        // Runs the same guarded path. If a batch is already running, this call is skipped rather
        // than queued.
        scope.launch {
            uploadUnsyncedData()
        }
    }
}
