/*
 * Exports watermarked copies of a 400x300 black PNG through IcyPhotoWatermark.export, then decodes
 * the result to find where red text landed. MediaStoreStandIn is installed before each test so the
 * exported URI can be opened through the content resolver. Native graphics mode makes Bitmap
 * drawing and PNG encoding produce real pixels, which the counts depend on. redPixels counts one
 * 200x150 quadrant at a time, so the position checks compare quadrants.
 */
package com.obvimex.box.feature.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.media.MediaStoreStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IcyPhotoWatermarkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        MediaStoreStandIn.install()
    }

    @Test
    fun exportKeepsThePhotoAndWritesTheTextInTheChosenCorner() = runBlocking {
        val exported = IcyPhotoWatermark.export(
            context,
            blackPhoto(),
            IcyWatermarkOptions("ICY", IcyPhotoWatermark.POSITION_TOP_LEFT, opacityPercent = 100, sizePercent = 18, color = Color.RED),
        ).getOrThrow()

        val image = context.contentResolver.openInputStream(exported)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(400, image.width)
        assertEquals(300, image.height)
        // With the top-left position, more than 100 red pixels sit in the top-left quadrant and
        // none in the middle-anchored bottom-right quadrant. The far corner pixel (399, 299) is
        // still black, so the photo outside the text keeps its content and its 400x300 size.
        assertTrue(redPixels(image, 0, 0) > 100)
        assertEquals(0, redPixels(image, 200, 150))
        assertEquals(Color.BLACK, image.getPixel(399, 299))
    }

    @Test
    fun bottomRightIsTheFallbackForAnUnknownPosition() = runBlocking {
        val exported = IcyPhotoWatermark.export(
            context,
            blackPhoto(),
            IcyWatermarkOptions("ICY", "somewhere", opacityPercent = 100, sizePercent = 18, color = Color.RED),
        ).getOrThrow()

        val image = context.contentResolver.openInputStream(exported)!!.use { BitmapFactory.decodeStream(it) }
        // An unrecognised position string puts the text in the bottom-right quadrant and leaves
        // the top-left one without any red.
        assertTrue(redPixels(image, 200, 150) > 100)
        assertEquals(0, redPixels(image, 0, 0))
    }

    @Test
    fun textWiderThanThePhotoStillExports() = runBlocking {
        val result = IcyPhotoWatermark.export(
            context,
            blackPhoto(),
            IcyWatermarkOptions("ICY BOX WATERMARK ".repeat(8), IcyPhotoWatermark.POSITION_BOTTOM_RIGHT, opacityPercent = 100, sizePercent = 18, color = Color.RED),
        )

        val image = context.contentResolver.openInputStream(result.getOrThrow())!!.use { BitmapFactory.decodeStream(it) }
        // Text anchored bottom-right but wider than the photo still reaches the bottom-left
        // quadrant (x 0–199, y 150–299), so over-long text is drawn rather than failing the
        // export.
        assertTrue(redPixels(image, 0, 150) > 100)
    }

    private fun blackPhoto(): Uri {
        val file = File(context.cacheDir, "photo.png")
        file.outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.fromFile(file)
    }

    /** Red-dominated pixels in the 200x150 quadrant starting at (left, top). */
    private fun redPixels(image: Bitmap, left: Int, top: Int): Int =
        (top until top + 150).sumOf { y ->
            (left until left + 200).count { x ->
                val pixel = image.getPixel(x, y)
                // Black fails the red test. The green limit rules out white or light pixels, which
                // also have high red.
                Color.red(pixel) > 120 && Color.green(pixel) < 80
            }
        }
}
