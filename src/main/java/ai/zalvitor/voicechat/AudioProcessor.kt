/*
 * Turns 16-bit PCM buffers into live visualization frames while accumulating running statistics
 * for a later summary fingerprint. processBuffer, under the shared lock, updates sample totals,
 * zero crossings, peak, the onset list and a 1000-point waveform ring, then calls performRealFFT.
 * That call returns 32 log-spaced band levels for the current buffer and also adds every frame's
 * magnitudes into a running accumulator. generateFingerprint reads all of that accumulated state
 * to produce dB levels, spectral peaks, a centroid and onset-interval patterns, and reset zeroes
 * it so a new recording starts fresh. The private helpers touch shared fields without locking and
 * are only called from inside the locked public methods.
 */
package ai.zalvitor.voicechat

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.jtransforms.fft.DoubleFFT_1D

/**
 * sampleRate turns sample counts into seconds and FFT bins into Hz; at 44100 one bin spans 44100 /
 * 2048 ≈ 21.5 Hz.
 */
class AudioProcessor(private val sampleRate: Int = 44100) {
    
    companion object {
        private const val TAG = "AudioProcessor"
        /**
         * Each FFT frame is 2048 samples and yields 1024 usable magnitude bins.
         */
        private const val FFT_SIZE = 2048
        private const val NUM_FREQUENCY_BANDS = 32
        private const val MIN_BAND_FREQUENCY = 20.0  // Hz, lower edge of the first band
        /**
         * Compared against a buffer's RMS on the normalized -1..1 scale, and in detectPatterns
         * against the all-time peak.
         */
        private const val ONSET_THRESHOLD = 0.15
        /**
         * Gaps between onsets shorter than this or longer than PATTERN_MAX_INTERVAL are dropped
         * before interval statistics are computed.
         */
        private const val PATTERN_MIN_INTERVAL = 0.3  // Minimum detectable interval
        private const val PATTERN_MAX_INTERVAL = 10.0  // Maximum pattern interval
    }
    
    // Thread-safe access
    private val lock = Any()
    
    // Real-time visualization data
    private val visualizationBufferSize = 1000
    /**
     * Used as a ring: the index grows without wrapping and the modulo is applied on write, so a
     * returned copy is in storage order, with the newest point just before index % 1000 rather
     * than at the end.
     */
    private val visualizationBuffer = FloatArray(visualizationBufferSize)
    private var visualizationBufferIndex = 0
    
    // Advanced audio analysis
    private val onsetEvents = mutableListOf<OnsetEvent>()
    
    /**
     * These totals cover every sample since the last reset; previousSample carries over between
     * buffers so a crossing at a buffer boundary is still counted.
     */
    private var totalSamples = 0L
    private var totalSquaredSum = 0.0
    private var peakAmplitude = 0.0
    private var zeroCrossings = 0L
    private var previousSample = 0.0
    
    // FFT processor
    private val fft = DoubleFFT_1D(FFT_SIZE.toLong())
    /**
     * realForwardFull needs a 2N array: the first N slots hold real input and on return the whole
     * array holds interleaved real/imaginary pairs.
     */
    private val fftBuffer = DoubleArray(FFT_SIZE * 2)  // Real + imaginary
    private val magnitudeSpectrum = DoubleArray(FFT_SIZE / 2)
    /**
     * Sums magnitudes of every frame since reset; dividing by fftFrameCount gives the mean
     * spectrum used by the fingerprint.
     */
    private val frequencyAccumulator = DoubleArray(FFT_SIZE / 2)
    private var fftFrameCount = 0
    
