package ai.zalvitor.voicechat

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioProcessorTest {

    private val sampleRate = 44100
    private val bufferSize = 2048

    /** Feeds buffers of a 1 kHz tone at half scale where loud(bufferIndex), silence elsewhere. */
    private fun fingerprint(buffers: Int, loud: (Int) -> Boolean): AudioFingerprint {
        val processor = AudioProcessor(sampleRate)
        val buffer = ShortArray(bufferSize)
        var n = 0L
        repeat(buffers) { b ->
            for (i in buffer.indices) {
                val sample = if (loud(b)) 0.5 * sin(2 * PI * 1000 * n / sampleRate) else 0.0
                buffer[i] = (sample * Short.MAX_VALUE).toInt().toShort()
                n++
            }
            processor.processBuffer(buffer, bufferSize)
        }
        return processor.generateFingerprint()
    }

    @Test
    fun pureToneIsDominantWithinOneBinAndContinuous() {
        val fingerprint = fingerprint(44) { true }

        val strongest = fingerprint.dominantFrequencies.first()
        assertTrue("got ${strongest.frequency} Hz", abs(strongest.frequency - 1000) <= sampleRate / bufferSize)
        assertEquals(2.04, fingerprint.durationSeconds, 0.01)
        assertEquals(listOf(PatternType.CONTINUOUS), fingerprint.patterns.map { it.type })
        assertEquals("Continuous or very rapid signal", fingerprint.patterns.single().sequence)
    }

    @Test
    fun regularBeepsRepeatWithTheirInterval() {
        // Two loud buffers out of every eleven: one beep each 22528 samples (0.511 s).
        val fingerprint = fingerprint(11 * 6) { it % 11 < 2 }

        val repeating = fingerprint.patterns.first { it.type == PatternType.REPEATING }
        assertEquals(22528.0 / sampleRate, repeating.interval!!, 0.001)
        assertTrue(repeating.sequence!!.startsWith("Highly regular pattern: 0.51s interval, 6 repetitions"))
    }

    @Test
    fun shortAndLongGapsAreMorseLike() {
        val beepStarts = setOf(0, 9, 35, 44, 70)
        val fingerprint = fingerprint(80) { it in beepStarts || it - 1 in beepStarts }

        assertEquals(listOf(PatternType.INTERMITTENT, PatternType.MORSE_LIKE), fingerprint.patterns.map { it.type })
        assertEquals("Pattern: · − · − (2 short, 2 long)", fingerprint.patterns[1].sequence)
    }

    @Test
    fun silenceHasNoPatternNorFrequency() {
        val fingerprint = fingerprint(20) { false }

        assertTrue(fingerprint.patterns.isEmpty())
        assertTrue(fingerprint.dominantFrequencies.isEmpty())
        assertEquals(-200.0, fingerprint.peakVolume, 0.001)
    }
}
