/*
 * Drives IcyHapticDeviceSession end to end against an IcyTouchDevice installed into the app: scan,
 * connect, send a click, then compare the packet the device decoded with the IcyHapticProtocol
 * constants. The session's state flow carries the scan results, status text and last command. The
 * main looper must be idled after connecting and after sending, so the queued callbacks reach that
 * state before it is read.
 */
package com.obvimex.box.feature.haptic

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.haptic.IcyTouchDevice

@RunWith(RobolectricTestRunner::class)
class IcyHapticDeviceSessionTest {

    @Test
    fun clickReachesTheDeviceAsTheBuiltPacketAndItsStatusComesBack() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both Bluetooth runtime permissions are granted before the session scans or connects.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val device = IcyTouchDevice().install(app)

        IcyHapticDeviceSession.startScan(app)
        // single() fails unless the scan found exactly one device.
        val found = IcyHapticDeviceSession.state.value.devices.single()
        assertEquals(device.address, found.address)
        IcyHapticDeviceSession.connect(app, found.address)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("设备就绪", IcyHapticDeviceSession.state.value.statusText)
        // A successful connect remembers the device address in preferences.
        assertEquals(device.address, SharedPreferencesManager.getInstance(app).getHapticLastDeviceAddress())

        // True means the click was handed to the device.
        assertTrue(IcyHapticDeviceSession.sendClick(app))
        shadowOf(Looper.getMainLooper()).idle()

        // What the device decoded is the click the controller builds: both motors, waveform 1,
        // intensity 160, 35 ms, played at once.
        val packet = device.packets.single()
        assertEquals(IcyTouchDevice.COMMAND_PLAY, packet.command)
        assertEquals(IcyHapticProtocol.MOTOR_BOTH, packet.motorMask)
        assertEquals(IcyHapticProtocol.WAVE_CLICK, packet.waveformId)
        assertEquals(160, packet.intensity)
        assertEquals(35, packet.durationMs)
        assertEquals(IcyHapticProtocol.FLAG_IMMEDIATE, packet.flags)
        // The device's status notification replaces the status text.
        assertEquals("#${packet.sequence} 播放波形 1 · 马达 3 · 35ms", IcyHapticDeviceSession.state.value.statusText)
        // The last command is recorded under the click's label.
        assertEquals("点击", IcyHapticDeviceSession.state.value.lastCommand)
    }
}
