package ai.zalvitor.voicechat

/**
 * One peak of the averaged spectrum: the bin's frequency in Hz and its mean magnitude.
 */
data class FrequencyPeak(
    val frequency: Int,
    val amplitude: Double
)
