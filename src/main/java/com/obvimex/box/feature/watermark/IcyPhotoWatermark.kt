/*
 * Reads a photo from a content URI, draws a text watermark onto a mutable ARGB_8888 copy, and
 * saves the result as a new PNG in the shared image collection. export runs decode, draw and save
 * in that order on the IO dispatcher and returns any thrown failure as a failed Result. Text size
 * and padding scale with the photo's shorter side, and a position string picks the corner or the
 * center. Saving inserts a pending MediaStore row, writes the PNG into it, and clears the pending
 * flag only after the write succeeds.
 */
package com.obvimex.box.feature.watermark

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object IcyPhotoWatermark {
    const val POSITION_BOTTOM_RIGHT = "bottom_right"
    const val POSITION_BOTTOM_LEFT = "bottom_left"
    const val POSITION_TOP_RIGHT = "top_right"
    const val POSITION_TOP_LEFT = "top_left"
    const val POSITION_CENTER = "center"

    private const val RelativePath = "Pictures/IcyBox/Watermark"
    private const val OutputNamePrefix = "icy_watermark_"

    suspend fun export(
        context: Context,
        sourceUri: Uri,
        options: IcyWatermarkOptions,
    ): Result<Uri> = withContext(Dispatchers.IO) {
        // The error calls throw IllegalStateException with the given message, and runCatching
        // turns that exception or any resolver or IO exception into Result.failure.
        runCatching {
            val source = decodeBitmap(context, sourceUri) ?: error("无法读取照片")
            // Canvas needs a mutable bitmap, and a decoded bitmap may be immutable, so drawing
            // goes onto this copy.
            val output = source.copy(Bitmap.Config.ARGB_8888, true)
            drawWatermark(output, options)
            saveBitmap(context, output)
        }
    }

    /**
     * Returns null when the resolver yields no stream or the data cannot be decoded, and use
     * closes the stream either way.
     */
    private fun decodeBitmap(context: Context, sourceUri: Uri): Bitmap? {
        return context.contentResolver.openInputStream(sourceUri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
    }

    private fun drawWatermark(bitmap: Bitmap, options: IcyWatermarkOptions) {
        val canvas = Canvas(bitmap)
        val shortestSide = min(bitmap.width, bitmap.height).coerceAtLeast(1)
        // The product is an Int before dividing by 100f: a 1000px side at 5% gives 50px, 30% is
        // clamped to 18% for 180px, and a 100px side at 5% gives 5px, which is raised to 18px.
        val textSize = (shortestSide * options.sizePercent.coerceIn(3, 18) / 100f).coerceAtLeast(18f)
        // For example, 50% gives 127.5, truncated to 127, and anything below 5% counts as 5%,
        // giving alpha 12.
        val alpha = (255 * options.opacityPercent.coerceIn(5, 100) / 100f).toInt().coerceIn(0, 255)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = options.color
            this.alpha = alpha
            this.textSize = textSize
            isFakeBoldText = true
            // Blur is 8% of the text size, the offset is 4% downward, and the black shadow uses
            // half the text alpha.
            setShadowLayer(
                textSize * 0.08f,
                0f,
                textSize * 0.04f,
                Color.argb((alpha * 0.5f).toInt(), 0, 0, 0),
            )
        }
        // Empty or whitespace-only text falls back to a fixed label.
        val text = options.text.ifBlank { "IcyBox" }
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val paddingX = shortestSide * 0.045f
        val paddingY = shortestSide * 0.045f
        // Unknown position strings fall into the else branches, so they land bottom-right like
        // POSITION_BOTTOM_RIGHT.
        val x = when (options.position) {
            POSITION_CENTER -> (bitmap.width - bounds.width()) / 2f
            POSITION_BOTTOM_LEFT, POSITION_TOP_LEFT -> paddingX
            else -> bitmap.width - bounds.width() - paddingX
        }
        val y = when (options.position) {
            // drawText takes y as the baseline, so top positions add one bounds height below the
            // padding.
            POSITION_CENTER -> (bitmap.height + bounds.height()) / 2f
            POSITION_TOP_LEFT, POSITION_TOP_RIGHT -> paddingY + bounds.height()
            else -> bitmap.height - paddingY
        }
        // The clamp keeps the text at least one padding away from every edge; text wider or taller
        // than the photo less its padding starts at the top-left padding.
        canvas.drawText(
            text,
            x.coerceAtMost(bitmap.width - bounds.width() - paddingX).coerceAtLeast(paddingX),
            y.coerceAtMost(bitmap.height - paddingY).coerceAtLeast(paddingY + bounds.height()),
            paint,
        )
    }

    private fun saveBitmap(context: Context, bitmap: Bitmap): Uri {
        // Locale.US keeps the digits ASCII, and the name is precise only to the second.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$OutputNamePrefix$timestamp.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, RelativePath)
            // IS_PENDING 1 keeps the row hidden from other apps until it is cleared below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("无法创建导出文件")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    error("导出照片失败")
                }
            } ?: error("无法写入导出文件")
        } catch (e: Exception) {
            // Removes the half-written row before rethrowing, so export reports the failure and
            // leaves no empty entry behind.
            resolver.delete(uri, null, null)
            throw e
        }
        // Clearing first means the update changes only IS_PENDING and does not resend the name,
        // type or path.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }
}
