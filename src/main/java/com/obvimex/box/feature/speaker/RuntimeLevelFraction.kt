/*
 * Converts the current runtime levelPercent to a fraction on each call, so 75 gives 0.75.
 */
package com.obvimex.box.feature.speaker

import androidx.compose.runtime.State

internal class RuntimeLevelFraction(
    private val runtime: State<IcySpeakerRuntimeState>,
) : () -> Float {
    override fun invoke(): Float = runtime.value.levelPercent / 100f
}
