/*
 * Tests that resetting the audio tuner while it is on puts every equalizer band back to the levels
 * the shadowed device reports. tunerEffect reads the tuner's private static equalizer by
 * reflection, so the test checks the effect's band levels as well as the returned state.
 */
package com.obvimex.box.feature.tuner

import android.content.Context
import android.media.audiofx.Equalizer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import stubs.audio.EqualizerDeviceShadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EqualizerDeviceShadow::class])
class IcyAudioTunerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The tuner's one global effect, which it keeps to itself. */
    private fun tunerEffect(): Equalizer = ReflectionHelpers.getStaticField(IcyAudioTuner::class.java, "equalizer")

    @Test
    fun resetWithTheTunerOnPutsTheBandsBackToTheDevicesLevels() {
        val deviceLevels = EqualizerDeviceShadow.deviceLevelsMb.map { it.toInt() }
        // Off first: the tuner is one object per process, and this drops an effect left from earlier tests.
        IcyAudioTuner.setEnabled(context, false)
        IcyAudioTuner.setEnabled(context, true)
        // Band 0 is set to 600 millibels. Before the reset, both the returned state and the effect
        // itself must hold that value.
        assertEquals(600, IcyAudioTuner.setBandLevel(context, 0, 600).bands[0].levelMb)
        assertEquals(600, tunerEffect().getBandLevel(0).toInt())

        val state = IcyAudioTuner.reset(context)

        assertTrue(state.enabled)
        assertEquals(deviceLevels, state.bands.map { it.levelMb })
        // After the reset, the effect's level for each band must match the device level, just as
        // the state's levels do.
        assertEquals(deviceLevels, state.bands.indices.map { tunerEffect().getBandLevel(it.toShort()).toInt() })
    }
}
