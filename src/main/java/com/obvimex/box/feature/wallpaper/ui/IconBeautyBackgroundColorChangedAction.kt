/*
 * Handles a picked icon background color. The UI state is updated first, then the same Int is
 * persisted through prefs, then a fixed status message is set. If persisting throws, the UI state
 * has already changed.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

import com.obvimex.box.core.common.SharedPreferencesManager

internal class IconBeautyBackgroundColorChangedAction(
    private val prefs: SharedPreferencesManager,
    private val selectedBackgroundColorState: MutableState<Int>,
    private val statusMessageState: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(color: Int) {
        setSelectedIconBackgroundColor(selectedBackgroundColorState, color)
        prefs.setIconBeautyBackgroundColor(color)
        setIconBeautyStatusMessage(statusMessageState, "已更新图标背景色")
    }
}
