/*
 * Renders a labelled text field that edits the system version override, with the detected system
 * version shown as the placeholder.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvimex.box.core.device.DetectedDevicePanelInfo

internal class SystemVersionFieldItem(
    private val systemVersionOverride: String,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onSystemVersionChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The item is stateless: edits flow out through onSystemVersionChange and come back in as
        // a new systemVersionOverride.
        DevicePanelField(
            label = "系统版本",
            value = systemVersionOverride,
            placeholder = detectedInfo.systemVersion,
            onValueChange = onSystemVersionChange,
        )
    }
}
