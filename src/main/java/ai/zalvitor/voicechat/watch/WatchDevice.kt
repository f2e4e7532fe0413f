package ai.zalvitor.voicechat.watch

/**
 * Data class representing a watch device
 */
data class WatchDevice(
    val deviceId: String,
    val deviceName: String?,
    val lastSeen: Long,
    val connectionStatus: String
)
