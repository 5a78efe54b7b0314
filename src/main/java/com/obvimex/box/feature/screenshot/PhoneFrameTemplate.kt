/*
 * Describes a frame image and its screen rectangle, and works out the rectangle actually used by
 * applying the optional tuning. effectiveScreenTuning falls back to the default tuning and clamps
 * it, and tunedScreenBounds then resizes and shifts screenBounds with that result.
 */
package com.obvimex.box.feature.screenshot

import kotlin.math.roundToInt

data class PhoneFrameTemplate(
    val id: String,
    val name: String,
    val fileName: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val screenBounds: PhoneFrameScreenBounds,
    val screenTuning: PhoneFrameScreenTuning? = null,
    val showInPanel: Boolean = true,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val lastUsedAtMillis: Long = System.currentTimeMillis()
) {
    val aspectRatio: Float
        get() = imageWidth.toFloat() / imageHeight.toFloat()

    val effectiveScreenTuning: PhoneFrameScreenTuning
        get() = (screenTuning ?: PhoneFrameScreenTuning.Default).normalized()

    // Scales the screen area around its shifted center and keeps it inside the frame image.
    fun tunedScreenBounds(): PhoneFrameScreenBounds {
        val tuning = effectiveScreenTuning
        val width = (screenBounds.width * tuning.widthScale)
            .roundToInt()
            .coerceIn(1, imageWidth)
        val height = (screenBounds.height * tuning.heightScale)
            .roundToInt()
            .coerceIn(1, imageHeight)
        // Offsets are fractions of the untuned screen size, e.g. left 100, width 400 and
        // offsetXRatio 0.1 give centerX 100 + 200 + 40 = 340.
        val centerX = screenBounds.left + screenBounds.width / 2f +
            screenBounds.width * tuning.offsetXRatio
        val centerY = screenBounds.top + screenBounds.height / 2f +
            screenBounds.height * tuning.offsetYRatio
        // Clamping keeps the whole rectangle inside the image; when width equals imageWidth the
        // allowed range is only 0, and coerceAtLeast keeps that range from going negative.
        val left = (centerX - width / 2f).roundToInt().coerceIn(0, (imageWidth - width).coerceAtLeast(0))
        val top = (centerY - height / 2f).roundToInt().coerceIn(0, (imageHeight - height).coerceAtLeast(0))
        return PhoneFrameScreenBounds(
            left = left,
            top = top,
            width = width,
            height = height
        )
    }
}
