/*
 * Starts a conversion from the current screen state. It reads the source, cover, preset and length
 * values when invoked. It then gives startConvert callbacks that write the status, progress,
 * converting flag and output back into the shared Compose states.
 */
package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
        // Inputs are read here, so edits made after starting do not change the running
        // conversion's inputs.
        startConvert(
            scope,
            sourceUriText.value,
            coverImageUriText.value,
            selectedPreset.value,
            selectedLengthSeconds.value,
            converter,
            onStatus = { statusMessage.value = it },
            onProgress = { progress.floatValue = it },
            onConverting = { isConverting.value = it },
            onOutput = { uri, name ->
                outputUriText.value = uri.toString()
                outputName.value = name
            },
        )
    }
}
