/*
 * Records mono 16-bit PCM from the microphone on an IO coroutine, feeding every buffer to an
 * AudioProcessor and reporting progress through listenState and throttled frames through
 * visualizationFlow. startListening cancels any earlier session, opens a recorder and starts the
 * read loop. stopListening cancels that loop, stops the recorder, waits for the loop to end, then
 * fingerprints the processor's data and posts it to the chat backend. The public methods lock this
 * object, and coroutines change state only through publish, which takes the same lock, so a
 * superseded session cannot overwrite the current state.
 */
package ai.zalvitor.voicechat

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * openRecorder tries this rate first and falls back to the next one only when this one cannot be
 * opened.
 */
private const val PREFERRED_SAMPLE_RATE = 44100
private const val FALLBACK_SAMPLE_RATE = 16000

private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
/**
 * Matches the 16-bit mono format and turns sample counts into byte counts.
 */
private const val BYTES_PER_SAMPLE = 2

/**
 * At 44100 Hz, 300 s is 13,230,000 samples or 26,460,000 bytes, below the 52,428,800-byte cap, so
 * at either rate the time limit is reached first.
 */
private const val MAX_DURATION_SECONDS = 300
private const val MAX_FILE_SIZE_BYTES = 50 * 1024 * 1024
/**
 * About 30 frames a second; at 44100 Hz this gives 44100 * 33 / 1000 = 1455 samples between
 * frames, and at 16000 Hz 528.
 */
private const val VIZ_UPDATE_INTERVAL_MS = 33L

/**
 * Default base, used when the system property voicechat.chat.url is unset.
 */
private const val RUGGED_EDGE_BASE_URL = "https://db2.chatbackend.example"
private const val CHAT_ENDPOINT = "/api/chat"
private const val SEARCH_ENDPOINT = "/search"

/**
 * Records the microphone, streams visualization data while recording, and on stop asks the chat
 * backend to explain the audio fingerprint.
 */
object AudioListenManager {
    private const val TAG = "AudioListenManager"
    /**
     * Shorts per read, and also the floor for the recorder's buffer: 2048 * 2 = 4096 bytes.
     */
    private const val READ_BUFFER_SAMPLES = 2048

    private val _listenState = MutableStateFlow<AudioListenState>(AudioListenState.Idle)
    val listenState: StateFlow<AudioListenState> = _listenState

    /**
     * With one extra slot and DROP_OLDEST, tryEmit never fails, a slow collector gets the newest
     * frame, and a late subscriber receives no earlier frames.
     */
    private val _visualizationFlow = MutableSharedFlow<AudioVisualizationData>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val visualizationFlow: SharedFlow<AudioVisualizationData> = _visualizationFlow

    /**
     * SupervisorJob keeps one failed job from cancelling the scope, and the IO dispatcher suits
     * the blocking read and HTTP calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** One processor per sample rate, reset at each start. */
    private val processors = mutableMapOf<Int, AudioProcessor>()
    /**
     * Session state, read and written under this object's lock.
     */
    private var processor: AudioProcessor? = null
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    private var analysisJob: Job? = null

