/*
 * Handles a color pick for the photo watermark by writing the color into the shared color state
 * and then passing all five watermark states to savePhotoWatermarkOptions.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class PhotoWatermarkColorSelected(
    private val colorState: MutableState<Int>,
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val watermarkTextState: MutableState<String>,
    private val positionState: MutableState<String>,
    private val opacityState: MutableState<Float>,
    private val sizeState: MutableState<Float>
) : Function1<Int, Unit> {
    override fun invoke(color: Int) {
        colorState.value = color
        // This runs after the assignment, so the save sees the new color and not the old one.
        savePhotoWatermarkOptions(prefs, context, watermarkTextState, positionState, opacityState, sizeState, colorState)
    }
}
