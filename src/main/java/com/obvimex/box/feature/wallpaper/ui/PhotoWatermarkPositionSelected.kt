/*
 * Handles a position choice for the watermark by storing the chosen position string in
 * positionState. It then hands the text, position, opacity, size and color states to
 * savePhotoWatermarkOptions.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class PhotoWatermarkPositionSelected(
    private val positionState: MutableState<String>,
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val watermarkTextState: MutableState<String>,
    private val opacityState: MutableState<Float>,
    private val sizeState: MutableState<Float>,
    private val colorState: MutableState<Int>
) : Function1<String, Unit> {
    override fun invoke(position: String) {
        positionState.value = position
        // The save comes after the assignment so the new position is included. It also stores any
        // pending opacity or size values.
        savePhotoWatermarkOptions(prefs, context, watermarkTextState, positionState, opacityState, sizeState, colorState)
    }
}
