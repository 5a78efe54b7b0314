/*
 * Holds the two toolbox sort choices as bare constants, without any sorting logic.
 */
package com.obvimex.box.feature.wallpaper.ui

internal enum class ToolboxSortMode {
    INITIAL,
    FREQUENCY
}
