/*
 * Tests phone-frame screenshots end to end with native graphics. It covers importing a PNG frame
 * whose transparent hole becomes its screen bounds, exporting a screenshot into that hole or onto
 * a drawn preset phone, refusing frames without a hole, keeping stored screen tuning in range, and
 * a watch service that frames a newly saved screenshot by itself. MediaStoreStandIn is installed
 * before each test, and exports are read back through the content resolver. Helpers draw solid
 * bitmaps or a dark phone with a cleared rectangle, save them as PNG files in the cache directory,
 * and decode exported images.
 */
package com.obvimex.box.feature.screenshot

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.autoFrameScreenshotsEnabled
import com.obvimex.box.core.common.lastExportedImageUri
import com.obvimex.box.core.common.lastSourceImageUri
import com.obvimex.box.core.common.processedScreenshotIds
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.media.MediaStoreStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneFrameExportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The frame body is opaque and nearly black. Pixel checks compare exported colours against
     * this value, so they must match it exactly.
     */
    private val frameColor = Color.rgb(20, 20, 20)

    @Before
    fun setUp() {
        MediaStoreStandIn.install()
    }

    @Test
    fun importedFrameExportShowsTheScreenshotInsideTheScreenHole() = runBlocking {
        val repository = PhoneFrameRepository.getInstance(context)
        val frame = repository.importFrame(writePng("frame.png", phoneFrame())).getOrThrow()
        // The bounds are phoneFrame's cleared rectangle: left 20, top 40, width 160, height 320.
        assertEquals(PhoneFrameScreenBounds(20, 40, 160, 320), frame.screenBounds)

        val exported = PhoneFrameExporter.export(
            context, writePng("shot.png", solid(90, 180, Color.RED)), frame,
            includeShadow = false, includeCaption = false,
        ).getOrThrow()

        val image = readImage(exported)
        assertEquals(1440, image.width)
        // The 200x400 device is fitted to 950x1901 and centred: the hole's middle lands on the
        // canvas middle, the left bezel 47 px right of the device's edge at x 245.
        assertEquals(Color.RED, image.getPixel(720, 1080))
        // The device's left edge is at (1440 - 950) / 2 = 245. The 20 px bezel scales by 950 / 200
        // = 4.75 to 95 px, so x 292 falls inside it.
        assertEquals(frameColor, image.getPixel(292, 1080))
        // The exported row's display name is read back with a content resolver query for that
        // single column.
        val name = context.contentResolver.query(exported, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        assertTrue(name, name.startsWith(PhoneFrameExporter.OutputNamePrefix))
    }

    @Test
    fun presetExportDrawsTheScreenshotOnTheDrawnPhone() = runBlocking {
        val exported = FramedScreenshotPresetExporter.export(
            context,
            writePng("shot.png", solid(90, 180, Color.GREEN)),
            PresetScreenshotExportOptions(PhoneFramePreset.PIXEL_FLAT, CanvasStyle.CLOUD_WHITE, includeShadow = false, includeCaption = false),
        ).getOrThrow()

        val image = readImage(exported)
        assertEquals(Color.GREEN, image.getPixel(720, 1100))
        // The body colour of the preset frames the screen on the left, and its bottom bezel ends
        // inside the 2160 px canvas.
        assertEquals(Color.rgb(0x0F, 0x0F, 0x10), image.getPixel(300, 1100))
        assertEquals(Color.rgb(0x0F, 0x0F, 0x10), image.getPixel(720, 1965))
    }

    @Test
    fun framesWithoutTransparentScreenAreRefused() = runBlocking {
        val repository = PhoneFrameRepository.getInstance(context)
        val before = repository.listFrames()

        val result = repository.importFrame(writePng("opaque.png", solid(200, 400, frameColor)))

        // Only the start of the refusal message is compared, so any text after it may vary.
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("未识别到透明屏幕区域"))
        // A refused import leaves the stored list of frames unchanged.
        assertEquals(before, repository.listFrames())
    }

    @Test
    fun storedScreenTuningIsKeptInRangeAndMovesTheScreen() = runBlocking {
        val repository = PhoneFrameRepository.getInstance(context)
        val frame = repository.importFrame(writePng("frame.png", phoneFrame())).getOrThrow()

        repository.updateScreenTuning(frame.id, PhoneFrameScreenTuning(offsetXRatio = 0.5f, widthScale = 0.5f))

        val stored = repository.listFrames().first { it.id == frame.id }
        // The repository stores the offset 0.5 as 0.12 and the width scale 0.5 as 0.75. Top and
        // height stay 40 and 320. The left edge is the moved centre 119 minus half of 120, which
        // gives 59.
        assertEquals(PhoneFrameScreenTuning(offsetXRatio = 0.12f, widthScale = 0.75f), stored.screenTuning)
        // Width 160 * 0.75 = 120 around a centre moved 0.12 * 160 = 19 px right of 100.
        assertEquals(PhoneFrameScreenBounds(59, 40, 120, 320), stored.tunedScreenBounds())
    }

    @Test
    fun autoFrameFramesAScreenshotThatAnotherAppSaves() = runBlocking {
        // The permission to read media images is granted before the watch service starts.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // SharedPreferencesManager keeps its stores for the process, so earlier tests' values are reset.
        val preferences = SharedPreferencesManager.getInstance(context).apply {
            autoFrameScreenshotsEnabled = true
            // An empty list of processed ids and blank last URIs make the new screenshot count as
            // unseen. They also make the wait loop below start from a blank output.
            processedScreenshotIds = "[]"
            lastSourceImageUri = ""
            lastExportedImageUri = ""
        }
        // The imported frame's colour is what the final check looks for in the framed image.
        PhoneFrameRepository.getInstance(context).importFrame(writePng("frame.png", phoneFrame())).getOrThrow()
        // The service is created and sent one start command (flags 0, start id 1) before the
        // screenshot row exists.
        Robolectric.buildService(ScreenshotWatchService::class.java).create().startCommand(0, 1)

        // Saved as a screenshot app saves it: pending while written, then published. The test
        // sends no change notice itself.
        val resolver = context.contentResolver
        val shot = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // The display name and the Screenshots relative path make the row look like a system
            // screenshot.
            put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_20261217_101500.png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        })!!
        resolver.openOutputStream(shot)!!.use { solid(90, 180, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Clearing IS_PENDING publishes the row once its bytes are written.
        resolver.update(shot, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)

        // Polls for up to 10 s. Idling the main looper runs any posted work, and the sleep gives
        // work on other threads time to finish.
        val deadline = System.currentTimeMillis() + 10_000
        // The watcher stores the source before the output, so the output is waited for.
        while (preferences.lastExportedImageUri.isBlank() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(shot.toString(), preferences.lastSourceImageUri)
        val framed = readImage(Uri.parse(preferences.lastExportedImageUri))
        val pixels = IntArray(framed.width * framed.height).also { framed.getPixels(it, 0, framed.width, 0, 0, framed.width, framed.height) }
        // The pixels must contain both the screenshot's red and the frame colour, showing that the
        // shot was drawn together with the frame.
        assertTrue(pixels.contains(Color.RED) && pixels.contains(frameColor))
    }

    /** A 200x400 dark phone whose 160x320 screen at (20, 40) is transparent. */
    private fun phoneFrame(): Bitmap = solid(200, 400, frameColor).also { bitmap ->
        Canvas(bitmap).drawRect(20f, 40f, 180f, 360f, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) })
    }

    /**
     * eraseColor fills every pixel, alpha included, with the given colour.
     */
    private fun solid(width: Int, height: Int, color: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * PNG is lossless, so quality 100 has no effect and the colours read back unchanged.
     */
    private fun writePng(name: String, bitmap: Bitmap): Uri {
        val file = File(context.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * openInputStream reads both file URIs and MediaStore content URIs.
     */
    private fun readImage(uri: Uri): Bitmap =
        context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
}
