/*
 * Runs one audio listening session on top of the shared AudioListenManager object and mirrors its
 * progress on screen. onCreate binds the views and wires the buttons. It then starts two
 * collectors, one on the manager's listenState and one on its visualizationFlow, which run while
 * the activity is at least STARTED. Listening begins only if RECORD_AUDIO is already granted;
 * otherwise the screen closes. Each state drives the status text, its color, the stop button's
 * label, tint and enabled flag, and which panels are visible, so one button both stops a recording
 * and starts a new one. Leaving the screen stops an active recording in onPause and cancels all
 * manager work in onDestroy.
 */
package ai.zalvitor.voicechat

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * AudioListenActivity
 *
 * Audio-only recording with real-time visualization.
 * Shows waveform, spectrum, and detected patterns.
 */
class AudioListenActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AudioListenActivity"
    }

    // UI elements
    private lateinit var tenantNameText: TextView
    private lateinit var recordingStatsText: TextView
    private lateinit var statusText: TextView
    private lateinit var patternIndicatorText: TextView
    private lateinit var analysisResultText: TextView
    private lateinit var technicalDetailsText: TextView
    private lateinit var waveformView: AudioVisualizerView
    private lateinit var spectrumView: FrequencySpectrumView
    private lateinit var stopButton: MaterialButton
    private lateinit var closeButton: MaterialButton
    private lateinit var resultsScrollView: NestedScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide action bar
        supportActionBar?.hide()

        // The layout must be set before initializeViews, because findViewById returns nothing
        // without it, and touching an unassigned lateinit field throws
        // UninitializedPropertyAccessException.
        setContentView(R.layout.activity_audio_listen)

        // Initialize UI
        initializeViews()

        // Setup button listeners
        setupButtonListeners()

        // Observe state changes
        lifecycleScope.launch {
            // repeatOnLifecycle cancels both collectors when the activity drops below STARTED and
            // relaunches them when it is started again, so views are not updated while the screen
            // is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each collect suspends for as long as its flow runs, so the two flows need
                // separate child coroutines; collected in sequence, the second would never start.
                launch {
                    AudioListenManager.listenState.collect { state ->
                        handleStateChange(state)
                    }
                }

                launch {
                    AudioListenManager.visualizationFlow.collect { vizData ->
                        updateVisualization(vizData)
                    }
                }
            }
        }

        // Check permissions and start listening
        if (checkAudioPermission()) {
            // The collectors only begin once the activity reaches STARTED, which happens after
            // onCreate returns, so any state set inside startListening is picked up then.
            startListening()
        } else {
            Toast.makeText(this, "Microphone permission required", Toast.LENGTH_LONG).show()
            // No runtime permission request is made here; without the grant the activity simply
            // closes.
            finish()
        }
    }

    /**
     * Check if RECORD_AUDIO permission granted.
     */
    private fun checkAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Start audio listening.
     */
    private fun startListening() {
        // The button becomes red "STOP LISTENING" only if the manager starts without throwing; any
        // exception instead shows a toast and closes the screen.
        try {
            AudioListenManager.startListening(this)
            stopButton.text = "STOP LISTENING"
            stopButton.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor("#FF0000")
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start listening", e)
            Toast.makeText(this, "Failed to start listening: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Initialize view references.
     */
    private fun initializeViews() {
        tenantNameText = findViewById(R.id.tenantNameText)
        recordingStatsText = findViewById(R.id.recordingStatsText)
        statusText = findViewById(R.id.statusText)
        patternIndicatorText = findViewById(R.id.patternIndicatorText)
        analysisResultText = findViewById(R.id.analysisResultText)
        technicalDetailsText = findViewById(R.id.technicalDetailsText)
        waveformView = findViewById(R.id.waveformView)
        spectrumView = findViewById(R.id.spectrumView)
        stopButton = findViewById(R.id.stopButton)
        closeButton = findViewById(R.id.closeButton)
        resultsScrollView = findViewById(R.id.resultsScrollView)

        // Display current tenant
        tenantNameText.text = TenantManager.currentTenantId ?: "Unknown"
    }

    /**
     * Setup button listeners for stop and close.
     */
    private fun setupButtonListeners() {
        // Stop/Record Again button (dual-purpose)
        stopButton.setOnClickListener {
            // The action is chosen from the manager's current value at click time, not from the
            // last state this activity rendered.
            val currentState = AudioListenManager.listenState.value

            when (currentState) {
                is AudioListenState.Recording -> {
                    // Stop recording
                    AudioListenManager.stopListening()
                    // The button stays disabled until handleStateChange re-enables it for a later
                    // Recording, Results or Error state, which stops repeated stop calls.
                    stopButton.isEnabled = false
                    stopButton.text = "PROCESSING..."
                }
                is AudioListenState.Results, is AudioListenState.Error -> {
                    // Record again - clear views and start new recording
                    waveformView.clear()
                    // Old drawings and results are cleared before the restart; the Recording
                    // handler also hides these panels, but only once the new state arrives.
                    spectrumView.clear()
                    resultsScrollView.visibility = View.GONE
                    closeButton.visibility = View.GONE

                    // Start new recording
                    startListening()
                }
                else -> {
                    // Do nothing for other states
                }
            }
        }

        // Close button
        closeButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Handle state changes.
     */
    private fun handleStateChange(state: AudioListenState) {
        when (state) {
            is AudioListenState.Idle -> {
                statusText.text = "Ready to listen"
                statusText.setTextColor(Color.parseColor("#00FF00"))
            }

            is AudioListenState.Recording -> {
                statusText.text = "Recording audio..."
                statusText.setTextColor(Color.parseColor("#00FF00"))

                // Update recording stats
                val minutes = (state.durationSeconds / 60).toInt()
                val seconds = (state.durationSeconds % 60).toInt()
                // String.format uses the default locale here, so the decimal separator in the size
                // can be a comma on some devices.
                recordingStatsText.text = String.format(
                    "%d:%02d | %.1f MB",
                    minutes,
                    seconds,
                    state.fileSizeMb
                )

                stopButton.isEnabled = true
                stopButton.visibility = View.VISIBLE
                closeButton.visibility = View.GONE
                resultsScrollView.visibility = View.GONE
            }

            is AudioListenState.Analyzing -> {
                // During analysis the stage text from the manager is shown as the status, in
                // yellow.
                statusText.text = state.stage
                statusText.setTextColor(Color.parseColor("#FFFF00"))

                // A click in this state would fall into the do-nothing branch anyway; disabling it
                // makes that visible.
                stopButton.isEnabled = false
            }

            is AudioListenState.Results -> {
                statusText.text = "Analysis Complete"
                statusText.setTextColor(Color.parseColor("#00FF00"))

                // Display results
                displayResults(state.analysis, state.fingerprint)
                resultsScrollView.visibility = View.VISIBLE

                // Change stop button to "Record Again"
                stopButton.text = "RECORD AGAIN"
                stopButton.isEnabled = true
                // The green tint and new label match the click branch that treats Results as
                // "record again".
                stopButton.backgroundTintList = ColorStateList.valueOf(
                    Color.parseColor("#00AA00")
                )
                closeButton.visibility = View.VISIBLE
            }

            is AudioListenState.Error -> {
                statusText.text = "Error: ${state.message}"
                statusText.setTextColor(Color.parseColor("#FF0000"))

                // The error appears both in the status line and as a long toast.
                Toast.makeText(this, state.message, Toast.LENGTH_LONG).show()

                // Change stop button to "Try Again"
                stopButton.text = "TRY AGAIN"
                stopButton.isEnabled = true
                stopButton.backgroundTintList = ColorStateList.valueOf(
                    Color.parseColor("#FF6600")
                )
                closeButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Update visualization views.
     */
    private fun updateVisualization(vizData: AudioVisualizationData) {
        // Update waveform
        waveformView.updateWaveform(vizData.waveformAmplitudes)

        // Update spectrum
        spectrumView.updateSpectrum(vizData.frequencySpectrum)

        // Update pattern indicator (based on RMS volume)
        if (vizData.rmsVolume > 0.1) {
            // Only frames with rmsVolume above 0.1 show the indicator: 0.25 shows "Signal detected
            // | RMS: 0.250", while 0.05 hides it.
            patternIndicatorText.text = String.format("Signal detected | RMS: %.3f", vizData.rmsVolume)
            patternIndicatorText.visibility = View.VISIBLE
        } else {
            patternIndicatorText.visibility = View.GONE
        }
    }

    /**
     * Display analysis results.
     */
    private fun displayResults(analysis: String, fingerprint: AudioFingerprint) {
        // Display AI analysis
        analysisResultText.text = analysis

        // Display technical details
        val details = FingerprintDescriber.getTechnicalDetails(fingerprint)
        // Each entry becomes one "key: value" line, in the iteration order of the map from
        // getTechnicalDetails; an empty map leaves the text blank.
        val detailsText = details.entries.joinToString("\n") { (key, value) ->
            "$key: $value"
        }
        technicalDetailsText.text = detailsText
    }

    /**
     * Lifecycle: onPause
     */
    override fun onPause() {
        super.onPause()
        // Stop recording when activity paused
        if (AudioListenManager.listenState.value is AudioListenState.Recording) {
            // Only a live recording is stopped, so pausing during analysis or on results leaves
            // the manager's state as it is.
            AudioListenManager.stopListening()
        }
    }

    /**
     * Lifecycle: onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        // cancelAll runs on every destroy, whatever state the manager is in, so no session
        // outlives this activity instance.
        AudioListenManager.cancelAll()
    }
}
