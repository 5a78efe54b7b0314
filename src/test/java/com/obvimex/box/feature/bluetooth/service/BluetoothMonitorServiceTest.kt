/*
 * Starts BluetoothMonitorService with two bonded devices, overlays allowed and a popup profile
 * saved for the first device only. A test then sends ACL_CONNECTED for one device and looks for
 * the popup among the views added to the window manager. The configured device must produce one
 * overlay showing its profile title; the other must produce none.
 */
package com.obvimex.box.feature.bluetooth.service

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.bluetooth.data.local.BluetoothPopupLocalDataSource
import com.obvimex.box.feature.bluetooth.data.model.BluetoothPopupProfile
import com.obvimex.box.feature.bluetooth.data.repository.BluetoothPopupRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The devices are bonded through ShadowBluetoothAdapter; a connection is the system's
 * ACL_CONNECTED broadcast for that device.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothMonitorServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val configured = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
    private val unconfigured = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
    /**
     * Only TYPE_APPLICATION_OVERLAY views count, so other windows the app adds are ignored.
     */
    private val overlayViews: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    @Before
    fun startMonitor() {
        // Permission, overlay access, bonded devices, the popup switch and the profile are all set
        // before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(adapter).setBondedDevices(setOf(configured, unconfigured))
        SharedPreferencesManager(app).setBluetoothPopupEnabled(true)
        BluetoothPopupRepository(BluetoothPopupLocalDataSource(app)).saveProfile(
            BluetoothPopupProfile(deviceAddress = "AA:BB:CC:DD:EE:01", deviceName = "车载音箱", title = "欢迎上车")
        )
        // start returns true and queues its intent; Robolectric does not run the service, so it is
        // built from that intent and taken through onCreate and onStartCommand (flags 0, start id
        // 1).
        assertTrue(BluetoothMonitorService.start(app))
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(BluetoothMonitorService::class.java, started).create().startCommand(0, 1)
    }

    private fun connect(device: BluetoothDevice) {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // Idling the main looper delivers the broadcast and lets the service add its popup view
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun configuredDeviceConnectingShowsItsPopup() {
        connect(configured)

        val hits = ArrayList<View>()
        // single() also requires exactly one overlay view to exist.
        overlayViews.single().findViewsWithText(hits, "欢迎上车", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, hits.size)
    }

    @Test
    fun unconfiguredDeviceConnectingShowsNothing() {
        connect(unconfigured)

        assertTrue(overlayViews.isEmpty())
    }
}
