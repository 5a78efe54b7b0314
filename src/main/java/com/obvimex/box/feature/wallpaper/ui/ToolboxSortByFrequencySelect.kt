/*
 * Menu action that chooses frequency sorting and then collapses the sort menu.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState

@Suppress("ktlint:standard:function-naming")
internal fun ToolboxSortByFrequencySelect(
    sortMenuExpanded: MutableState<Boolean>,
    onSortModeChange: (ToolboxSortMode) -> Unit,
) {
    onSortModeChange(ToolboxSortMode.FREQUENCY)
    // Runs after the callback, so the menu closes once the mode has been passed on.
    sortMenuExpanded.value = false
}
