package com.obvimex.box.feature.colorpicker

/**
 * One colour pick: the dominant environment colour, the plain average, the most vivid accent,
 * the softened "beautified" colour and the palette built from it.
 */
data class IcyColorPickResult(
    val environmentColor: Int,
    val averageColor: Int,
    val accentColor: Int,
    val beautifiedColor: Int,
    val palette: List<Int>,
)
