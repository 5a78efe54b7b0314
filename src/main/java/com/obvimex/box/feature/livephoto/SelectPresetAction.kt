/*
 * Applies a chosen preset in three steps: it updates the selection state, saves the preset by its
 * name, and replaces the status message.
 */
package com.obvimex.box.feature.livephoto

import androidx.compose.runtime.MutableState
import com.obvimex.box.core.common.SharedPreferencesManager

internal class SelectPresetAction(
    private val preset: LivePhotoPreset,
    private val prefs: SharedPreferencesManager,
    private val selectedPreset: MutableState<LivePhotoPreset>,
    private val statusMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedPreset.value = preset
        prefs.setLivePhotoPresetName(preset.name)
        // The status shows the encoder support summary computed for this preset.
        statusMessage.value = LivePhotoCapabilityChecker.encoderSupportSummary(preset)
    }
}
