/*
 * Video metadata for display, where null means missing or unparsable; summary joins the known
 * values with " / " and puts placeholder text in for unknown ones.
 */
package com.obvimex.box.feature.livephoto

data class LivePhotoInputInfo(
    val width: Int?,
    val height: Int?,
    val durationMs: Long?,
    val frameRate: Float?,
    val rotationDegrees: Int? = null
) {
    val summary: String
        get() {
            val resolution = if (width != null && height != null) "${width}x${height}" else "未知分辨率"
            // Durations get one decimal place, so 4500 ms reads "4.5s"; a zero or missing frame
            // rate and a zero rotation are treated as unknown or left out.
            val durationText = durationMs?.let { String.format("%.1fs", it / 1000f) } ?: "未知时长"
            val frameRateText = frameRate?.takeIf { it > 0f }?.let { String.format("%.0ffps", it) } ?: "未知帧率"
            val rotationText = rotationDegrees?.takeIf { it != 0 }?.let { " / 旋转${it}°" }.orEmpty()
            return "$resolution / $frameRateText / $durationText$rotationText"
        }
}
