package ai.zalvitor.voicechat.watch

/**
 * Data class representing an SOS button event from the watch
 */
data class WatchSosEvent(
    val id: Long? = null,
    val watchDeviceId: String,
    val timestamp: Long,
    val buttonState: String,
    val latitude: Double,
    val longitude: Double,
    val receivedAt: Long = System.currentTimeMillis(),
    val syncedToCloud: Boolean = false,
    val syncAttempts: Int = 0
)
