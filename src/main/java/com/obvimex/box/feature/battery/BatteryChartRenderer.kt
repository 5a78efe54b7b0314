/*
 * Turns recent battery power samples into a PNG line chart and returns a content URI for it.
 * renderChartUri keeps the last 48 samples and has renderChart draw them onto a 1200x720
 * transparent bitmap. It writes the PNG into a battery_panels folder under the app's files
 * directory, named by the newest sample's timestamp, prunes older charts, then wraps the file in a
 * FileProvider URI and grants read access to a fixed package. renderChart puts zero at the
 * vertical centre and scales both signs by the same largest magnitude, so positive power plots
 * above the midline and negative below.
 */
package com.obvimex.box.feature.battery

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs

object BatteryChartRenderer {
    fun renderChartUri(context: Context, history: List<BatteryPowerSample>): Uri {
        val appContext = context.applicationContext
        // Caps the chart at 48 points; shorter histories are drawn whole.
        val chartHistory = history.takeLast(48)
        // The file name comes from the newest sample, so rendering the same history twice
        // overwrites one file instead of adding another.
        val timestampMillis = chartHistory.lastOrNull()?.sampledAtMillis ?: System.currentTimeMillis()
        val panelsDir = File(
            appContext.filesDir,
            DirectoryName
        ).apply {
            // The result is ignored; mkdirs simply returns false when the folder already exists.
            mkdirs()
        }
        val chartFile = File(
            panelsDir,
            "$FileNamePrefix$timestampMillis$FileNameExtension"
        )
        val bitmap = renderChart(chartHistory)
        compressTo(bitmap, chartFile)
        // Pruning runs after the write so the new chart can be excluded by identity and always
        // survives.
        cleanupOldCharts(panelsDir, chartFile)
        // getUriForFile throws if no provider with this authority is configured for the
        // files-directory path used here.
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            chartFile
        )
        grantRead(appContext, uri)
        return uri
    }

    fun grantRead(context: Context, uri: Uri) {
        // Any exception from the grant is swallowed, so renderChartUri still returns the URI when
        // granting fails.
        runCatching {
            context.applicationContext.grantUriPermission(
                "com.obvimex.icylivex",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    private fun renderChart(history: List<BatteryPowerSample>): Bitmap {
        val bitmap = Bitmap.createBitmap(ChartWidth, ChartHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The insets leave room for the right-aligned axis labels on the left and for the caption
        // drawn at y 682 below the plot; the area is 1062 by 560 px.
        val chartRect = RectF(80f + 2f, 48f, 1144f, 608f)
        // Pads to at least two points so the path always has a segment: an empty history becomes
        // two zero samples 1 ms apart, and a single sample gets a zero-watt partner 1 ms later.
        val sampled = when {
            history.isEmpty() -> {
                val nowMillis = System.currentTimeMillis()
                listOf(
                    BatteryPowerSample(nowMillis - 1L, 0f),
                    BatteryPowerSample(nowMillis, 0f)
                )
            }

            history.size == 1 -> {
                val only = history.first()
                listOf(
                    only,
                    only.copy(sampledAtMillis = only.sampledAtMillis + 1L, powerWatts = 0f)
                )
            }

            else -> history
        }
        val values = sampled.map { it.powerWatts }
        // The floor of 1 keeps small readings from being stretched to full height: values 0.4 and
        // -0.2 scale against 1 and label as ±1.0W, while 3 and -5 scale against 5.
        val maxAbsValue = values.map { abs(it) }.maxOrNull()?.coerceAtLeast(1f) ?: 1f
        val centerY = chartRect.centerY()
        // The background stays transparent, so only the light-coloured lines and text are visible
        // on whatever the chart is shown over.
        bitmap.eraseColor(Color.TRANSPARENT)

        // Grid lines
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.argb(34, 255, 255, 255)
        // Five lines at quarters of the height land at y 48, 188, 328, 468 and 608.
        repeat(5) { index ->
            val y = chartRect.top + chartRect.height() * index / 4f
            canvas.drawLine(chartRect.left, y, chartRect.right, y, paint)
        }
        paint.color = Color.argb(64, 255, 255, 255)
        paint.strokeWidth = 2f
        // The brighter zero line sits at centreY, which is 328.
        canvas.drawLine(chartRect.left, centerY, chartRect.right, centerY, paint)

        // Path
        val path = Path()
        values.forEachIndexed { index, value ->
            val x = if (values.size == 1) {
                chartRect.left
            } else {
                // Points are spaced by index, not by time; with 48 values each step is 1062 / 47,
                // about 22.6 px.
                chartRect.left + chartRect.width() * index / values.lastIndex.coerceAtLeast(1)
            }
            // 0.46 of the 560 px height is 257.6 px, so a value equal to maxAbsValue sits 22.4 px
            // inside the top or bottom edge.
            val normalized = (value / maxAbsValue) * chartRect.height() * 0.46f
            val y = centerY - normalized
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = Color.argb(238, 44, 144, 255)
        paint.strokeWidth = 5f
        canvas.drawPath(path, paint)

        // Latest value marker
        values.lastOrNull()?.let { latestValue ->
            val latestX = if (values.size == 1) chartRect.left else chartRect.right
            val normalized = (latestValue / maxAbsValue) * chartRect.height() * 0.46f
            val latestY = centerY - normalized
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            canvas.drawCircle(latestX, latestY, 10f, paint)
            paint.color = Color.rgb(44, 144, 255)
            canvas.drawCircle(latestX, latestY, 6f, paint)
        }

        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = 24f
        paint.textAlign = Paint.Align.LEFT
        // Uses the unpadded history, so the caption counts only real samples; format follows the
        // device locale, so the decimal separator may be a comma.
        val latestLabel = history.lastOrNull()?.powerWatts?.let { "%.2fW".format(it) } ?: "--W"
        drawReadableText(
            canvas = canvas,
            paint = paint,
            text = if (history.isEmpty()) {
                "Waiting for power samples"
            } else {
                "Last ${history.size.coerceAtMost(48)} samples  |  Latest $latestLabel"
            },
            x = chartRect.left,
            y = 682f
        )

        // The axis labels end 14 px left of the plot, and the +10 offset roughly centres the 24 px
        // text on the top, zero and bottom lines.
        paint.textAlign = Paint.Align.RIGHT
        drawReadableText(
            canvas = canvas,
            paint = paint,
            text = "+${"%.1f".format(maxAbsValue)}W",
            x = chartRect.left - 14f,
            y = chartRect.top + 10f
        )
        drawReadableText(
            canvas = canvas,
            paint = paint,
            text = "0W",
            x = chartRect.left - 14f,
            y = centerY + 10f
        )
        drawReadableText(
            canvas = canvas,
            paint = paint,
            text = "-${"%.1f".format(maxAbsValue)}W",
            x = chartRect.left - 14f,
            y = chartRect.bottom + 10f
        )
        return bitmap
    }

    private fun compressTo(bitmap: Bitmap, output: File) {
        // use closes the stream even if compress throws; the quality argument has no effect for
        // lossless PNG.
        FileOutputStream(output).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
    }

    private fun drawReadableText(
        canvas: Canvas,
        paint: Paint,
        text: String,
        x: Float,
        y: Float
    ) {
        // Resets fill style and a translucent white on every call, overriding the stroke state
        // left by earlier drawing; text size and alignment must be set by the caller.
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(150, 255, 255, 255)
        canvas.drawText(text, x, y, paint)
    }

    private fun cleanupOldCharts(directory: File, keepFile: File) {
        // Matches chart files other than the one just written, sorts them newest first by
        // modification time and skips the first five, leaving the rest for deletion; an unreadable
        // folder yields null and so nothing is deleted.
        val candidates = directory.listFiles { file ->
            file.isFile &&
                file.name.startsWith(FileNamePrefix) &&
                file.name.endsWith(FileNameExtension)
        }?.filter { it != keepFile }
            ?.sortedByDescending { it.lastModified() }
            ?.drop((MaxRetainedCharts - 1).coerceAtLeast(0))
            .orEmpty()
        candidates.forEach { stale ->
            runCatching { stale.delete() }
        }
    }

    private const val FileNamePrefix = "battery_power_chart_"
    private const val FileNameExtension = ".png"
    /**
     * This count includes the chart just written, which is why cleanup keeps one fewer of the
     * older files.
     */
    private const val MaxRetainedCharts = 6
    private const val ChartWidth = 1200
    private const val ChartHeight = 720
    private const val DirectoryName = "battery_panels"
}
