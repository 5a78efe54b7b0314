package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class MusicPadConfigSectionTest {
    @get:Rule
    val composeRule = createComposeRule()

    @Test
    fun tappingAMidNoteSoundsThatPitch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        composeRule.setContent { ToolFeaturePage(ToolboxFeature.MUSIC_PAD) {} }

        // Rows are high, mid, low: the second "5" is mid 5, G4.
        composeRule.onAllNodesWithText("5")[1].performClick()

        val sample = File(context.cacheDir, "music_pad_piano_v3/mid_5.wav")
        val expectedBytes = 44L + (44_100 * 1.35).toInt() * 2L
        runCatching { composeRule.waitUntil(20_000) { sample.length() == expectedBytes } }.onFailure {
            println("DIAG " + sample.parentFile?.listFiles()?.joinToString { f -> f.name + ":" + f.length() } + " threads=" + Thread.getAllStackTraces().keys.filter { t -> t.name.contains("music") }.map { t -> t.name + " " + Thread.getAllStackTraces()[t]!!.take(8).joinToString(" < ") })
            throw it
        }
        val wav = ByteBuffer.wrap(sample.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44_100, wav.getInt(24))
        val samples = DoubleArray(8_192) { wav.getShort(44 + it * 2).toDouble() }
        val g4 = 440.0 * 2.0.pow(-2 / 12.0)
        val semitone = 2.0.pow(1 / 12.0)
        assertTrue(power(samples, g4) > 10 * power(samples, g4 * semitone))
        assertTrue(power(samples, g4) > 10 * power(samples, g4 / semitone))
    }

    /** Goertzel power of one frequency in the 44.1 kHz samples. */
    private fun power(samples: DoubleArray, frequency: Double): Double {
        val coefficient = 2 * cos(2 * PI * frequency / 44_100)
        var previous = 0.0
        var beforePrevious = 0.0
        samples.forEach { value ->
            val current = value + coefficient * previous - beforePrevious
            beforePrevious = previous
            previous = current
        }
        return previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious
    }
}
