/*
 * Renders a screenshot inside a drawn phone frame and saves the result as a PNG in the shared
 * image collection. export runs on the IO dispatcher and chains three steps: decode the source
 * URI, render, then save, with any exception turned into a failed Result. renderFrame paints its
 * layers in a fixed order, so each later layer covers the earlier ones: backdrop, optional shadow,
 * frame body, screen, cropped screenshot, notch bar, optional caption. saveBitmap creates a
 * pending MediaStore entry, writes the PNG into it, and publishes it only after the write
 * succeeds.
 */
package com.obvimex.box.feature.screenshot

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.provider.MediaStore

import androidx.compose.ui.graphics.toArgb

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将截图绘制到预设样式的手机外框中，并以 PNG 格式导出到相册。
 */
object FramedScreenshotPresetExporter {
    /**
     * These are the default canvas size (a 2:3 ratio) that export renders at, and the naming and
     * folder used for saved files.
     */
    private const val OutputWidth = 1440
    private const val OutputHeight = 2160
    private const val OutputNamePrefix = "icybox_preset_"
    private const val RelativePath = "Pictures/icybox"

    suspend fun export(
        context: Context,
        sourceUri: Uri,
        options: PresetScreenshotExportOptions
    ): Result<Uri> = withContext(Dispatchers.IO) {
        runCatching {
            // decodeBitmap yields null when the stream cannot be opened or the data is not a
            // decodable image, and checkNotNull turns that into a failure carrying this message.
            checkNotNull(decodeBitmap(context, sourceUri)) { "无法读取所选图片，请重新选择截图。" }
                .let { renderFrame(it, options) }
                .let { saveBitmap(context, it) }
        }
    }

    fun renderFrame(
        source: Bitmap,
        options: PresetScreenshotExportOptions,
        width: Int = OutputWidth,
        height: Int = OutputHeight
    ): Bitmap {
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        CanvasBackdropRenderer.draw(canvas, width, height, options.canvasStyle, options.customCanvasColor)
        // When a caption is included, the frame starts lower: 11% of the height instead of 8%,
        // which is 237.6 instead of 172.8 at 2160.
        val top = height * if (options.includeCaption) 0.11f else 0.08f
        // Frame width is 68% of the canvas, capped at 980, and further limited so the frame ends
        // 8% of the height above the bottom edge.
        val frameWidth = (width * 0.68f).coerceAtMost(980f).coerceAtMost((height * 0.92f - top) / 2.08f)
        // For example, at 1440x2160 with a caption, 1440*0.68 = 979.2, but (1987.2 - 237.6) / 2.08
        // ≈ 841.2 wins, so the frame is about 841.2 wide and 1749.6 tall, and its bottom lands
        // exactly at 1987.2.
        val frameHeight = frameWidth * 2.08f
        // This centres the frame horizontally.
        val left = (width - frameWidth) / 2f
        val frameRect = RectF(left, top, left + frameWidth, top + frameHeight)
        // The shadow is a separate translucent rounded rect with a shadow layer. The layer is
        // cleared afterwards so the body, screen and bitmap draws that reuse this Paint do not
        // cast shadows.
        if (options.includeShadow) {
            paint.color = Color.argb(42, 0, 0, 0)
            paint.setShadowLayer(46f, 0f, 30f, Color.argb(70, 0, 0, 0))
            canvas.drawRoundRect(frameRect, 72f, 72f, paint)
            paint.clearShadowLayer()
        }
        paint.color = options.framePreset.bodyColor.toArgb()
        canvas.drawRoundRect(frameRect, 72f, 72f, paint)
        // The bezel is 4.5% of the frame width, and the screen is inset 1.42x that at the top and
        // 1.18x at the bottom, so the top bezel is thicker. For example, a width of 841.2 gives a
        // padding of about 37.9.
        val padding = frameWidth * 0.045f
        val screenRect = RectF(
            frameRect.left + padding,
            frameRect.top + padding * 1.42f,
            frameRect.right - padding,
            frameRect.bottom - padding * 1.18f
        )
        paint.color = options.framePreset.screenColor.toArgb()
        canvas.drawRoundRect(screenRect, 48f, 48f, paint)
        // A second 1.6% inset keeps the screenshot inside the screen rect, so a thin border of
        // screenColor stays visible around it.
        val contentPadding = frameWidth * 0.016f
        val contentRect = RectF(
            screenRect.left + contentPadding,
            screenRect.top + contentPadding,
            screenRect.right - contentPadding,
            screenRect.bottom - contentPadding
        )
        // The source region matches contentRect's aspect ratio, so the image fills the rect
        // without being stretched. FILTER_BITMAP_FLAG smooths the scaling.
        canvas.drawBitmap(source, source.centerCropRect(target = contentRect), contentRect, paint)
        paint.color = options.framePreset.accentColor.toArgb()
        // The notch bar is 16% of the frame width and sits between 0.62 and 0.82 of the padding
        // below the frame top, inside the top bezel and above the screen, which starts at 1.42 of
        // the padding.
        val notchWidth = frameWidth * 0.16f
        canvas.drawRoundRect(
            RectF(frameRect.centerX() - notchWidth / 2f, frameRect.top + padding * 0.62f, frameRect.centerX() + notchWidth / 2f, frameRect.top + padding * 0.82f),
            12f,
            12f,
            paint
        )
        // The caption is drawn last, on top of everything else.
        if (options.includeCaption) {
            ScreenshotCaptionRenderer.draw(canvas, width, height, options.captionSubtitle)
        }
        return output
    }

    /**
     * use closes the stream after decoding. A null stream from the resolver also gives null here.
     */
    private fun decodeBitmap(context: Context, uri: Uri): Bitmap? =
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)

    private fun saveBitmap(context: Context, bitmap: Bitmap): Uri {
        // The name has one-second resolution. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        val fileName = OutputNamePrefix + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".png"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, RelativePath)
            // IS_PENDING=1 keeps the entry hidden from other apps while its bytes are still being
            // written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val output = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建导出文件。")
        try {
            // A false return from compress and a null output stream both throw, and the catch
            // below handles both.
            resolver.openOutputStream(output)?.use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "PNG 写入失败。" }
            } ?: error("无法打开导出文件。")
        } catch (e: Exception) {
            // The half-created entry is removed so no empty pending item is left behind. The
            // exception is then rethrown, so export reports it as a failure.
            resolver.delete(output, null, null)
            throw e
        }
        // The same ContentValues is cleared and reused so that the update changes only IS_PENDING,
        // which publishes the finished image.
        resolver.update(output, values.apply { clear(); put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        return output
    }

    /**
     * The method crops along whichever axis is too long. For example, a 1000x1000 source aimed at
     * a 500x1000 target has a ratio of 1 against 0.5, so cropWidth = 500 and left = 250, which
     * gives Rect(250, 0, 750, 1000).
     */
    private fun Bitmap.centerCropRect(target: RectF): Rect {
        val sourceRatio = width.toFloat() / height.toFloat()
        val targetRatio = target.width() / target.height()
        return if (sourceRatio > targetRatio) {
            val cropWidth = (height * targetRatio).toInt()
            val left = ((width - cropWidth) / 2f).toInt()
            Rect(left, 0, left + cropWidth, height)
        } else {
            // In this branch the ideal crop height never exceeds height, but float-to-int rounding
            // could push it one past, so it is capped.
            val cropHeight = (width / targetRatio).toInt().coerceAtMost(height)
            val top = ((height - cropHeight) / 2f).toInt()
            Rect(0, top, width, top + cropHeight)
        }
    }
}
