package ai.zalvitor.voicechat

/**
 * Kinds of pattern that AudioProcessor reports in an AudioPattern.
 */
enum class PatternType {
    CONTINUOUS,
    REPEATING,
    BURST,
    INTERMITTENT,
    MORSE_LIKE
}
