/*
 * Tests the status board snapshot. It checks the memory use text and battery temperature built
 * from shadowed ActivityManager memory info and a sticky battery broadcast, and it expects dashes
 * when no battery reading exists.
 */
package com.obvimex.box.feature.statusboard

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IcyStatusBoardTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun snapshotShowsMemoryUseAndBatteryTemperature() {
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                // 8L shl 30 is 8 GiB total and 2L shl 30 is 2 GiB available, so 6 of 8 GiB are
                // used, which is 75 percent.
                totalMem = 8L shl 30
                availMem = 2L shl 30
            }
        )
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 365 reads as 36.5.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 365))

        val snapshot = IcyStatusBoard.readSnapshot(context)

        assertEquals("6.0 GB / 8.0 GB", snapshot.memoryText)
        assertEquals(75, snapshot.memoryUsedPercent)
        assertEquals("36.5℃", snapshot.batteryTemperatureText)
    }

    @Test
    fun missingReadingsShowDashes() {
        // This test sends no sticky battery broadcast, so the snapshot has no temperature to show.
        val snapshot = IcyStatusBoard.readSnapshot(context)

        assertEquals("--", snapshot.batteryTemperatureText)
    }
}
