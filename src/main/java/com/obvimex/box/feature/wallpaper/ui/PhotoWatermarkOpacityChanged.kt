/*
 * Writes each new opacity into the shared state but does not call savePhotoWatermarkOptions.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class PhotoWatermarkOpacityChanged(
    private val opacityState: MutableState<Float>
) : Function1<Float, Unit> {
    override fun invoke(opacity: Float) {
        opacityState.value = opacity
    }
}
