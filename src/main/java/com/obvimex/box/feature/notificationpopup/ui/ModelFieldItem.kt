/*
 * Renders a labelled text field that edits the model override, with the detected model shown as
 * the placeholder.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvimex.box.core.device.DetectedDevicePanelInfo

internal class ModelFieldItem(
    private val modelOverride: String,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onModelChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The override string is shown as given, so the caller owns it and must update it from
        // onModelChange.
        DevicePanelField(
            label = "型号",
            value = modelOverride,
            placeholder = detectedInfo.model,
            onValueChange = onModelChange,
        )
    }
}
