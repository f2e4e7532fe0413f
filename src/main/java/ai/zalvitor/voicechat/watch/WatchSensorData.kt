/*
 * Holds one sensor reading from a watch, with fields that mirror the columns of the sensor data
 * table. equals and hashCode are written out because a data class compares a FloatArray property
 * by reference. Here values is compared and hashed by content instead.
 */
package ai.zalvitor.voicechat.watch

/**
 * Data class representing a sensor reading from the watch
 */
data class WatchSensorData(
    val id: Long? = null,
    val watchDeviceId: String,
    val timestamp: Long,
    val sensorType: Int,
    val sensorName: String,
    val values: FloatArray,
    val accuracy: Int,
    val latitude: Double,
    val longitude: Double,
    val locationAccuracy: Float,
    val locationSource: String,
    val receivedAt: Long = System.currentTimeMillis(),
    val syncedToCloud: Boolean = false,
    val syncAttempts: Int = 0,
    val lastSyncError: String? = null
) {
    /**
     * The exact runtime class is checked first, then every property is compared; values uses
     * contentEquals, so [1f, 2f] in two separate arrays counts as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WatchSensorData
        return id == other.id &&
               watchDeviceId == other.watchDeviceId &&
               timestamp == other.timestamp &&
               sensorType == other.sensorType &&
               sensorName == other.sensorName &&
               values.contentEquals(other.values) &&
               accuracy == other.accuracy &&
               latitude == other.latitude &&
               longitude == other.longitude &&
               locationAccuracy == other.locationAccuracy &&
               locationSource == other.locationSource &&
               receivedAt == other.receivedAt &&
               syncedToCloud == other.syncedToCloud &&
               syncAttempts == other.syncAttempts &&
               lastSyncError == other.lastSyncError
    }

    /**
     * Each field is folded in declaration order with multiplier 31, covering the same fields that
     * equals compares, so equal readings hash alike; a null id or lastSyncError contributes 0.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + watchDeviceId.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + sensorType
        result = 31 * result + sensorName.hashCode()
        // contentHashCode keeps the hash consistent with contentEquals; an array's own hashCode
        // would differ for two arrays with equal contents.
        result = 31 * result + values.contentHashCode()
        result = 31 * result + accuracy
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + locationAccuracy.hashCode()
        result = 31 * result + locationSource.hashCode()
        result = 31 * result + receivedAt.hashCode()
        result = 31 * result + syncedToCloud.hashCode()
        result = 31 * result + syncAttempts
        result = 31 * result + (lastSyncError?.hashCode() ?: 0)
        return result
    }
}
