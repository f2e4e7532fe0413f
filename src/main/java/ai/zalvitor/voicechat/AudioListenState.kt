/*
 * States published by AudioListenManager: idle, recording progress in seconds and MiB, an analysis
 * stage message, results or an error.
 */
package ai.zalvitor.voicechat

sealed class AudioListenState {
    object Idle : AudioListenState()
    data class Recording(val durationSeconds: Double, val fileSizeMb: Double) : AudioListenState()
    data class Analyzing(val stage: String) : AudioListenState()
    data class Results(
        val analysis: String,
        val fingerprint: AudioFingerprint
    ) : AudioListenState()
    data class Error(val message: String) : AudioListenState()
}
