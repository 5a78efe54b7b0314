/*
 * Paints a screenshot backdrop onto an Android Canvas. draw first fills the area with a diagonal
 * linear gradient from the palette's start color to its end color, then picks a drawing step by
 * the palette's effect to add glows, stripes, a vignette or a grid. paletteFor turns a CanvasStyle
 * into ARGB ints: it takes the enum's colors as they are, but for CUSTOM_COLOR it derives all
 * three colors in HSV from a hex string and always uses MESH_AURA. One Paint is shared by every
 * step, and each step that sets a shader clears it afterwards. Effects build on each other:
 * DIAGONAL_SHEEN includes SOFT_AURA, MESH_AURA adds four corner glows before the sheen, and
 * FROSTED_GRID draws the studio spotlight under its grid.
 */
package com.obvimex.box.feature.screenshot

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.ui.graphics.toArgb
import kotlin.ranges.coerceIn
import androidx.compose.ui.graphics.Color as ComposeColor

object CanvasBackdropRenderer {
    /**
     * Serves as the default custom input and as the first fallback when the given hex fails to
     * parse.
     */
    const val DefaultCustomColor = "#5C8DFF"

    fun draw(
        canvas: Canvas,
        width: Int,
        height: Int,
        style: CanvasStyle,
        customColorHex: String = DefaultCustomColor
    ) {
        val palette = paletteFor(style, customColorHex)
        // ANTI_ALIAS smooths the edges of circles and stripes, and DITHER reduces banding in the
        // soft gradients.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

        paint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            palette.startColor,
            palette.endColor,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Cleared so the effect step starts without the base gradient still set on the shared
        // paint.
        paint.shader = null

        when (palette.effect) {
            CanvasBackdropEffect.CLEAN_GRADIENT -> drawCleanGradient(canvas, width, height, paint, palette)
            CanvasBackdropEffect.SOFT_AURA -> drawSoftAura(canvas, width, height, paint, palette)
            CanvasBackdropEffect.DIAGONAL_SHEEN -> drawDiagonalSheen(canvas, width, height, paint, palette)
            CanvasBackdropEffect.STUDIO_SPOTLIGHT -> drawStudioSpotlight(canvas, width, height, paint, palette)
            CanvasBackdropEffect.MESH_AURA -> drawMeshAura(canvas, width, height, paint, palette)
            CanvasBackdropEffect.FROSTED_GRID -> drawFrostedGrid(canvas, width, height, paint, palette)
        }
    }

    /**
     * Returns only the palette's start color, so a CUSTOM_COLOR swatch shows the light derived
     * start color rather than the hex that was entered.
     */
    fun previewColor(style: CanvasStyle, customColorHex: String = DefaultCustomColor): ComposeColor {
        return ComposeColor(paletteFor(style, customColorHex).startColor)
    }

    /**
     * True only when parseColor accepts the value: six or eight hex digits, with an optional # and
     * surrounding spaces. Three-digit shorthand such as #FFF fails the length check.
     */
    fun isValidColorHex(value: String): Boolean = parseColor(value) != null

