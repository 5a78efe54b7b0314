/*
 * Samples a bitmap on a coarse grid, skipping mostly transparent pixels, to derive an environment,
 * average, accent and softened "beautified" color, then builds a five-color palette from the
 * beautified one. The environment color comes from grouping samples into coarse RGB buckets and
 * favoring well-lit, saturated buckets weighted by size. The other builders make a result from one
 * color or from four stored colors, and every builder computes the palette from the beautified
 * color. Helpers render a color as hex, RGB or HSV text.
 */
package com.obvimex.box.feature.colorpicker

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.roundToInt
import kotlin.math.sqrt

object IcyEnvironmentColorPicker {

    /**
     * Fallback returned for an empty bitmap or when no sampled pixel is opaque enough;
     * environment, average and accent all equal this grey-blue.
     */
    private val DefaultResult: IcyColorPickResult = resultFromEnvironmentColor(
        Color.rgb(0x60, 0x7D, 0x8B),
    )

    val defaultResult: IcyColorPickResult
        get() = DefaultResult

    fun analyze(bitmap: Bitmap): IcyColorPickResult {
        if (bitmap.width <= 0 || bitmap.height <= 0) {
            return DefaultResult
        }

        // Stride aims at about 12,000 samples: a 1200×1000 bitmap gives sqrt(100) = 10, so about
        // 120×100 samples, while tiny bitmaps round to 0 and are raised to 1.
        val stride = sqrt((bitmap.width * bitmap.height).toDouble() / 12_000.0)
            .roundToInt()
            .coerceAtLeast(1)
        // Insertion order matters because maxByOrNull keeps the first of equal maxima, so ties go
        // to the earliest-seen bucket.
        val buckets = linkedMapOf<Int, ColorBucket>()
        var totalRed = 0L
        var totalGreen = 0L
        var totalBlue = 0L
        var count = 0
        var accentScore = -1f
        var accentColor = 0

        for (y in 0 until bitmap.height step stride) {
            for (x in 0 until bitmap.width step stride) {
                val pixel = bitmap.getPixel(x, y)
                // Skipped pixels count toward none of the totals, buckets or accent candidates.
                if (Color.alpha(pixel) < 180) continue
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                totalRed += red
                totalGreen += green
                totalBlue += blue
                count += 1

                val hsv = FloatArray(3)
                Color.RGBToHSV(red, green, blue, hsv)
                // Groups pixels by the top three bits of each channel.
                val bucketKey = ((red / 32) shl 16) or ((green / 32) shl 8) or (blue / 32)
                buckets.getOrPut(bucketKey) { ColorBucket() }.add(red, green, blue, hsv[1], hsv[2])

                // Saturation outweighs brightness, and strict greater-than keeps the first pixel
                // among equal scores.
                val candidateScore = hsv[1] * 1.4f + hsv[2] * 0.25f
                if (hsv[2] in 0.18f..0.96f && candidateScore > accentScore) {
                    accentScore = candidateScore
                    accentColor = Color.rgb(red, green, blue)
                }
            }
        }

        if (count == 0) return DefaultResult

        val average = Color.rgb(
            (totalRed / count).toInt(),
            (totalGreen / count).toInt(),
            (totalBlue / count).toInt(),
        )
        // Qualifying buckets are neither too dark nor too bright and slightly saturated; 100
        // pixels at saturation 0.3 score 102 and beat 110 pixels at 0.1 (90.2). If none qualify,
        // the largest bucket wins.
        val dominant = buckets.values
            .filter { it.valueAverage in 0.12f..0.96f && it.saturationAverage >= 0.08f }
            .maxByOrNull { it.count * (0.72f + it.saturationAverage) }
            ?: buckets.values.maxByOrNull { it.count }
        val environment = dominant?.toColor() ?: average
        // Any pixel that passes the value window scores at least 0.045, so a positive score means
        // an accent was found.
        val accent = if (accentScore > 0f) accentColor else environment
        val beautified = beautify(environment)

        return IcyColorPickResult(
            environmentColor = environment,
            averageColor = average,
            accentColor = accent,
            beautifiedColor = beautified,
            palette = paletteFor(beautified),
        )
    }

