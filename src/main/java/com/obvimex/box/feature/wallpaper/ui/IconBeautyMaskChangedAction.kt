/*
 * Handles a chosen icon mask. The UI state is set before the string is persisted through prefs,
 * and a fixed status message follows. The mask value is stored as given, with no checks.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager

internal class IconBeautyMaskChangedAction(
    private val prefs: SharedPreferencesManager,
    private val selectedMaskState: MutableState<String>,
    private val statusMessageState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(mask: String) {
        setSelectedIconMask(selectedMaskState, mask)
        prefs.setIconBeautyMask(mask)
        setIconBeautyStatusMessage(statusMessageState, "已更新图标形状")
    }
}
