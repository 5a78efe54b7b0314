/*
 * Exposes the shared export progress state as a function that returns its current value.
 */
package com.obvimex.box.feature.binaural

import androidx.compose.runtime.MutableFloatState

internal class ExportProgressReader(
    private val exportProgress: MutableFloatState,
) : () -> Float {
    override fun invoke(): Float = exportProgress.floatValue
}
