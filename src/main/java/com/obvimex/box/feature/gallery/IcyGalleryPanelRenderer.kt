/*
 * Renders up to six gallery photos into one 1200x760 PNG mosaic, saves it in a private directory
 * and returns a FileProvider content URI for it, or null. renderPanelUri decodes each photo at
 * reduced size, then drawMosaic asks mosaicCells for one rectangle per photo, built from splitRow,
 * splitColumn and splitGrid, and paints each with drawGlassPhoto. The source bitmaps and the
 * output bitmap are recycled once the file is written. After a successful write, older mosaics
 * beyond the cache limit are deleted before the URI is built.
 */
package com.obvimex.box.feature.gallery

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

object IcyGalleryPanelRenderer {
    private const val DIRECTORY_NAME = "icy_gallery"
    private const val FILE_PREFIX = "panel_mosaic_"
    private const val FILE_EXTENSION = ".png"
    private const val WIDTH = 1200
    private const val HEIGHT = 760
    private const val MAX_PANEL_PHOTOS = 6
    private const val MAX_CACHED_PANEL_IMAGES = 24
    /**
     * Limit on the longest side of a decoded source; because sampling halves in powers of two, a
     * sampled source ends up between 801 and 1600 pixels on that side.
     */
    private const val MAX_SOURCE_BITMAP_SIZE = 1_600

