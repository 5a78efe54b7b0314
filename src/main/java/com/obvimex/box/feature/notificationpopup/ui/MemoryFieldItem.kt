/*
 * Renders a labelled text field that edits the memory override, with the detected memory shown as
 * the placeholder.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvimex.box.core.device.DetectedDevicePanelInfo

internal class MemoryFieldItem(
    private val memoryOverride: String,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onMemoryChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The value and placeholder both come from constructor fields, so nothing typed is kept in
        // this item.
        DevicePanelField(
            label = "内存",
            value = memoryOverride,
            placeholder = detectedInfo.memory,
            onValueChange = onMemoryChange,
        )
    }
}