    /**
     * Process incoming audio buffer and extract real-time visualization data
     */
    fun processBuffer(buffer: ShortArray, bufferSize: Int): AudioVisualizationData {
        synchronized(lock) {
            var rms = 0.0
            var peak = 0.0
            
            // Normalize to -1..1 range
            val maxShort = Short.MAX_VALUE.toDouble()
            
            // Only the first bufferSize entries are read, so bufferSize must not exceed
            // buffer.size.
            for (i in 0 until bufferSize) {
                val sample = buffer[i].toDouble() / maxShort
                
                // RMS calculation
                val sampleSquared = sample * sample
                rms += sampleSquared
                totalSquaredSum += sampleSquared
                
                // Peak detection
                val absSample = abs(sample)
                if (absSample > peak) peak = absSample
                if (absSample > peakAmplitude) peakAmplitude = absSample
                
                // Zero-crossing detection
                if ((previousSample >= 0 && sample < 0) || 
                    (previousSample < 0 && sample >= 0)) {
                    // Zero is treated as non-negative, so -0.1 to 0.0 counts as a crossing while
                    // 0.2 to 0.0 does not.
                    zeroCrossings++
                }
                previousSample = sample
            }
            
            totalSamples += bufferSize
            
            rms = sqrt(rms / bufferSize)
            // Time at the end of this buffer since reset; ten buffers of 4410 samples at 44100 Hz
            // give 1.0 s.
            val currentTime = totalSamples.toDouble() / sampleRate
            
            // Onset detection for pattern analysis
            if (rms > ONSET_THRESHOLD) {
                // With buffers shorter than 100 ms, a sustained loud passage adds an onset only
                // every few buffers rather than on each one.
                if (onsetEvents.isEmpty() || 
                    currentTime - onsetEvents.last().timestamp > 0.1) {  // 100ms debounce
                    onsetEvents.add(OnsetEvent(currentTime, peak))
                }
            }
            
            // Update visualization buffer (use every Nth sample for performance)
            val step = max(1, bufferSize / 100)  // Sample ~100 points
            // Decimates to roughly 100 points; a 4096-sample buffer gives step 40 and indices 0,
            // 40, …, 4080, which is 103 points.
            for (i in 0 until bufferSize step step) {
                visualizationBuffer[visualizationBufferIndex % visualizationBufferSize] = 
                    buffer[i].toFloat() / maxShort.toFloat()
                visualizationBufferIndex++
            }
            
            // FFT for frequency analysis
            val frequencySpectrum = performRealFFT(buffer, bufferSize)
            
            // The waveform is copied so later writes into the ring don't reach the caller, and the
            // spectrum is a fresh array from each call.
            return AudioVisualizationData(
                waveformAmplitudes = visualizationBuffer.copyOf(),
                frequencySpectrum = frequencySpectrum,
                rmsVolume = rms
            )
        }
    }
    
