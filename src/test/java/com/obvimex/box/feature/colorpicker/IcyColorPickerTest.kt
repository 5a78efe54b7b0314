/*
 * Checks IcyEnvironmentColorPicker.analyze on drawn bitmaps. It also checks that
 * IcySilentCameraColorSampler.sample fails without camera permission. GraphicsMode NATIVE gives
 * real bitmap pixels, so analyze reads the colours that were drawn.
 */
package com.obvimex.box.feature.colorpicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IcyColorPickerTest {

    @Test
    fun sampleColoursComeFromTheFrame() {
        // A camera frame: mostly teal, with a small orange spot.
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0, 128, 128)) }
        // The 64 × 48 spot covers 3,072 of 307,200 pixels, exactly 1% of the frame.
        Canvas(frame).drawRect(0f, 0f, 64f, 48f, Paint().apply { color = Color.rgb(200, 100, 0) })

        val result = IcyEnvironmentColorPicker.analyze(frame)

        assertEquals(Color.rgb(0, 128, 128), result.environmentColor)
        assertEquals(Color.rgb(200, 100, 0), result.accentColor)
        // 1% of the samples are orange: the average moves a little from teal towards it.
        assertEquals(Color.rgb(2, 127, 126), result.averageColor)
        assertEquals(result.beautifiedColor, result.palette.first())
        assertEquals(5, result.palette.size)
    }

    @Test
    fun fullyTransparentFrameGivesTheDefaultColours() {
        // A new ARGB_8888 bitmap is all zero, so fully transparent, and must give defaultResult as
        // it is.
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

        assertEquals(IcyEnvironmentColorPicker.defaultResult, IcyEnvironmentColorPicker.analyze(frame))
    }

    @Test
    fun samplingWithoutCameraPermissionFails() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread check, so the state can be set straight to
            // RESUMED.
            override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        }

        // No camera permission is granted here, so sample must throw a SecurityException with the
        // given message.
        val error = runCatching { IcySilentCameraColorSampler.sample(context, owner) }.exceptionOrNull()

        assertTrue(error is SecurityException)
        assertEquals("缺少相机权限", error!!.message)
    }
}
