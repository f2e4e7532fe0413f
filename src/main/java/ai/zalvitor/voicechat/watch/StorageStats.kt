package ai.zalvitor.voicechat.watch

/**
 * Storage statistics
 */
data class StorageStats(
    val totalRecords: Int,
    val unsyncedRecords: Int,
    val syncedRecords: Int,
    val freeSpaceBytes: Long,
    val freeSpaceMB: Long,
    val databaseSizeBytes: Long
)
