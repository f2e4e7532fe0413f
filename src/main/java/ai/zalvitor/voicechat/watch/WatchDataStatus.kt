package ai.zalvitor.voicechat.watch

/**
 * Watch data status
 */
data class WatchDataStatus(
    val isServiceRunning: Boolean,
    val isConnected: Boolean,
    val connectedDeviceId: String?,
    val lastSyncTime: Long?,
    val pendingRecords: Int,
    val storageStats: StorageStats,
    val lastError: String?
)
