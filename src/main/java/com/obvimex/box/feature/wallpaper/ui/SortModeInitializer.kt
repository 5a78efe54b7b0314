package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Creates a new observable Compose state holding ToolboxSortMode.INITIAL, as a separate instance
 * on each call.
 */
internal object SortModeInitializer : () -> MutableState<ToolboxSortMode> {
    override fun invoke(): MutableState<ToolboxSortMode> = mutableStateOf(ToolboxSortMode.INITIAL)
}
