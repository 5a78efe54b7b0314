package com.obvimex.box.feature.binaural

import androidx.compose.runtime.MutableFloatState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handed to the exporter as its progress sink; each value becomes one launched update.
 */
internal class ExportProgressCallback(
    private val coroutineScope: CoroutineScope,
    private val exportProgress: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Progress may arrive from a worker thread, so the state update is posted to the UI scope.
        coroutineScope.launch {
            ExportProgressUpdate(value, exportProgress).invoke()
        }
    }
}
