package ai.zalvitor.voicechat

import ai.zalvitor.voicechat.watch.WatchDataManager
import android.Manifest
import android.view.View
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AudioListenActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val chat = MockWebServer()

    @Before
    fun setUp() {
        chat.start()
        System.setProperty("voicechat.chat.url", chat.url("/").toString().trimEnd('/'))
        ShadowAudioRecord.setSource(toneSource { n -> 0.5 * sin(2 * PI * 1000 * n / 44100) })
    }

    @After
    fun tearDown() {
        AudioListenManager.cancelAll()
        WatchDataManager.shutdown()
        ShadowAudioRecord.clearSource()
        chat.shutdown()
    }

    private fun openFromMainScreen(): AudioListenActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.listenButton).performClick()
        return Robolectric.buildActivity(AudioListenActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun AudioListenActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun waitForOneSecondRecorded() =
        waitFor { (AudioListenManager.listenState.value as? AudioListenState.Recording)?.durationSeconds ?: 0.0 >= 1.0 }

    @Test
    fun listensShowsTheSignalAndShowsTheChatAnalysis() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.enqueue(MockResponse().setBody("""{"response": "A steady 1 kHz tone."}"""))
        val screen = openFromMainScreen()

        waitForOneSecondRecorded()
        assertTrue(screen.text(R.id.recordingStatsText).matches(Regex("0:01 \\| 0[.,]\\d MB")))
        assertTrue(screen.text(R.id.patternIndicatorText).startsWith("Signal detected | RMS: 0.35"))
        assertEquals("STOP LISTENING", screen.text(R.id.stopButton))

        val stop = screen.findViewById<TextView>(R.id.stopButton)
        stop.performClick()
        assertEquals("PROCESSING...", stop.text.toString())
        assertFalse(stop.isEnabled)
        waitFor { AudioListenManager.listenState.value !is AudioListenState.Analyzing }

        assertEquals("Analysis Complete", screen.text(R.id.statusText))
        assertEquals("A steady 1 kHz tone.", screen.text(R.id.analysisResultText))
        assertTrue(screen.text(R.id.technicalDetailsText).contains("Dominant frequencies: 990 Hz"))
        assertEquals("RECORD AGAIN", stop.text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.closeButton).visibility)

        val request = chat.takeRequest()
        assertEquals("/api/chat", request.path)
        assertEquals("default", request.getHeader("X-Tenant-ID"))
        assertTrue(request.getHeader("Authorization")!!.startsWith("Bearer "))
        assertTrue(JSONObject(request.body.readUtf8()).getString("message").contains("Patterns: Continuous"))

        stop.performClick()
        assertTrue(AudioListenManager.listenState.value is AudioListenState.Recording)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.resultsScrollView).visibility)
        screen.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun chatFailureShowsTheErrorAndOffersTryAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.enqueue(MockResponse().setResponseCode(500))
        val screen = openFromMainScreen()

        waitForOneSecondRecorded()
        val stop = screen.findViewById<TextView>(R.id.stopButton)
        stop.performClick()
        waitFor { AudioListenManager.listenState.value !is AudioListenState.Analyzing }

        assertEquals("Error: Chat backend answered 500", screen.text(R.id.statusText))
        assertEquals("Chat backend answered 500", ShadowToast.getTextOfLatestToast())
        assertEquals("TRY AGAIN", stop.text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.closeButton).visibility)
        stop.performClick()
        assertTrue(AudioListenManager.listenState.value is AudioListenState.Recording)
    }

    @Test
    fun withoutMicrophonePermissionTheScreenCloses() {
        val screen = openFromMainScreen()

        assertEquals("Microphone permission required", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertEquals(AudioListenState.Idle, AudioListenManager.listenState.value)
    }

    @Test
    fun recordingStopsByItselfAtTheDurationLimitAndIsAnalysed() {
        // Robolectric's own microphone hears silence as fast as it is read.
        ShadowAudioRecord.clearSource()
        chat.enqueue(MockResponse().setBody("""{"response": "Silence."}"""))

        AudioListenManager.startListening(app)
        val deadline = System.currentTimeMillis() + 60_000
        while (AudioListenManager.listenState.value !is AudioListenState.Results && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }

        val results = AudioListenManager.listenState.value as AudioListenState.Results
        assertEquals(300.0, results.fingerprint.durationSeconds, 0.05)
        assertEquals("Silence.", results.analysis)
    }
}
