/*
 * Has the same behavior as PhotoWatermarkSaveFirst. It changes nothing and forwards the current
 * text, position, opacity, size and color states to savePhotoWatermarkOptions.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class PhotoWatermarkSaveSecond(
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val watermarkTextState: MutableState<String>,
    private val positionState: MutableState<String>,
    private val opacityState: MutableState<Float>,
    private val sizeState: MutableState<Float>,
    private val colorState: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        // The save reads the holders at call time, so any edits made after construction are
        // included.
        savePhotoWatermarkOptions(prefs, context, watermarkTextState, positionState, opacityState, sizeState, colorState)
    }
}
