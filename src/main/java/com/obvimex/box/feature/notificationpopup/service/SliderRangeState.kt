/*
 * Holds a slider's minimum, maximum and current integer values together.
 */
package com.obvimex.box.feature.notificationpopup.service

internal data class SliderRangeState(
    val min: Int,
    val max: Int,
    val current: Int
)
