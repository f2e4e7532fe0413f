/*
 * Summary of one recording, as returned by generateFingerprint and sent to the chat backend for
 * analysis.
 */
package ai.zalvitor.voicechat

data class AudioFingerprint(
    val durationSeconds: Double,
    val averageVolume: Double,
    val peakVolume: Double,
    val dominantFrequencies: List<FrequencyPeak>,
    val patterns: List<AudioPattern>,
    val features: AudioFeatures
)
