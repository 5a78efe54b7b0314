/*
 * Settings that drawWatermark reads, with color as a packed ARGB int.
 */
package com.obvimex.box.feature.watermark

data class IcyWatermarkOptions(
    val text: String,
    val position: String,
    val opacityPercent: Int,
    val sizePercent: Int,
    val color: Int,
)