    private fun paletteFor(style: CanvasStyle, customColorHex: String): CanvasPalette {
        if (style != CanvasStyle.CUSTOM_COLOR) {
            return CanvasPalette(
                startColor = style.startColor.toArgb(),
                endColor = style.endColor.toArgb(),
                accentColor = style.accentColor.toArgb(),
                effect = style.effect
            )
        }

        // An invalid hex falls back to DefaultCustomColor. Color.rgb(92, 141, 255) is the same
        // value and is reached only if that constant fails to parse.
        val sourceColor = parseColor(customColorHex)
            ?: parseColor(DefaultCustomColor)
            ?: Color.rgb(92, 141, 255)
        val hsv = FloatArray(3)
        Color.colorToHSV(sourceColor, hsv)
        val h = hsv[0]
        val s = hsv[1]
        val v = hsv[2]
        // Worked example for #5C8DFF, with hue about 222, s about 0.64 and v of 1: the start color
        // gets hue 214, s 0.115 and v 1. Because v is floored at 0.96, the start color always
        // stays light.
        val startColor = hsvColor(h - 8f, s * 0.18f, maxOf(v, 0.96f))
        // The same input gives hue 234, s 0.37 and v 0.76. The 0.42 floor stops a very dark input
        // from producing black.
        val endColor = hsvColor(h + 12f, s * 0.58f, maxOf(0.42f, v * 0.76f))
        // The accent hue is shifted 38 degrees, or fixed at 210 when s is below 0.08 and the hue
        // carries little meaning. s is held within 0.32..0.82 and v is capped at 1, so the default
        // input gives hue 260, s 0.82 and v 1.
        val accentColor = hsvColor(
            h = if (s < 0.08f) 210f else h + 38f,
            s = minOf(0.82f, maxOf(0.32f, s + 0.22f)),
            v = minOf(1f, v + 0.22f)
        )

        return CanvasPalette(
            startColor = startColor,
            endColor = endColor,
            accentColor = accentColor,
            effect = CanvasBackdropEffect.MESH_AURA
        )
    }

    private fun drawCleanGradient(
        canvas: Canvas,
        width: Int,
        height: Int,
        paint: Paint,
        palette: CanvasPalette
    ) {
        drawRadialGlow(
            canvas,
            paint,
            cx = width * 0.74f,
            cy = height * 0.12f,
            radius = width * 0.52f,
            color = palette.accentColor,
            alpha = 34
        )
    }

    private fun drawSoftAura(
        canvas: Canvas,
        width: Int,
        height: Int,
        paint: Paint,
        palette: CanvasPalette
    ) {
        drawRadialGlow(canvas, paint, width * 0.22f, height * 0.18f, width * 0.58f, Color.WHITE, 96)
        drawRadialGlow(canvas, paint, width * 0.78f, height * 0.28f, width * 0.46f, palette.accentColor, 42)
        drawRadialGlow(canvas, paint, width * 0.34f, height * 0.86f, width * 0.62f, palette.endColor, 54)
    }

    private fun drawDiagonalSheen(
        canvas: Canvas,
        width: Int,
        height: Int,
        paint: Paint,
        palette: CanvasPalette
    ) {
        drawSoftAura(canvas, width, height, paint, palette)
        // restoreToCount uses this save count to undo the rotation, so anything drawn after the
        // stripes is not rotated.
        val save = canvas.save()
        canvas.rotate(-18f, width / 2f, height / 2f)
        paint.shader = null
        repeat(4) { index ->
            val left = -width * 0.45f + index * width * 0.42f
            // The second stripe is drawn brighter, with alpha 50 against 28 for the others.
            paint.color = withAlpha(Color.WHITE, if (index == 1) 50 else 28)
            canvas.drawRoundRect(
                RectF(left, -height * 0.2f, left + width * 0.18f, height * 1.2f),
                width * 0.08f,
                width * 0.08f,
                paint
            )
        }
        canvas.restoreToCount(save)
    }

