/*
 * Holds three numeric audio measures: rmsEnergy, zcr and spectralCentroid.
 */
package ai.zalvitor.voicechat

data class AudioFeatures(
    val rmsEnergy: Double,
    val zcr: Double,
    val spectralCentroid: Double
)