    /**
     * Opens the microphone and starts recording; throws when no recorder can be opened.
     */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun startListening(context: Context) {
        // Stops an earlier session's recorder and jobs before a new recorder is opened; this also
        // sets Idle.
        cancelAll()
        val record = openRecorder()
        val sampleRate = record.sampleRate
        // Processors are reused per rate, so reset is what clears the previous recording's data.
        val processor = processors.getOrPut(sampleRate) { AudioProcessor(sampleRate) }
        processor.reset()

        record.startRecording()
        this.processor = processor
        audioRecord = record
        _listenState.value = AudioListenState.Recording(0.0, 0.0)

        recordingJob = scope.launch {
            val buffer = ShortArray(READ_BUFFER_SAMPLES)
            var samplesRead = 0L
            var samplesAtLastEmit = 0L
            // Integer arithmetic: a full 2048-sample read exceeds 1455 at 44100 Hz, so every full
            // read emits a frame.
            val samplesPerEmit = sampleRate * VIZ_UPDATE_INTERVAL_MS / 1000
            try {
                while (isActive) {
                    val count = record.read(buffer, 0, buffer.size)
                    // Negative counts are AudioRecord error codes; the catch below turns them into
                    // an Error state. After stopListening has cancelled the job, publish drops
                    // that state.
                    if (count < 0) throw IOException("Microphone read failed ($count)")
                    if (count == 0 || !isActive) continue

                    // Every buffer goes to the processor, so the fingerprint covers all audio even
                    // though frames are throttled.
                    val vizData = processor.processBuffer(buffer, count)
                    samplesRead += count
                    // Paced by the audio's own clock, which for a live microphone is real time.
                    if (samplesRead - samplesAtLastEmit >= samplesPerEmit) {
                        // The baseline moves to the current count rather than by samplesPerEmit,
                        // so frames never come closer than samplesPerEmit apart.
                        samplesAtLastEmit = samplesRead
                        _visualizationFlow.tryEmit(vizData)
                    }

                    val seconds = samplesRead.toDouble() / sampleRate
                    val bytes = samplesRead * BYTES_PER_SAMPLE
                    // Size is raw sample bytes over 1,048,576, which is MiB.
                    publish(AudioListenState.Recording(seconds, bytes / (1024.0 * 1024.0)))
                    if (seconds >= MAX_DURATION_SECONDS || bytes >= MAX_FILE_SIZE_BYTES) {
                        Log.d(TAG, "Recording limit reached: ${seconds}s, $bytes bytes")
                        // Called from inside this job, it cancels this very job, so the loop exits
                        // and the analysis coroutine waits for this finally block.
                        stopListening()
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Recording failed", e)
                publish(AudioListenState.Error(e.message ?: "Recording failed"))
            } finally {
                // The recorder may already be stopped by stopListening or cancelAll, so stop is
                // guarded, and release runs on every exit.
                runCatching { record.stop() }
                record.release()
            }
        }
    }

    /**
     * Stops the recording, then fingerprints it and asks the chat backend for an analysis.
     */
    @Synchronized
    fun stopListening() {
        // Returns when nothing is recording, which makes a second call, or a call after cancelAll,
        // a no-op.
        val job = recordingJob ?: return
        val processor = processor ?: return
        recordingJob = null
        job.cancel()
        // Stopping the recorder ends a read that is waiting for audio.
        runCatching { audioRecord?.stop() }
        audioRecord = null
        _listenState.value = AudioListenState.Analyzing("Stopping recording...")

        // Runs after the lock is released, so the join cannot deadlock with a recording loop
        // calling stopListening.
        analysisJob = scope.launch {
            // Waits until the loop has released the recorder and stopped feeding the processor, so
            // the fingerprint sees complete data.
            job.join()
            try {
                publish(AudioListenState.Analyzing("Generating audio fingerprint..."))
                val fingerprint = processor.generateFingerprint()
                publish(AudioListenState.Analyzing("Asking for analysis..."))
                val analysis = requestAnalysis(fingerprint)
                publish(AudioListenState.Results(analysis, fingerprint))
            } catch (e: Exception) {
                Log.e(TAG, "Analysis failed", e)
                publish(AudioListenState.Error(e.message ?: "Analysis failed"))
            }
        }
    }

    /**
     * Stops recording and analysis alike and returns to Idle.
     */
    @Synchronized
    fun cancelAll() {
        // Cancellation does not wait: the recorder is released in the job's finally, and
        // analysisJob only stops at its next suspension point.
        recordingJob?.cancel()
        recordingJob = null
        runCatching { audioRecord?.stop() }
        audioRecord = null
        analysisJob?.cancel()
        analysisJob = null
        _listenState.value = AudioListenState.Idle
    }

    /**
     * Only a coroutine that is still wanted may change the state, so a cancelled recording or
     * analysis never overwrites the state of the one after it.
     */
    private fun CoroutineScope.publish(state: AudioListenState) {
        // The same lock as the public methods, so cancelling and then checking isActive cannot
        // interleave with a write from a cancelled job.
        synchronized(this@AudioListenManager) {
            if (isActive) _listenState.value = state
        }
    }

    /**
     * Tries each rate in order and returns the first recorder that reports STATE_INITIALIZED.
     */
    private fun openRecorder(): AudioRecord {
        for (sampleRate in listOf(PREFERRED_SAMPLE_RATE, FALLBACK_SAMPLE_RATE)) {
            val minBufferBytes = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT)
            // getMinBufferSize reports an unsupported configuration with a non-positive error
            // code.
            if (minBufferBytes <= 0) continue
            val record = try {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    maxOf(minBufferBytes, READ_BUFFER_SAMPLES * BYTES_PER_SAMPLE)
                )
            } catch (e: Exception) {
                Log.w(TAG, "No recorder at $sampleRate Hz", e)
                continue
            }
            if (record.state == AudioRecord.STATE_INITIALIZED) return record
            // A recorder that failed to initialise is released before the next rate is tried.
            record.release()
        }
        // startListening lets this propagate, with state already set to Idle by cancelAll.
        throw IllegalStateException("Microphone not available")
    }

    /**
     * Posts the fingerprint's technical details to the chat backend and returns its reply.
     */
    private fun requestAnalysis(fingerprint: AudioFingerprint): String {
        val details = FingerprintDescriber.getTechnicalDetails(fingerprint)
            .entries.joinToString("\n") { (key, value) -> "$key: $value" }
        val body = JSONObject().put("message", details).toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val baseUrl = System.getProperty("voicechat.chat.url") ?: RUGGED_EDGE_BASE_URL

        val request = Request.Builder()
            .url(baseUrl + CHAT_ENDPOINT)
            .addHeader("Authorization", AuthenticationManager.getUserAuthHeader())
            .apply { TenantManager.currentTenantId?.let { addHeader("X-Tenant-ID", it) } }
            .post(body)
            .build()

        // execute blocks this coroutine's IO thread, and use closes the response on every path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Chat backend answered ${response.code}")
            }
            // A missing body becomes an empty string, so JSONObject or getString throws
            // JSONException, which stopListening's catch turns into an Error state.
            return JSONObject(response.body?.string().orEmpty()).getString("response")
        }
    }
}