    /**
     * Perform real FFT using JTransforms for accurate frequency analysis
     */
    private fun performRealFFT(buffer: ShortArray, bufferSize: Int): FloatArray {
        // Cleared per call because it holds only this buffer's average, unlike
        // frequencyAccumulator, which keeps growing.
        magnitudeSpectrum.fill(0.0)
        var frameCount = 0
        
        // Process in FFT-size windows
        var offset = 0
        // Windows of 2048 advance by 1024; a 5000-sample buffer gives offsets 0, 1024 and 2048
        // (three frames), and samples 4096–4999 fall outside every window.
        while (offset + FFT_SIZE <= bufferSize) {
            // Apply Hamming window and copy data
            fftBuffer.fill(0.0)
            for (i in 0 until FFT_SIZE) {
                // Hamming taper: 0.08 at the first sample, rising to 1.0 at the middle of the
                // window.
                val window = 0.54 - 0.46 * cos(2.0 * PI * i / FFT_SIZE)  // Hamming window
                fftBuffer[i] = (buffer[offset + i].toDouble() / Short.MAX_VALUE) * window
            }
            
            // Perform FFT in-place
            fft.realForwardFull(fftBuffer)
            
            // Calculate magnitude spectrum (only first half due to symmetry)
            for (i in 0 until FFT_SIZE / 2) {
                // Bin i's real and imaginary parts sit at 2i and 2i+1; the upper half mirrors the
                // lower for real input, so only bins 0..1023 are read.
                val real = fftBuffer[2 * i]
                val imag = fftBuffer[2 * i + 1]
                val magnitude = sqrt(real * real + imag * imag)
                magnitudeSpectrum[i] += magnitude
                frequencyAccumulator[i] += magnitude  // Accumulate for global fingerprint
            }
            
            frameCount++
            fftFrameCount++
            offset += FFT_SIZE / 2  // 50% overlap
        }
        
        // Average the magnitude spectrum
        if (frameCount > 0) {
            for (i in magnitudeSpectrum.indices) {
                magnitudeSpectrum[i] /= frameCount
            }
        }
        
        // If buffer was smaller than FFT_SIZE, pad and process
        if (frameCount == 0 && bufferSize > 0) {
            // Buffers shorter than one window become a single zero-padded frame, with the taper
            // stretched over the actual length; its magnitudes are assigned directly, not
            // averaged.
            fftBuffer.fill(0.0)
            val actualSize = min(bufferSize, FFT_SIZE)
            for (i in 0 until actualSize) {
                val window = 0.54 - 0.46 * cos(2.0 * PI * i / actualSize)
                fftBuffer[i] = (buffer[i].toDouble() / Short.MAX_VALUE) * window
            }
            fft.realForwardFull(fftBuffer)
            
            for (i in 0 until FFT_SIZE / 2) {
                val real = fftBuffer[2 * i]
                val imag = fftBuffer[2 * i + 1]
                val magnitude = sqrt(real * real + imag * imag)
                magnitudeSpectrum[i] = magnitude
                frequencyAccumulator[i] += magnitude
            }
            fftFrameCount++
        }
        
        // Convert to logarithmic frequency bands
        val bands = FloatArray(NUM_FREQUENCY_BANDS)
        val nyquist = sampleRate / 2.0
        
        for (band in 0 until NUM_FREQUENCY_BANDS) {
            // Logarithmic mapping for better frequency resolution at low frequencies
            val startFreq = MIN_BAND_FREQUENCY * (nyquist / MIN_BAND_FREQUENCY).pow(band.toDouble() / NUM_FREQUENCY_BANDS)
            val endFreq = MIN_BAND_FREQUENCY * (nyquist / MIN_BAND_FREQUENCY).pow((band + 1).toDouble() / NUM_FREQUENCY_BANDS)
            
            val startBin = (startFreq * FFT_SIZE / sampleRate).toInt().coerceIn(0, FFT_SIZE / 2 - 1)
            // The top band ends at Nyquist, bin 1024, which is clamped to 1023; coercing to at
            // least startBin guarantees one bin per band.
            val endBin = (endFreq * FFT_SIZE / sampleRate).toInt().coerceIn(startBin, FFT_SIZE / 2 - 1)
            
            var bandMagnitude = 0.0
            var binsInBand = 0
            for (bin in startBin..endBin) {
                bandMagnitude += magnitudeSpectrum[bin]
                binsInBand++
            }
            bands[band] = if (binsInBand > 0) (bandMagnitude / binsInBand).toFloat() else 0f
        }
        
        return bands
    }
    
    /**
     * Generate comprehensive audio fingerprint
     */
    fun generateFingerprint(): AudioFingerprint {
        synchronized(lock) {
            val duration = totalSamples.toDouble() / sampleRate
            // RMS over all samples since reset, not just the last buffer.
            val rmsVolume = sqrt(totalSquaredSum / totalSamples)
            // The 1e-10 floor caps silence at -200 dB; a peak of 0.5 gives about -6.02 dB.
            val peakVolumeDb = 20 * log10(maxOf(peakAmplitude, 1e-10))
            val rmsVolumeDb = 20 * log10(maxOf(rmsVolume, 1e-10))
            
            val dominantFrequencies = detectDominantFrequencies()
            val detectedPatterns = detectPatterns()
            
            // Crossings per sample, not per second.
            val zeroCrossingRate = zeroCrossings.toDouble() / totalSamples
            val spectralCentroid = calculateSpectralCentroid()
            
            val features = AudioFeatures(
                rmsEnergy = rmsVolume,
                zcr = zeroCrossingRate,
                spectralCentroid = spectralCentroid
            )
            
            return AudioFingerprint(
                durationSeconds = duration,
                averageVolume = rmsVolumeDb,
                peakVolume = peakVolumeDb,
                dominantFrequencies = dominantFrequencies,
                patterns = detectedPatterns,
                features = features
            )
        }
    }
    
