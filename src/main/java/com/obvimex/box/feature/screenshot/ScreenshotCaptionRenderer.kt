/*
 * Draws a bold centered title and an optional gray subtitle at fixed offsets above the canvas
 * bottom. One Paint is reused: it is restyled after the title, and the subtitle is shrunk or
 * truncated to fit 82% of the width.
 */
package com.obvimex.box.feature.screenshot

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

internal object ScreenshotCaptionRenderer {
    fun draw(
        canvas: Canvas,
        width: Int,
        height: Int,
        subtitle: String
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
            textSize = 58f
            color = Color.rgb(17, 17, 17)
        }
        val centerX = width / 2f
        // The baseline is 230px above the bottom whatever the canvas size; the subtitle baseline
        // is 54px lower.
        canvas.drawText(ScreenshotCaptionTitle, centerX, height - 230f, paint)

        val cleanSubtitle = subtitle.trim()
        // A blank or whitespace-only subtitle leaves just the title drawn.
        if (cleanSubtitle.isBlank()) return

        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        paint.textSize = 30f
        paint.color = Color.rgb(96, 96, 96)
        drawFittedCenterText(
            canvas = canvas,
            text = cleanSubtitle,
            centerX = centerX,
            baselineY = height - 176f,
            maxWidth = width * 0.82f,
            paint = paint
        )
    }

    // Shrinks the text down to 20px, then truncates it if it still doesn't fit.
    private fun drawFittedCenterText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        baselineY: Float,
        maxWidth: Float,
        paint: Paint
    ) {
        val originalSize = paint.textSize
        var fontSize = originalSize
        // Starting from 30, ten 1px steps reach the 20px floor.
        while (paint.measureText(text) > maxWidth && fontSize > 20f) {
            fontSize -= 1f
            paint.textSize = fontSize
        }
        val fitted = if (paint.measureText(text) <= maxWidth) {
            text
        } else {
            fitToWidth(text, paint, maxWidth)
        }
        canvas.drawText(fitted, centerX, baselineY, paint)
        // Only the size is restored; typeface and color keep the subtitle settings.
        paint.textSize = originalSize
    }

    private fun fitToWidth(
        text: String,
        paint: Paint,
        maxWidth: Float
    ): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        // Drops one character per pass and appends "..."; if no prefix fits, the bare ellipsis is
        // returned even when it is too wide.
        while (end > 0) {
            val candidate = text.take(end).trimEnd() + "..."
            if (paint.measureText(candidate) <= maxWidth) return candidate
            end -= 1
        }
        return "..."
    }
}
