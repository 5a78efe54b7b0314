/*
 * Draws one of several media-control icons, chosen at construction, in a single tint inside the
 * largest centered square that fits the bounds. draw moves the canvas to that square and hands off
 * to a helper that places paths and rects as fractions of its side, so every shape scales with
 * size. The two shared paints, fill and stroke, get their color and alpha refreshed on each draw
 * before any helper uses them.
 */
package com.obvimex.box.feature.notificationpopup.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

class MusicControlIconDrawable(
    private val glyph: MusicControlGlyph,
    color: Int
) : Drawable() {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Used for the heart outline and the volume lines; its width is set on every draw as 9% of the
     * icon size.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private var drawableAlpha: Int = 255

    var tintColor: Int = color
        set(value) {
            field = value
            fillPaint.color = value
            strokePaint.color = value
            invalidateSelf()
        }

    /**
     * A property initializer does not run the custom setter, so this reassignment is what pushes
     * the color into both paints at construction.
     */
    init {
        tintColor = color
    }

    override fun draw(canvas: Canvas) {
        val bounds: Rect = bounds
        if (bounds.isEmpty) return
        val save = canvas.save()
        // The icon is a square with the shorter side's length, centered in the bounds; for 100 by
        // 60 bounds at the origin, size is 60, left 20 and top 0.
        val size = min(bounds.width(), bounds.height()).toFloat()
        val left = bounds.left + (bounds.width() - size) / 2f
        val top = bounds.top + (bounds.height() - size) / 2f
        canvas.translate(left, top)
        // Setting the color also resets each paint's alpha to the tint's alpha, so the scaling
        // below starts fresh each draw instead of compounding; an opaque tint with drawableAlpha
        // 128 gives 255 * 128 / 255 = 128.
        fillPaint.color = tintColor
        strokePaint.color = tintColor
        fillPaint.alpha = fillPaint.alpha * drawableAlpha / 255
        strokePaint.alpha = strokePaint.alpha * drawableAlpha / 255
        strokePaint.strokeWidth = size * 0.09f
        when (glyph) {
            MusicControlGlyph.PREVIOUS -> drawPrevious(canvas, size)
            MusicControlGlyph.PLAY -> drawPlay(canvas, size)
            MusicControlGlyph.PAUSE -> drawPause(canvas, size)
            MusicControlGlyph.NEXT -> drawNext(canvas, size)
            MusicControlGlyph.HEART_OUTLINE -> drawHeart(canvas, size, filled = false)
            MusicControlGlyph.HEART_FILLED -> drawHeart(canvas, size, filled = true)
            MusicControlGlyph.VOLUME_DOWN -> drawVolume(canvas, size, increase = false)
            MusicControlGlyph.VOLUME_UP -> drawVolume(canvas, size, increase = true)
        }
        // Undoes the translation so the caller's canvas is left as it was.
        canvas.restoreToCount(save)
    }

    /**
     * The paint alphas set here are replaced by the color reset in draw; drawableAlpha is what
     * draw actually applies.
     */
    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Left edge bar plus two left-pointing triangles; the first spans 0.24 to 0.52 and the second
     * 0.45 to 0.73, so they overlap.
     */
    private fun drawPrevious(canvas: Canvas, size: Float) {
        drawPlaybackEdgeBar(canvas, size)
        canvas.drawPath(
            trianglePath(
                size = size,
                centerXRatio = 0.38f,
                centerYRatio = 0.50f,
                widthRatio = 0.28f,
                heightRatio = 0.44f,
                pointLeft = true
            ),
            fillPaint
        )
        canvas.drawPath(
            trianglePath(
                size = size,
                centerXRatio = 0.59f,
                centerYRatio = 0.50f,
                widthRatio = 0.28f,
                heightRatio = 0.44f,
                pointLeft = true
            ),
            fillPaint
        )
    }

    /**
     * Mirrors the previous glyph about the vertical center, x becoming size minus x, so the bar
     * lands at 0.80 to 0.86 and both triangles point right.
     */
    private fun drawNext(canvas: Canvas, size: Float) {
        val save = canvas.save()
        canvas.scale(-1f, 1f, size / 2f, size / 2f)
        drawPrevious(canvas, size)
        canvas.restoreToCount(save)
    }

    /**
     * One right-pointing triangle spanning 0.36 to 0.72 horizontally.
     */
    private fun drawPlay(canvas: Canvas, size: Float) {
        canvas.drawPath(
            trianglePath(
                size = size,
                centerXRatio = 0.54f,
                centerYRatio = 0.50f,
                widthRatio = 0.36f,
                heightRatio = 0.52f,
                pointLeft = false
            ),
            fillPaint
        )
    }

    /**
     * Two bars 0.16 wide with a 0.16 gap, symmetric about the center.
     */
    private fun drawPause(canvas: Canvas, size: Float) {
        canvas.drawRoundRect(
            RectF(size * 0.26f, size * 0.24f, size * 0.42f, size * 0.76f),
            size * 0.08f,
            size * 0.08f,
            fillPaint
        )
        canvas.drawRoundRect(
            RectF(size * 0.58f, size * 0.24f, size * 0.74f, size * 0.76f),
            size * 0.08f,
            size * 0.08f,
            fillPaint
        )
    }

    /**
     * Starts at the bottom tip, traces the left lobe up to the notch at (0.5, 0.28), then the
     * right lobe, whose control points mirror the left across x = 0.5, back down.
     */
    private fun drawHeart(canvas: Canvas, size: Float, filled: Boolean) {
        val path = Path().apply {
            moveTo(size * 0.5f, size * 0.82f)
            cubicTo(size * 0.16f, size * 0.60f, size * 0.08f, size * 0.32f, size * 0.24f, size * 0.18f)
            cubicTo(size * 0.34f, size * 0.08f, size * 0.48f, size * 0.14f, size * 0.50f, size * 0.28f)
            cubicTo(size * 0.52f, size * 0.14f, size * 0.66f, size * 0.08f, size * 0.76f, size * 0.18f)
            cubicTo(size * 0.92f, size * 0.32f, size * 0.84f, size * 0.60f, size * 0.50f, size * 0.82f)
            close()
        }
        if (filled) {
            canvas.drawPath(path, fillPaint)
        } else {
            canvas.drawPath(path, strokePaint)
        }
    }

    /**
     * Speaker shape, then a minus line from 0.64 to 0.82; for increase a vertical line through its
     * midpoint 0.73 turns it into a plus.
     */
    private fun drawVolume(canvas: Canvas, size: Float, increase: Boolean) {
        val path = Path().apply {
            moveTo(size * 0.16f, size * 0.43f)
            lineTo(size * 0.31f, size * 0.43f)
            lineTo(size * 0.49f, size * 0.27f)
            lineTo(size * 0.49f, size * 0.73f)
            lineTo(size * 0.31f, size * 0.57f)
            lineTo(size * 0.16f, size * 0.57f)
            close()
        }
        canvas.drawPath(path, fillPaint)
        canvas.drawLine(size * 0.64f, size * 0.50f, size * 0.82f, size * 0.50f, strokePaint)
        if (increase) {
            canvas.drawLine(size * 0.73f, size * 0.41f, size * 0.73f, size * 0.59f, strokePaint)
        }
    }

    private fun drawPlaybackEdgeBar(canvas: Canvas, size: Float) {
        canvas.drawRoundRect(
            RectF(size * 0.14f, size * 0.24f, size * 0.20f, size * 0.76f),
            size * 0.04f,
            size * 0.04f,
            fillPaint
        )
    }

    /**
     * The tip sits at one end of the center line and the vertical base at the other; for size 100,
     * centerXRatio 0.38, widthRatio 0.28, heightRatio 0.44 and pointLeft, the tip is at (24, 50)
     * and the base runs from (52, 28) to (52, 72).
     */
    private fun trianglePath(
        size: Float,
        centerXRatio: Float,
        centerYRatio: Float,
        widthRatio: Float,
        heightRatio: Float,
        pointLeft: Boolean
    ): Path {
        val halfWidth = size * widthRatio / 2f
        val halfHeight = size * heightRatio / 2f
        val cx = size * centerXRatio
        val cy = size * centerYRatio
        return Path().apply {
            if (pointLeft) {
                moveTo(cx - halfWidth, cy)
                lineTo(cx + halfWidth, cy - halfHeight)
                lineTo(cx + halfWidth, cy + halfHeight)
            } else {
                moveTo(cx + halfWidth, cy)
                lineTo(cx - halfWidth, cy - halfHeight)
                lineTo(cx - halfWidth, cy + halfHeight)
            }
            close()
        }
    }
}