    /**
     * Detect dominant frequencies using accumulated FFT data
     */
    private fun detectDominantFrequencies(): List<FrequencyPeak> {
        if (fftFrameCount == 0) return emptyList()
        
        // Collects bins that beat both neighbours and exceed 0.01 on the averaged unnormalized
        // magnitude, then keeps the five largest.
        val peaks = mutableListOf<FrequencyPeak>()
        
        // Find peaks in averaged frequency spectrum
        val avgSpectrum = frequencyAccumulator.map { it / fftFrameCount }
        
        for (i in 1 until avgSpectrum.size - 1) {
            // Strict comparison skips plateaus and the edge bins; the Hz value uses integer
            // division, so bin 10 at 44100 Hz reports 215 instead of 215.3.
            if (avgSpectrum[i] > avgSpectrum[i - 1] && 
                avgSpectrum[i] > avgSpectrum[i + 1]) {
                
                // Calculate frequency from FFT bin
                val frequency = (i * sampleRate) / FFT_SIZE
                val amplitude = avgSpectrum[i]
                
                // Only include significant peaks
                if (amplitude > 0.01) {
                    peaks.add(FrequencyPeak(frequency, amplitude))
                }
            }
        }
        
        // Sort by amplitude and return top peaks
        return peaks.sortedByDescending { it.amplitude }.take(5)
    }
    
    /**
     * Calculate spectral centroid (brightness measure)
     */
    private fun calculateSpectralCentroid(): Double {
        if (fftFrameCount == 0) return 0.0
        
        var numerator = 0.0
        var denominator = 0.0
        
        for (i in frequencyAccumulator.indices) {
            // Bin centre frequency in Hz, e.g. bin 100 at 44100 Hz is about 2153.3; the centroid
            // is the magnitude-weighted mean of these.
            val freq = (i * sampleRate).toDouble() / FFT_SIZE
            val magnitude = frequencyAccumulator[i] / fftFrameCount
            numerator += freq * magnitude
            denominator += magnitude
        }
        
        return if (denominator > 0) numerator / denominator else 0.0
    }
    
