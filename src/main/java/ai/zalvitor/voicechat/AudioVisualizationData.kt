package ai.zalvitor.voicechat

/**
 * Real-time audio visualization data returned from AudioProcessor
 */
data class AudioVisualizationData(
    val waveformAmplitudes: FloatArray,  // Raw waveform samples
    val frequencySpectrum: FloatArray,   // FFT magnitude data for frequency bands
    val rmsVolume: Double               // Current RMS volume level
) {
    /**
     * Overridden because data class equality compares arrays by reference. This version compares
     * their contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioVisualizationData

        if (!waveformAmplitudes.contentEquals(other.waveformAmplitudes)) return false
        if (!frequencySpectrum.contentEquals(other.frequencySpectrum)) return false
        return rmsVolume == other.rmsVolume
    }

    /**
     * Must stay consistent with equals, so it hashes array contents rather than references.
     */
    override fun hashCode(): Int {
        var result = waveformAmplitudes.contentHashCode()
        result = 31 * result + frequencySpectrum.contentHashCode()
        result = 31 * result + rmsVolume.hashCode()
        return result
    }
}
