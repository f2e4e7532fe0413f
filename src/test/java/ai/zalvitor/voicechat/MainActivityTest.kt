package ai.zalvitor.voicechat

import ai.zalvitor.voicechat.phone.PhoneSensorCollector
import ai.zalvitor.voicechat.watch.WatchDataManager
import ai.zalvitor.voicechat.watch.WatchDataReceiver
import android.Manifest
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun tearDown() {
        WatchDataManager.shutdown()
        PhoneSensorCollector.stop()
    }

    @Test
    fun startInitialisesStartsTheReceiverAndOpensTheListenScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("default", TenantManager.currentTenantId)
        assertNull(WatchDataManager.getStatus().lastError)
        assertEquals(WatchDataReceiver::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(PhoneSensorCollector.isRunning())

        main.findViewById<View>(R.id.listenButton).performClick()
        assertEquals(AudioListenActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
