/*
 * Renders a labelled text field that edits the processor override, with the detected processor
 * shown as the placeholder.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvimex.box.core.device.DetectedDevicePanelInfo

internal class ProcessorFieldItem(
    private val processorOverride: String,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onProcessorChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Typed text reaches only onProcessorChange, so the caller must store it and rebuild this
        // item to show it.
        DevicePanelField(
            label = "处理器",
            value = processorOverride,
            placeholder = detectedInfo.processor,
            onValueChange = onProcessorChange,
        )
    }
}