    /**
     * Detect repeating patterns (Morse-like, etc.)
     */
    private fun detectPatterns(): List<AudioPattern> {
        val patterns = mutableListOf<AudioPattern>()
        
        // With fewer than two onsets no interval exists, so the only possible result is
        // CONTINUOUS, and only if the all-time peak ever crossed the threshold.
        if (onsetEvents.size < 2) {
            // Check for continuous signal
            if (totalSamples > 0 && peakAmplitude > ONSET_THRESHOLD) {
                patterns.add(AudioPattern(
                    PatternType.CONTINUOUS,
                    null,
                    "Continuous signal detected"
                ))
            }
            return patterns
        }
        
        // Calculate intervals between onset events
        val intervals = mutableListOf<Double>()
        // An interval outside the range is just dropped, and its neighbours are not merged, so the
        // reported event count is intervals + 1, not the onset count.
        for (i in 1 until onsetEvents.size) {
            val interval = onsetEvents[i].timestamp - onsetEvents[i - 1].timestamp
            if (interval >= PATTERN_MIN_INTERVAL && interval <= PATTERN_MAX_INTERVAL) {
                intervals.add(interval)
            }
        }
        
        if (intervals.isEmpty()) {
            // Very short or continuous intervals
            patterns.add(AudioPattern(
                PatternType.CONTINUOUS,
                null,
                "Continuous or very rapid signal"
            ))
            return patterns
        }
        
        // Statistical analysis of intervals
        val avgInterval = intervals.average()
        val stdDev = calculateStdDev(intervals, avgInterval)
        // Intervals 1.0, 1.1 and 0.9 give mean 1.0 and population deviation 0.082, so cv is about
        // 0.08 and the highly regular branch is taken.
        val cv = if (avgInterval > 0) stdDev / avgInterval else 1.0  // Coefficient of variation
        
        when {
            cv < 0.15 -> {
                // Very regular pattern
                patterns.add(AudioPattern(
                    PatternType.REPEATING,
                    avgInterval,
                    String.format("Highly regular pattern: %.2fs interval, %d repetitions", 
                        avgInterval, intervals.size + 1)
                ))
            }
            cv < 0.35 -> {
                // Moderately regular
                patterns.add(AudioPattern(
                    PatternType.REPEATING,
                    avgInterval,
                    String.format("Regular pattern: %.2fs average interval, %d events", 
                        avgInterval, intervals.size + 1)
                ))
            }
            // Reached when cv is at least 0.35; three or fewer intervals count as a burst, and
            // anything more falls to the intermittent case, which spans first to last onset,
            // including dropped ones.
            intervals.size <= 3 -> {
                // Few events, irregular
                patterns.add(AudioPattern(
                    PatternType.BURST,
                    null,
                    "${intervals.size + 1} signals in quick succession"
                ))
            }
            else -> {
                // Irregular pattern
                patterns.add(AudioPattern(
                    PatternType.INTERMITTENT,
                    avgInterval,
                    String.format("Irregular pattern: ${intervals.size + 1} events over %.1fs", 
                        onsetEvents.last().timestamp - onsetEvents.first().timestamp)
                ))
            }
        }
        
        // Check for Morse-like patterns (short-long intervals)
        if (intervals.size >= 3) {
            // Runs alongside whichever category was chosen, so one fingerprint can report two
            // patterns.
            val morsePattern = detectMorsePattern(intervals)
            if (morsePattern != null) {
                patterns.add(morsePattern)
            }
        }
        
        return patterns
    }
    
    /**
     * Attempt to detect Morse code-like patterns
     */
    private fun detectMorsePattern(intervals: List<Double>): AudioPattern? {
        if (intervals.size < 3) return null
        
        // Look for short and long intervals (dots and dashes)
        val sorted = intervals.sorted()
        // For even sizes this takes the upper middle element.
        val median = sorted[sorted.size / 2]
        
        // For intervals 1.0, 1.1, 0.9 the median is 1.0, giving "− − ·" with 1 short and 2 long;
        // if all intervals are equal, nothing is short and null is returned.
        val shortCount = intervals.count { it < median }
        val longCount = intervals.count { it >= median }
        
        if (shortCount > 0 && longCount > 0) {
            // Could be Morse-like
            val pattern = intervals.map { if (it < median) "·" else "−" }.joinToString(" ")
            return AudioPattern(
                PatternType.MORSE_LIKE,
                null,
                "Pattern: $pattern ($shortCount short, $longCount long)"
            )
        }
        
        return null
    }
    
    /**
     * Calculate standard deviation
     */
    private fun calculateStdDev(values: List<Double>, mean: Double): Double {
        if (values.isEmpty()) return 0.0
        // Population variance, dividing by the count rather than count − 1.
        val variance = values.map { (it - mean) * (it - mean) }.average()
        return sqrt(variance)
    }
    
    /**
     * Reset analysis state
     */
    fun reset() {
        // magnitudeSpectrum and fftBuffer are left alone because performRealFFT overwrites them on
        // every call.
        synchronized(lock) {
            visualizationBufferIndex = 0
            visualizationBuffer.fill(0f)
            onsetEvents.clear()
            totalSamples = 0
            totalSquaredSum = 0.0
            peakAmplitude = 0.0
            zeroCrossings = 0
            previousSample = 0.0
            frequencyAccumulator.fill(0.0)
            fftFrameCount = 0
        }
    }
}
