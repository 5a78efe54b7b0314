/*
 * Pairs a main tab with the label and icon shown for it.
 */
package com.obvimex.box.feature.wallpaper.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class AppBottomNavItem(
    val tab: MainTab,
    val label: String,
    val icon: ImageVector
)
