/*
 * Writes each new size into sizeState and does not save it.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class PhotoWatermarkSizeChanged(
    private val sizeState: MutableState<Float>
) : Function1<Float, Unit> {
    override fun invoke(size: Float) {
        sizeState.value = size
    }
}
