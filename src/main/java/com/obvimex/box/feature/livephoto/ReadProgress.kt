/*
 * Returns the current conversion progress; reading it during composition tracks later changes.
 */
package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableFloatState

internal class ReadProgress(
    private val progress: MutableFloatState,
) : () -> Float {
    override fun invoke(): Float = progress.floatValue
}
