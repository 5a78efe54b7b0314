/*
 * Names the three top-level tabs that each bottom navigation item references.
 */
package com.obvimex.box.feature.wallpaper.ui

internal enum class MainTab {
    TOOLBOX,
    FAVORITES,
    PERMISSIONS
}
