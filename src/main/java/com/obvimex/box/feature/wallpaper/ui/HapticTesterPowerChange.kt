/*
 * A slider callback that forwards each new power value to setHapticTesterPower for the held power
 * state.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

internal class HapticTesterPowerChange(
    private val power: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        setHapticTesterPower(power, value)
    }
}
