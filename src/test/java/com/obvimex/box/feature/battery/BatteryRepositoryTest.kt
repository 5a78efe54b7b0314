/*
 * Feeds sticky ACTION_BATTERY_CHANGED broadcasts and a shadow current reading into
 * BatteryRepository.recordSnapshot. It checks the formatted snapshot, the stored history, and the
 * size of the chart image BatteryChartRenderer writes. GraphicsMode NATIVE makes Robolectric draw
 * and decode real bitmaps.
 */
package com.obvimex.box.feature.battery

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BatteryRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Level 45 of scale 50 gives 90%. The voltage is in millivolts, and sendStickyBroadcast keeps
     * the intent for the repository to read later.
     */
    private fun battery(voltageMv: Int) = context.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, voltageMv)
    )

    @Test
    fun recordingAddsThePowerSampleThatTheChartDraws() {
        battery(voltageMv = 4000)
        // CURRENT_NOW is in microamperes: 500,000 µA at 4.0 V is 0.5 A × 4 V = 2 W, shown as
        // +2.00W while charging.
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 500_000L)

        val (snapshot, history) = BatteryRepository.recordSnapshot(context)

        assertEquals("90%", snapshot.levelText)
        assertEquals("充电中", snapshot.status)
        assertEquals("+2.00W", snapshot.powerText)
        assertEquals(2.0f, history.last().powerWatts)
        assertEquals(history, BatteryRepository.readHistory(context))
        val chart = BatteryChartRenderer.renderChartUri(context, history)
        // The chart is read back through its content URI and decoded to check its 1200 × 720 size.
        val image = context.contentResolver.openInputStream(chart)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(1200, image.width)
        assertEquals(720, image.height)
    }

    @Test
    fun readingsWithoutPowerAreNotRecorded() {
        // A voltage of -1 yields no power value, so the snapshot shows --W and the history stays
        // as it was.
        battery(voltageMv = -1)
        val before = BatteryRepository.readHistory(context)

        val (snapshot, history) = BatteryRepository.recordSnapshot(context)

        assertEquals("--W", snapshot.powerText)
        assertEquals(before, history)
    }
}
