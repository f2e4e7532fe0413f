/*
 * One detected pattern of a PatternType, with an optional interval and sequence.
 */
package ai.zalvitor.voicechat

data class AudioPattern(
    val type: PatternType,
    val interval: Double?,
    val sequence: String?
)
