/*
 * Renders a labelled text field that edits the device name override, with the detected device name
 * shown as the placeholder.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvimex.box.core.device.DetectedDevicePanelInfo

internal class DeviceNameFieldItem(
    private val deviceNameOverride: String,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onDeviceNameChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Edits go to onDeviceNameChange, and the shown value changes only when a new item is
        // built.
        DevicePanelField(
            label = "设备名",
            value = deviceNameOverride,
            placeholder = detectedInfo.deviceName,
            onValueChange = onDeviceNameChange,
        )
    }
}
