package com.obvimex.box.feature.speedtest

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.speedtest.SpeedTestStandInServer

@RunWith(RobolectricTestRunner::class)
class IcySpeedTesterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var server: SpeedTestStandInServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    @Test
    fun aTestAgainstTheStandInReportsTheBytesItMoved() {
        // also keeps the server in the field, so stopServer stops it even when an assertion fails.
        val standIn = SpeedTestStandInServer.startForApp(context).also { server = it }

        val result = IcySpeedTester.runFullTest(context)

        assertTrue(result.success)
        assertEquals("测速完成", result.message)
        assertEquals(25_000_000L, result.downloadedBytes)
        // The latency probe fetches one byte on top of the download.
        assertEquals(25_000_001L, standIn.bytesServed.get())
        assertEquals(standIn.bytesReceived.get(), result.uploadedBytes)
        assertEquals(12_000_000L, result.uploadedBytes)
        assertTrue(result.latencyMillis > 0)
        // The new result must be the first entry in the history.
        assertEquals(result.id, IcySpeedTester.history(context).first().id)
    }

    @Test
    fun aServerThatDoesNotAnswerGivesAFailedResult() {
        // Port 0 makes the OS pick a free port. Closing the socket right away leaves that port
        // with no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("speed_test_base_url", "http://127.0.0.1:$closedPort/").commit()

        val result = IcySpeedTester.runFullTest(context)

        assertFalse(result.success)
        assertTrue(result.message, result.message.startsWith("测速失败："))
        assertEquals(0L, result.downloadedBytes)
    }
}
