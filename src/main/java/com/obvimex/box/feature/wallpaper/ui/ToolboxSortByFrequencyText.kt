/*
 * Renders the Chinese frequency-sort menu label, drawing it in bold while FREQUENCY is the active
 * mode.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("ktlint:standard:function-naming")
@Composable
internal fun ToolboxSortByFrequencyText(sortMode: ToolboxSortMode) {
    Text(
        text = "按使用频率",
        fontWeight = if (sortMode == ToolboxSortMode.FREQUENCY) FontWeight.Bold else FontWeight.Normal,
    )
}