    private fun drawStudioSpotlight(
        canvas: Canvas,
        width: Int,
        height: Int,
        paint: Paint,
        palette: CanvasPalette
    ) {
        drawRadialGlow(canvas, paint, width * 0.5f, height * 0.35f, width * 0.68f, Color.WHITE, 86)
        drawRadialGlow(canvas, paint, width * 0.72f, height * 0.8f, width * 0.52f, palette.accentColor, 36)
        // Adds a vignette that stays transparent out to 58% of a radius equal to 0.72 times the
        // longer side, then darkens to black at alpha 42. CLAMP keeps that edge color beyond the
        // radius, where the full-size rect still covers it.
        paint.shader = RadialGradient(
            width / 2f,
            height * 0.44f,
            maxOf(width, height) * 0.72f,
            intArrayOf(Color.TRANSPARENT, withAlpha(Color.BLACK, 42)),
            floatArrayOf(0.58f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
    }

    private fun drawMeshAura(
        canvas: Canvas,
        width: Int,
        height: Int,
        paint: Paint,
        palette: CanvasPalette
    ) {
        drawRadialGlow(canvas, paint, width * 0.16f, height * 0.18f, width * 0.62f, Color.WHITE, 76)
        drawRadialGlow(canvas, paint, width * 0.88f, height * 0.18f, width * 0.62f, palette.accentColor, 58)
        drawRadialGlow(canvas, paint, width * 0.12f, height * 0.88f, width * 0.58f, palette.endColor, 64)
        drawRadialGlow(canvas, paint, width * 0.84f, height * 0.88f, width * 0.54f, palette.startColor, 70)
        // drawDiagonalSheen runs drawSoftAura again before adding its stripes.
        drawDiagonalSheen(canvas, width, height, paint, palette)
    }

    private fun drawFrostedGrid(
        canvas: Canvas,
        width: Int,
        height: Int,
        paint: Paint,
        palette: CanvasPalette
    ) {
        drawStudioSpotlight(canvas, width, height, paint, palette)
        paint.shader = null
        // The line width scales with the width but never drops below 1 px; at a width of 1080 it
        // is 1.5.
        paint.strokeWidth = maxOf(1f, width / 720f)
        paint.color = withAlpha(Color.WHITE, 34)
        // The gap is at least 72 px and always positive, so both loops end. At a width of 1080 the
        // gap is 90, which gives thirteen vertical lines at 0, 90 and so on up to 1080.
        val gap = maxOf(72f, width / 12f)
        var x = 0f
        while (x <= width) {
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            x += gap
        }
        var y = 0f
        while (y <= height) {
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
            y += gap
        }
    }

    private fun drawRadialGlow(
        canvas: Canvas,
        paint: Paint,
        cx: Float,
        cy: Float,
        radius: Float,
        color: Int,
        alpha: Int
    ) {
        // The glow fades from the color at the given alpha in the center to the same color fully
        // transparent at the radius. Only the circle is drawn, so pixels outside it are left as
        // they were.
        paint.shader = RadialGradient(
            cx,
            cy,
            radius,
            intArrayOf(withAlpha(color, alpha), withAlpha(color, 0)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, radius, paint)
        paint.shader = null
    }

    private fun parseColor(value: String): Int? {
        // Input is accepted with or without a leading # and with surrounding whitespace.
        val clean = value.trim().removePrefix("#")
        if (clean.length != 6 && clean.length != 8) {
            return null
        }
        // Color.parseColor throws on non-hex characters, and runCatching turns that into null.
        return runCatching {
            val color = Color.parseColor("#$clean")
            // Rebuilding the color with rgb drops any alpha, so an eight-digit input is treated as
            // opaque.
            Color.rgb(Color.red(color), Color.green(color), Color.blue(color))
        }.getOrNull()
    }

    private fun hsvColor(h: Float, s: Float, v: Float): Int {
        // Wraps any hue into 0..360, including the negative values the -8 offset can produce: -8
        // becomes 352 and 370 becomes 10.
        val hue = ((h % 360f) + 360f) % 360f
        return Color.HSVToColor(
            floatArrayOf(
                hue,
                s.coerceIn(0f, 1f),
                v.coerceIn(0f, 1f)
            )
        )
    }

    private fun withAlpha(color: Int, alpha: Int): Int {
        // Keeps the RGB values and replaces the alpha, clamped to 0..255, so 300 becomes 255.
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Holds the resolved colors as ARGB ints, the form the Canvas shaders and Paint take.
     */
    private data class CanvasPalette(
        val startColor: Int,
        val endColor: Int,
        val accentColor: Int,
        val effect: CanvasBackdropEffect
    )
}
