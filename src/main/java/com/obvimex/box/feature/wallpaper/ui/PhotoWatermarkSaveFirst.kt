/*
 * A callback with no arguments that changes no state and only passes the text, position, opacity,
 * size and color states to savePhotoWatermarkOptions. This can store opacity and size values that
 * the change handlers set but do not save.
 */
package com.obvimex.box.feature.wallpaper.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class PhotoWatermarkSaveFirst(
    private val prefs: SharedPreferencesManager,
    private val context: Context,
    private val watermarkTextState: MutableState<String>,
    private val positionState: MutableState<String>,
    private val opacityState: MutableState<Float>,
    private val sizeState: MutableState<Float>,
    private val colorState: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        // The states are passed as holders rather than values, so the save sees what they contain
        // when this is invoked, not when it was built.
        savePhotoWatermarkOptions(prefs, context, watermarkTextState, positionState, opacityState, sizeState, colorState)
    }
}
