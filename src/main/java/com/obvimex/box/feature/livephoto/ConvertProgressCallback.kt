package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConvertProgressCallback(
    private val scope: CoroutineScope,
    private val progress: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // Progress may be reported from a worker thread; state is updated on the main thread.
        scope.launch(Dispatchers.Main) {
            // Clamped so out-of-range reports like 1.02 or -0.1 show as 1.0 or 0.0.
            progress.floatValue = value.coerceIn(0f, 1f)
        }
    }
}
