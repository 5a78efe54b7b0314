/*
 * Checks that HapticTesterPlayAction, given a waveform and numeric settings, stores the choices
 * and plays that waveform on the default vibrator. The shadow vibrator records the resulting
 * timing pattern, and the status and tester state are read back from the passed states.
 */
package com.obvimex.box.feature.haptictester

import android.content.Context
import android.os.VibratorManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.feature.wallpaper.ui.HapticTesterPlayAction
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticTesterPlayTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun playSavesTheSettingsAndVibratesThatWaveform() {
        val vibrator = context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The shadow vibrator reports a vibrator with amplitude control, so the action has
        // something to play on.
        shadowOf(vibrator).setHasVibrator(true)
        shadowOf(vibrator).setHasAmplitudeControl(true)
        val prefs = SharedPreferencesManager.getInstance(context)
        val testerState = mutableStateOf(IcyHapticTester.state(context))
        val status = mutableStateOf("")

        // The 500f is the duration in ms, as the saved preference confirms; the pattern works out
        // as 0 ms delay, 0.24 × 500 = 120 ms on, 55 ms off, then 0.30 × 500 = 150 ms on.
        HapticTesterPlayAction(
            context, prefs,
            mutableStateOf(IcyHapticTester.WAVE_DOUBLE), mutableStateOf(50f), mutableStateOf(500f),
            testerState, status,
        ).invoke()

        // Double: 24 % of the duration, a 55 ms gap, then 30 %.
        assertArrayEquals(longArrayOf(0, 120, 55, 150), shadowOf(vibrator).pattern)
        // The status text names the double-tap waveform being played.
        assertEquals("正在播放：双击回弹", status.value)
        // testerState is updated to the chosen waveform.
        assertEquals(IcyHapticTester.WAVE_DOUBLE, testerState.value.waveformId)
        assertEquals(500, prefs.getHapticTesterDuration())
    }
}
