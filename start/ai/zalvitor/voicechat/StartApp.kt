// The app's start under Robolectric, its host here (not part of the test run): the README's start
// command runs it. It plays the host's part only: the stand-in servers, the user's permission
// grants, the disk, Bluetooth and a microphone that hears a beeping tone.
package ai.zalvitor.voicechat

import ai.zalvitor.voicechat.watch.WatchDataReceiver
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowStatFs
import stubs.ChatBackendStandIn
import stubs.SensorServerReplacement
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Both servers listen on free loopback ports, and their URLs reach the app through system
        // properties that are set before any activity is built.
        System.setProperty("voicechat.chat.url", ChatBackendStandIn.start())
        System.setProperty("voicechat.upload.url", SensorServerReplacement.start())
        val app = RuntimeEnvironment.getApplication()
        // 500,000 free blocks is well above the storage floor, so readings are not refused.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // At 44,100 samples a second, 22,050 samples are half a second and 4,410 are a tenth. The
        // result is a 1 kHz tone at half amplitude for 0.1 s out of every 0.5 s, with silence in
        // between.
        ShadowAudioRecord.setSource(toneSource { index -> if (index % 22050 < 4410) 0.5 * sin(2 * PI * 1000 * index / 44100) else 0.0 })

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(main).lastRequestedPermission
        // The permissions are granted before the result callback on the next lines, so checks made
        // inside it see them as held.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        val receiver = Robolectric.buildService(WatchDataReceiver::class.java).create().get()
        // Binding to WatchDataReceiver hands out the binder of this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WatchDataReceiver::class.java), receiver.onBind(null))
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The start intent recorded for the app is delivered to the receiver by hand.
        receiver.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        val notificationManager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notificationText = { notificationManager.allNotifications.joinToString { it.extras.getString(Notification.EXTRA_TEXT).orEmpty() } }
        waitFor { notificationText() != "Starting..." }
        printScreen("Main screen", main.window.decorView)
        println("   notification: " + notificationText())

        main.findViewById<View>(R.id.listenButton).performClick()
        val listen = Robolectric.buildActivity(AudioListenActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Recording must reach two seconds of audio, which spans several tone bursts.
        waitFor { (AudioListenManager.listenState.value as? AudioListenState.Recording)?.durationSeconds ?: 0.0 >= 2.0 }
        printScreen("Listen screen, recording", listen.window.decorView)

        listen.findViewById<View>(R.id.stopButton).performClick()
        waitFor { AudioListenManager.listenState.value !is AudioListenState.Analyzing }
        printScreen("Listen screen, results", listen.window.decorView)
        // The source is cleared so later AudioRecord reads no longer get the tone.
        ShadowAudioRecord.clearSource()
    }
}

/** A microphone that hears signal(sampleIndex), paced to about four times real time. */
fun toneSource(signal: (Long) -> Double) = object : ShadowAudioRecord.AudioRecordSource {
    private var index = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(10)
        // index lives in the object, so the signal carries on across reads. The samples from -1 to
        // 1 are scaled to the 16-bit range.
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (signal(index++) * Short.MAX_VALUE).toInt().toShort()
        return sizeInShorts
    }
}

/** Runs the main looper until condition holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    do {
        // Idling runs the queued main-looper tasks, and the sleep gives background threads time to
        // post more.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) break
        Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
    // A last idle runs whatever was posted after the final check, whether the condition held or
    // the deadline passed.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text of every shown view, in screen order. */
fun screenText(view: View): List<String> = when {
    // A hidden view hides its whole subtree.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    // Children are visited depth first in child order, which gives screen order for plain layouts.
    view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    else -> emptyList()
}

private fun printScreen(title: String, view: View) {
    println("== $title")
    screenText(view).forEach { println("   $it") }
}
