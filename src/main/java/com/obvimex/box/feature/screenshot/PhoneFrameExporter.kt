/*
 * Composites a screenshot into a phone-frame template image and saves the result as a PNG in
 * shared storage. export loads the screenshot and the template file, passes both to render, then
 * hands the finished bitmap to saveBitmap; render can also be called directly with bitmaps already
 * in memory. render paints the backdrop first. It then builds a frame-sized device bitmap in which
 * the screenshot is clipped by the template's own alpha inside the tuned screen bounds. Finally it
 * scales that device onto the output canvas with an optional shadow and draws an optional caption.
 */
package com.obvimex.box.feature.screenshot

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PhoneFrameExporter {
    /**
     * Exported display names are this prefix followed by a timestamp and the .png extension.
     */
    const val OutputNamePrefix = "icybox_frame_"

    private const val OutputWidth = 1440
    private const val OutputHeight = 2160
    private const val RelativePath = "Pictures/icybox"
    /**
     * Template pixels with alpha at or below this value count as fully transparent screen area in
     * createScreenMask.
     */
    private const val TransparentAlphaThreshold = 24

    /**
     * Any exception thrown while loading, rendering or saving, including the error() calls below,
     * is caught by runCatching and returned as a failed Result rather than thrown to the caller.
     */
    suspend fun export(
        context: Context,
        screenshotUri: Uri,
        frame: PhoneFrameTemplate,
        canvasStyle: CanvasStyle = CanvasStyle.CLOUD_WHITE,
        includeShadow: Boolean = true,
        includeCaption: Boolean = true,
        captionSubtitle: String = "Framed Android screenshot by icy ecosystem",
        customCanvasColor: String = "#5C8DFF",
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            val repository = PhoneFrameRepository.getInstance(context)
            // 中文说明：导出时把截图真正嵌入到已启用手机框的可见区域中，而不是只叠在透明洞位上方。
            val screenshot = decodeBitmap(context, screenshotUri)
                ?: error("无法读取截图图片。")
            // The template is read from the file the repository resolves for this frame; a missing
            // or undecodable file gives null and so a failed Result.
            val frameBitmap = BitmapFactory.decodeFile(repository.frameFile(frame).absolutePath)
                ?: error("无法读取手机框模板。")
            val rendered = render(
                screenshot = screenshot,
                frame = frameBitmap,
                screenBounds = frame.screenBounds,
                screenTuning = frame.effectiveScreenTuning,
                canvasStyle = canvasStyle,
                includeShadow = includeShadow,
                includeCaption = includeCaption,
                captionSubtitle = captionSubtitle,
                customCanvasColor = customCanvasColor,
            )
            saveBitmap(context, rendered)
        }
    }

    /**
     * Layers go down in a fixed order: backdrop, shadow, device, caption. Each later layer covers
     * the earlier ones, so reordering them would hide the device or the caption.
     */
    fun render(
        screenshot: Bitmap,
        frame: Bitmap,
        screenBounds: PhoneFrameScreenBounds,
        screenTuning: PhoneFrameScreenTuning = PhoneFrameScreenTuning.Default,
        canvasStyle: CanvasStyle = CanvasStyle.CLOUD_WHITE,
        includeShadow: Boolean = true,
        includeCaption: Boolean = true,
        captionSubtitle: String = "Framed Android screenshot by icy ecosystem",
        customCanvasColor: String = "#5C8DFF",
        width: Int = OutputWidth,
        height: Int = OutputHeight,
    ): Bitmap {
        val rendered = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rendered)
        val screenPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        CanvasBackdropRenderer.draw(canvas, width, height, canvasStyle, customCanvasColor)

        // The bounds are tuned against the frame bitmap's real pixel size before compositing, so
        // the screenshot and the mask land where the tuning places the screen.
        val deviceBitmap = renderDeviceBitmap(
            screenshot = screenshot,
            frame = frame,
            screenBounds = screenBounds.tunedFor(frame.width, frame.height, screenTuning),
        )

        // 中文说明：设备图按可用宽高等比缩放，开启标题时可用高度更小。
        val outerFrameTargetWidth = width * 0.78f
        val outerFrameMaxHeight = (if (includeCaption) 0.78f else 0.88f) * height
        // The smaller ratio wins so the device fits both limits. Example with a caption and a
        // 1000×2000 device: the width limit is 1123.2/1000 = 1.1232 and the height limit is
        // 1684.8/2000 = 0.8424. The scale is 0.8424, so the device is drawn at 842.4×1684.8 with
        // left 298.8 and top 151.2.
        val outerFrameFitScale = minOf(
            outerFrameTargetWidth / deviceBitmap.width,
            outerFrameMaxHeight / deviceBitmap.height,
        )
        val drawWidth = deviceBitmap.width * outerFrameFitScale
        val drawHeight = deviceBitmap.height * outerFrameFitScale
        val left = (width - drawWidth) / 2f
        // With a caption the device is pinned near the top, leaving the lower canvas free; without
        // one it is centred vertically.
        val top = if (includeCaption) {
            height * 0.07f
        } else {
            (height - drawHeight) / 2f
        }
        val target = RectF(left, top, left + drawWidth, top + drawHeight)
        // The shadow is built from the bare frame alpha rather than the composed device. It is
        // drawn before the device so the device covers it.
        if (includeShadow) {
            drawSoftShadow(canvas, frame, target)
        }
        canvas.drawBitmap(deviceBitmap, null, target, screenPaint)
        if (includeCaption) {
            ScreenshotCaptionRenderer.draw(
                canvas = canvas,
                width = width,
                height = height,
                subtitle = captionSubtitle,
            )
        }
        return rendered
    }

    /**
     * Returns a bitmap the size of the frame holding the screenshot stretched to the screen
     * bounds, cut to the template's transparent area, with the frame painted over it.
     */
    private fun renderDeviceBitmap(
        screenshot: Bitmap,
        frame: Bitmap,
        screenBounds: PhoneFrameScreenBounds,
    ): Bitmap {
        val deviceBitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(deviceBitmap)
        val screenPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        val screenTarget = RectF(
            screenBounds.left.toFloat(),
            screenBounds.top.toFloat(),
            screenBounds.right.toFloat(),
            screenBounds.bottom.toFloat(),
        )
        // The offscreen layer, limited to the screen rectangle, makes the DST_IN mask below act on
        // the screenshot alone. The masked result is composited back onto the device bitmap at
        // restoreToCount.
        val saved = canvas.saveLayer(screenTarget, null)
        // The whole screenshot is stretched into the screen rectangle; its aspect ratio is not
        // preserved.
        canvas.drawBitmap(
            screenshot,
            android.graphics.Rect(0, 0, screenshot.width, screenshot.height),
            screenTarget,
            screenPaint,
        )
        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        // DST_IN scales each screenshot pixel by the mask alpha at the same spot. The mask is
        // drawn unscaled at the bounds' top-left, so it covers the screen rectangle exactly.
        canvas.drawBitmap(
            createScreenMask(frame, screenBounds),
            screenBounds.left.toFloat(),
            screenBounds.top.toFloat(),
            maskPaint,
        )
        maskPaint.xfermode = null
        canvas.restoreToCount(saved)
        // The frame is drawn last at full size so its bezel and partly opaque edge pixels sit over
        // the screenshot.
        canvas.drawBitmap(frame, 0f, 0f, screenPaint)
        return deviceBitmap
    }

    /**
     * Inverts the template alpha inside the screen bounds, row by row, into a white mask the size
     * of the bounds. Every coordinate of the bounds must lie inside the frame bitmap, because
     * getPixel throws for out-of-range positions.
     */
    private fun createScreenMask(frame: Bitmap, screenBounds: PhoneFrameScreenBounds): Bitmap {
        // 中文说明：截图层需要与原始透明洞位的边缘渐变保持一致，因此这里直接从模板 alpha 生成遮罩。
        val mask = Bitmap.createBitmap(screenBounds.width, screenBounds.height, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(screenBounds.width * screenBounds.height)
        var index = 0
        for (y in screenBounds.top until screenBounds.bottom) {
            for (x in screenBounds.left until screenBounds.right) {
                val sourceAlpha = frame.getPixel(x, y) ushr 24
                // Source alpha 10 gives 255, so the screenshot shows fully. Alpha 250 gives 0,
                // hiding it under the bezel. Alpha 100 gives 155, so soft hole edges fade the
                // screenshot the same way.
                val maskAlpha = when {
                    sourceAlpha <= TransparentAlphaThreshold -> 255
                    sourceAlpha >= 248 -> 0
                    else -> 255 - sourceAlpha
                }
                pixels[index] = Color.argb(maskAlpha, 255, 255, 255)
                index++
            }
        }
        // The stride equals the bounds width, matching the row-major order in which the loop
        // filled the pixels.
        mask.setPixels(pixels, 0, screenBounds.width, 0, 0, screenBounds.width, screenBounds.height)
        return mask
    }

    /**
     * The temporary template carries only the frame size, bounds and tuning, so that
     * tunedScreenBounds can apply the tuning to these bounds.
     */
    private fun PhoneFrameScreenBounds.tunedFor(
        imageWidth: Int,
        imageHeight: Int,
        tuning: PhoneFrameScreenTuning,
    ): PhoneFrameScreenBounds {
        return PhoneFrameTemplate(
            id = "",
            name = "",
            fileName = "",
            imageWidth = imageWidth,
            imageHeight = imageHeight,
            screenBounds = this,
            screenTuning = tuning,
        ).tunedScreenBounds()
    }

    /**
     * extractAlpha keeps only the frame's shape, which the paint fills with black at 0x60 alpha.
     * The shape is blurred by 38 and shifted 34 output pixels down.
     */
    private fun drawSoftShadow(canvas: Canvas, frame: Bitmap, target: RectF) {
        val alpha = frame.extractAlpha()
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            color = Color.argb(0x60, 0, 0, 0)
            maskFilter = BlurMaskFilter(38f, BlurMaskFilter.Blur.NORMAL)
        }
        val shadowTarget = RectF(target).apply { offset(0f, 34f) }
        canvas.drawBitmap(alpha, null, shadowTarget, shadowPaint)
    }

    /**
     * Returns null when the resolver gives no stream or the data cannot be decoded; use closes the
     * stream either way.
     */
    private fun decodeBitmap(context: Context, uri: Uri): Bitmap? {
        return context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }

    /**
     * IS_PENDING 1 keeps the new MediaStore entry hidden from other apps until the PNG is fully
     * written. It is cleared only after a successful write.
     */
    private fun saveBitmap(context: Context, bitmap: Bitmap): Uri {
        // Locale.US keeps the digits ASCII whatever the device locale; timestamps resolve only to
        // the second.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$OutputNamePrefix$timestamp.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, RelativePath)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建导出文件。")
        try {
            resolver.openOutputStream(uri)?.use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "PNG 写入失败。" }
            } ?: error("无法打开导出文件。")
        } catch (e: Exception) {
            // On any failure while writing, the half-created entry is deleted before the exception
            // propagates.
            resolver.delete(uri, null, null)
            throw e
        }
        // The values are cleared so the update changes only IS_PENDING and leaves the name, type
        // and path untouched.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }
}
