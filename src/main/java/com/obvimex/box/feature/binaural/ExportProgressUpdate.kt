/*
 * Writes one progress value into the shared export state, clamped to 0..1, so 1.3 is stored as 1.
 */
package com.obvimex.box.feature.binaural

import androidx.compose.runtime.MutableFloatState

internal class ExportProgressUpdate(
    private val value: Float,
    private val exportProgress: MutableFloatState,
) {
    suspend operator fun invoke() {
        exportProgress.floatValue = value.coerceIn(0f, 1f)
    }
}