    fun resultFromEnvironmentColor(color: Int): IcyColorPickResult {
        val beautified = beautify(color)
        return IcyColorPickResult(
            environmentColor = color,
            averageColor = color,
            accentColor = color,
            beautifiedColor = beautified,
            palette = paletteFor(beautified),
        )
    }

    fun resultFromStoredColors(
        environmentColor: Int,
        averageColor: Int,
        accentColor: Int,
        beautifiedColor: Int,
    ): IcyColorPickResult {
        return IcyColorPickResult(
            environmentColor = environmentColor,
            averageColor = averageColor,
            accentColor = accentColor,
            beautifiedColor = beautifiedColor,
            palette = paletteFor(beautifiedColor),
        )
    }

    /**
     * Masking drops alpha so the text always has six hex digits.
     */
    fun formatHex(color: Int): String = "#%06X".format(0xFFFFFF and color)

    fun formatRgb(color: Int): String =
        "RGB(${Color.red(color)}, ${Color.green(color)}, ${Color.blue(color)})"

    fun formatHsv(color: Int): String {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        return "HSV(${hsv[0].roundToInt()}°, ${(hsv[1] * 100f).roundToInt()}%, ${(hsv[2] * 100f).roundToInt()}%)"
    }

    private fun beautify(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        if (hsv[1] < 0.08f) {
            // Near-grey colors get a fixed soft blue tint.
            hsv[0] = 210f
            hsv[1] = 0.18f
        } else {
            // Saturation is clamped to 0.36–0.72, and value is clamped to 0.54–0.88 in both
            // branches.
            hsv[1] = hsv[1].coerceIn(0.36f, 0.72f)
        }
        hsv[2] = hsv[2].coerceIn(0.54f, 0.88f)
        return Color.HSVToColor(hsv)
    }

    /**
     * Palette order: the color, a 24° hue shift slightly richer and brighter, the complement, a
     * pale tint at value 0.95, and a dark shade at value 0.24–0.42.
     */
    private fun paletteFor(color: Int): List<Int> {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        val hue = hsv[0]
        val saturation = hsv[1]
        val value = hsv[2]
        return listOf(
            color,
            Color.HSVToColor(floatArrayOf((hue + 24f) % 360f, (saturation + 0.08f).coerceAtMost(0.78f), (value + 0.04f).coerceAtMost(0.92f))),
            Color.HSVToColor(floatArrayOf((hue + 180f) % 360f, (saturation * 0.82f).coerceIn(0.28f, 0.64f), (value + 0.08f).coerceAtMost(0.90f))),
            Color.HSVToColor(floatArrayOf(hue, (saturation * 0.22f).coerceAtMost(0.18f), 0.95f)),
            Color.HSVToColor(floatArrayOf(hue, (saturation * 0.88f).coerceAtMost(0.72f), (value * 0.42f).coerceIn(0.24f, 0.42f))),
        )
    }

    /**
     * Running sums for one bucket; toColor returns its members' mean RGB.
     */
    private class ColorBucket {
        private var redTotal = 0L
        private var greenTotal = 0L
        private var blueTotal = 0L
        private var saturationTotal = 0f
        private var valueTotal = 0f
        var count = 0
            private set

        val saturationAverage: Float
            get() = if (count == 0) 0f else saturationTotal / count

        val valueAverage: Float
            get() = if (count == 0) 0f else valueTotal / count

        fun add(red: Int, green: Int, blue: Int, saturation: Float, value: Float) {
            redTotal += red
            greenTotal += green
            blueTotal += blue
            saturationTotal += saturation
            valueTotal += value
            count += 1
        }

        fun toColor(): Int {
            if (count == 0) return Color.BLACK
            return Color.rgb(
                (redTotal / count).toInt(),
                (greenTotal / count).toInt(),
                (blueTotal / count).toInt(),
            )
        }
    }
}
