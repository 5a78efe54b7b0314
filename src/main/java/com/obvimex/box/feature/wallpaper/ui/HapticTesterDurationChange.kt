/*
 * A slider callback that forwards each new duration value to setHapticTesterDuration for the held
 * duration state.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class HapticTesterDurationChange(
    private val duration: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        setHapticTesterDuration(duration, value)
    }
}
