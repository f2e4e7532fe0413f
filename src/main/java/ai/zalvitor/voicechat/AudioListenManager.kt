package ai.zalvitor.voicechat

private const val PREFERRED_SAMPLE_RATE = 44100
private const val FALLBACK_SAMPLE_RATE = 16000

// Mono input channel
private const val CHANNEL_CONFIG = 16

// 16-bit PCM encoding
private const val AUDIO_FORMAT = 2
/**
 * Two bytes per sample, matching the 16-bit format above.
 */
private const val BYTES_PER_SAMPLE = 2

private const val MAX_DURATION_SECONDS = 300
/**
 * 50 * 1024 * 1024 bytes.
 */
private const val MAX_FILE_SIZE_BYTES = 52428800
/**
 * About 30 refreshes per second.
 */
private const val VIZ_UPDATE_INTERVAL_MS = 33L

private const val RUGGED_EDGE_BASE_URL = "https://db2.chatbackend.example"
private const val CHAT_ENDPOINT = "/api/chat"
private const val SEARCH_ENDPOINT = "/search"
