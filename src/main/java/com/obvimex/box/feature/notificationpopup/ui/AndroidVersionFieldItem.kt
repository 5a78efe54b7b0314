/*
 * Renders a labelled text field that edits an Android version override, with the detected value
 * shown as the placeholder.
 */
package com.obvimex.box.feature.notificationpopup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obvimex.box.core.device.DetectedDevicePanelInfo

internal class AndroidVersionFieldItem(
    private val androidVersionOverride: String,
    private val detectedInfo: DetectedDevicePanelInfo,
    private val onAndroidVersionChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // This item holds no state, so typed text appears only after the caller rebuilds it with
        // the new override.
        DevicePanelField(
            label = "安卓版本",
            value = androidVersionOverride,
            placeholder = detectedInfo.androidVersion,
            onValueChange = onAndroidVersionChange,
        )
    }
}
