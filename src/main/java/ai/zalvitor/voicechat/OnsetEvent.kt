package ai.zalvitor.voicechat

/**
 * A loud buffer: the time in seconds at its end and its peak amplitude.
 */
data class OnsetEvent(
    val timestamp: Double,
    val amplitude: Double
)
