package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state objects rather than their values, so startConvert reads the inputs current at
 * tap time and writes status, progress and output into the state the screen observes.
 */
internal class StartConvertAction(
    private val scope: CoroutineScope,
    private val sourceUriText: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val coverImageUriText: MutableState<String>,
    private val isConverting: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val outputUriText: MutableState<String>,
    private val outputName: MutableState<String>,
    private val selectedLengthSeconds: MutableState<Int>,
    private val selectedPreset: MutableState<LivePhotoPreset>,
    private val converter: LivePhotoConverter,
) : () -> Unit {
    override fun invoke() {
        startConvert(
            scope,
            sourceUriText,
            statusMessage,
            coverImageUriText,
            isConverting,
            progress,
            outputUriText,
            outputName,
            selectedLengthSeconds,
            selectedPreset,
            converter,
        )
    }
}