    fun renderPanelUri(context: Context, photos: List<IcyGalleryPhoto>): Uri? {
        val applicationContext = context.applicationContext
        // The cap applies before decoding, so a photo that fails to decode leaves its slot empty
        // instead of letting a seventh photo in.
        val bitmaps = photos
            .take(MAX_PANEL_PHOTOS)
            .mapNotNull { photo -> decodePanelBitmap(photo.filePath) }
        if (bitmaps.isEmpty()) {
            return null
        }

        val directory = File(applicationContext.filesDir, DIRECTORY_NAME).apply {
            mkdirs()
        }
        // A random name gives every render its own file, so URIs handed out earlier stay valid
        // until pruning removes them.
        val targetFile = File(directory, FILE_PREFIX + UUID.randomUUID() + FILE_EXTENSION)
        // Any exception from allocating, drawing or writing becomes false, as does a false result
        // from compress.
        val rendered = runCatching {
            val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
            try {
                drawMosaic(Canvas(bitmap), bitmaps)
                FileOutputStream(targetFile).use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
            } finally {
                // Runs even when compress throws, so the large output bitmap is freed on every
                // path.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }.getOrDefault(false)
        // The sources can be recycled only here, after drawing, because the shaders read from them
        // while the mosaic is drawn.
        bitmaps.forEach { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        // A failed render may leave a partial file, which is removed so pruning and callers never
        // see it.
        if (!rendered || !targetFile.isFile) {
            runCatching { targetFile.delete() }
            return null
        }
        pruneOldPanelImages(directory, targetFile)

        // getUriForFile throws if no provider with this authority covers the files directory, and
        // that exception is not caught here.
        val uri = FileProvider.getUriForFile(
            applicationContext,
            applicationContext.packageName + ".fileprovider",
            targetFile
        )
        // Let the panel app read the rendered image.
        runCatching {
            // A failed grant is ignored and the URI is still returned.
            applicationContext.grantUriPermission(
                "com.obvimex.icylivex",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        return uri
    }

    private fun decodePanelBitmap(filePath: String): Bitmap? {
        if (!File(filePath).isFile) {
            return null
        }
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This pass only fills outWidth and outHeight without allocating pixels; a missing or
        // non-image file leaves them non-positive.
        BitmapFactory.decodeFile(filePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }

        // Double the sample size until the longest side fits the limit.
        val largestSide = max(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // Example: a 4000x3000 photo gives 4000, then 2000, then 1000, so sampleSize is 4 and it
        // decodes at about 1000x750.
        while (largestSide / sampleSize > MAX_SOURCE_BITMAP_SIZE) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // decodeFile returns null on failure, and runCatching also turns any throwable, including
        // an out-of-memory error, into null.
        return runCatching {
            BitmapFactory.decodeFile(filePath, options)
        }.getOrNull()
    }

    /**
     * Example: with 30 older mosaics, sorting newest first and dropping 23 leaves 7 to delete, so
     * 24 files remain counting the new one.
     */
    private fun pruneOldPanelImages(directory: File, keepFile: File) {
        // The kept file counts toward the cache limit, so one fewer of the others survives.
        directory.listFiles { file ->
            file.isFile &&
                file.name.startsWith(FILE_PREFIX) &&
                file.name.endsWith(FILE_EXTENSION) &&
                file.absolutePath != keepFile.absolutePath
        }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .drop(MAX_CACHED_PANEL_IMAGES - 1)
            .forEach { oldFile -> runCatching { oldFile.delete() } }
    }

    /**
     * The 2px inset keeps strokes inside the canvas; only a single photo is letterboxed, while
     * several photos are cropped to fill their cells.
     */
    private fun drawMosaic(canvas: Canvas, bitmaps: List<Bitmap>) {
        val bounds = RectF(2f, 2f, WIDTH - 2f, HEIGHT - 2f)
        mosaicCells(bitmaps.size, bounds, gap = 10f)
            .zip(bitmaps)
            .forEach { (cell, bitmap) ->
                drawGlassPhoto(canvas, bitmap, cell, cropToFill = bitmaps.size > 1)
            }
    }

    private fun mosaicCells(
        count: Int,
        bounds: RectF,
        gap: Float
    ): List<RectF> {
        // Each case returns exactly count cells, so zip pairs every bitmap; count 0 never arrives
        // because renderPanelUri returns early.
        return when (count) {
            1 -> listOf(bounds)
            2 -> if (bounds.width() >= bounds.height()) {
                splitRow(bounds, 2, gap)
            } else {
                splitColumn(bounds, 2, gap)
            }
            3 -> {
                // Example: bounds are 1196x756, so the left cell spans 2 to 755.48 and the right
                // column starts at 765.48, giving two stacked cells 373 high.
                val leftWidth = bounds.width() * 0.63f
                val left = RectF(bounds.left, bounds.top, bounds.left + leftWidth, bounds.bottom)
                val right = RectF(left.right + gap, bounds.top, bounds.right, bounds.bottom)
                listOf(left) + splitColumn(right, 2, gap)
            }
            4 -> {
                val leftWidth = bounds.width() * 0.58f
                val left = RectF(bounds.left, bounds.top, bounds.left + leftWidth, bounds.bottom)
                val right = RectF(left.right + gap, bounds.top, bounds.right, bounds.bottom)
                listOf(left) + splitColumn(right, 3, gap)
            }
            5 -> {
                val leftWidth = bounds.width() * 0.56f
                val left = RectF(bounds.left, bounds.top, bounds.left + leftWidth, bounds.bottom)
                val right = RectF(left.right + gap, bounds.top, bounds.right, bounds.bottom)
                listOf(left) + splitGrid(right, 2, 2, gap)
            }
            else -> {
                // This case yields six cells: a left column of 52% plus a right side with two
                // cells on top and three below.
                val leftWidth = bounds.width() * 0.52f
                val left = RectF(bounds.left, bounds.top, bounds.left + leftWidth, bounds.bottom)
                val right = RectF(left.right + gap, bounds.top, bounds.right, bounds.bottom)
                // The space left after the gap is halved: (756 - 10) * 0.5 = 373.
                val rightTopHeight = (right.height() - gap) * 0.5f
                val rightTop = RectF(right.left, right.top, right.right, right.top + rightTopHeight)
                val rightBottom = RectF(right.left, rightTop.bottom + gap, right.right, right.bottom)
                listOf(left) + splitRow(rightTop, 2, gap) + splitRow(rightBottom, 3, gap)
            }
        }
    }

    private fun splitGrid(
        bounds: RectF,
        rows: Int,
        columns: Int,
        gap: Float
    ): List<RectF> {
        // Cells are added row by row, so with five photos the grid fills top-left, top-right,
        // bottom-left, bottom-right, each 253.12x373.
        val cellWidth = (bounds.width() - gap * (columns - 1)) / columns
        val cellHeight = (bounds.height() - gap * (rows - 1)) / rows
        return buildList(rows * columns) {
            repeat(rows) { row ->
                repeat(columns) { column ->
                    val left = bounds.left + column * (cellWidth + gap)
                    val top = bounds.top + row * (cellHeight + gap)
                    add(RectF(left, top, left + cellWidth, top + cellHeight))
                }
            }
        }
    }

    private fun splitRow(
        bounds: RectF,
        count: Int,
        gap: Float
    ): List<RectF> {
        // count - 1 gaps are removed first; for the six-photo bottom row, (564.08 - 20) / 3 =
        // 181.36 per cell.
        val width = (bounds.width() - gap * (count - 1)) / count
        return List(count) { index ->
            val left = bounds.left + index * (width + gap)
            RectF(left, bounds.top, left + width, bounds.bottom)
        }
    }

    private fun splitColumn(
        bounds: RectF,
        count: Int,
        gap: Float
    ): List<RectF> {
        // The same split, done vertically; with four photos, (756 - 20) / 3 is about 245.33 per
        // cell.
        val height = (bounds.height() - gap * (count - 1)) / count
        return List(count) { index ->
            val top = bounds.top + index * (height + gap)
            RectF(bounds.left, top, bounds.right, top + height)
        }
    }

    /**
     * Fills a rounded rectangle with the photo through a shader, then draws two translucent white
     * outlines over it.
     */
    private fun drawGlassPhoto(
        canvas: Canvas,
        bitmap: Bitmap,
        rect: RectF,
        cropToFill: Boolean
    ) {
        val bubbleRect = RectF(rect.left + 3f, rect.top + 3f, rect.right - 3f, rect.bottom - 3f)
        // Without cropping, the rectangle shrinks to the photo's aspect ratio so the rounded
        // corners hug the picture.
        val imageRect = if (cropToFill) bubbleRect else fitInside(bitmap, bubbleRect)
        // Example: a cell 373 high gives 20.5, so the 22 floor applies.
        val corner = max(22f, min(imageRect.width(), imageRect.height()) * 0.055f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Example: a 1000x750 bitmap in a 247x367 cell scales by max(0.247, 0.489) = 0.489 to
        // 489x367 and is shifted left by 121, and the rounded rectangle clips the overflow.
        val scale = if (cropToFill) {
            max(
                imageRect.width() / bitmap.width.toFloat(),
                imageRect.height() / bitmap.height.toFloat()
            )
        } else {
            min(
                imageRect.width() / bitmap.width.toFloat(),
                imageRect.height() / bitmap.height.toFloat()
            )
        }
        val drawnWidth = bitmap.width * scale
        val drawnHeight = bitmap.height * scale
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                imageRect.left + (imageRect.width() - drawnWidth) / 2f,
                imageRect.top + (imageRect.height() - drawnHeight) / 2f
            )
        }
        // CLAMP repeats edge pixels wherever the rectangle reaches beyond the scaled bitmap.
        val shader = BitmapShader(
            bitmap,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP
        ).apply {
            setLocalMatrix(matrix)
        }
        paint.shader = shader
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(imageRect, corner, corner, paint)

        // The shader is cleared so the outlines use the plain stroke color instead of the photo.
        paint.shader = null
        paint.alpha = 255
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3.2f
        paint.color = Color.argb(190, 255, 255, 255)
        canvas.drawRoundRect(imageRect, corner, corner, paint)

        paint.strokeWidth = 1.1f
        paint.color = Color.argb(80, 255, 255, 255)
        // Insetting by 3 and cutting the radius by 3 keeps the inner outline parallel to the outer
        // one.
        val innerRect = RectF(imageRect.left + 3f, imageRect.top + 3f, imageRect.right - 3f, imageRect.bottom - 3f)
        canvas.drawRoundRect(innerRect, corner - 3f, corner - 3f, paint)
    }

    /**
     * Example: a 1000x750 photo alone gets a 1190x750 area, so the scale is min(1.19, 1.0) = 1 and
     * the photo is centered 95px in from each side.
     */
    private fun fitInside(bitmap: Bitmap, bounds: RectF): RectF {
        val scale = min(bounds.width() / bitmap.width, bounds.height() / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = bounds.left + (bounds.width() - width) / 2f
        val top = bounds.top + (bounds.height() - height) / 2f
        return RectF(left, top, left + width, top + height)
    }
}
