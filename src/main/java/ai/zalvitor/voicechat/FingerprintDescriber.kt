package ai.zalvitor.voicechat

/**
 * Turns an AudioFingerprint into readable "key: value" details, in a fixed order.
 */
object FingerprintDescriber {

    fun getTechnicalDetails(fingerprint: AudioFingerprint): Map<String, String> {
        val frequencies = fingerprint.dominantFrequencies.joinToString(", ") { "${it.frequency} Hz" }
        val patterns = fingerprint.patterns.joinToString("; ") { it.sequence ?: it.type.name }
        return linkedMapOf(
            "Duration" to String.format("%.1f s", fingerprint.durationSeconds),
            "Average volume" to String.format("%.1f dB", fingerprint.averageVolume),
            "Peak volume" to String.format("%.1f dB", fingerprint.peakVolume),
            "Dominant frequencies" to frequencies.ifEmpty { "none" },
            "Patterns" to patterns.ifEmpty { "none" },
            "RMS energy" to String.format("%.4f", fingerprint.features.rmsEnergy),
            "Zero-crossing rate" to String.format("%.4f", fingerprint.features.zcr),
            "Spectral centroid" to String.format("%.1f Hz", fingerprint.features.spectralCentroid)
        )
    }
}
